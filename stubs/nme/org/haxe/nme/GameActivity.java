// Stand-in for the NME game engine's GameActivity, which is not rebuilt here: a plain Activity
// that lets MainActivity, the game's launcher, start.
package org.haxe.nme;

import android.app.Activity;

public class GameActivity extends Activity {
}

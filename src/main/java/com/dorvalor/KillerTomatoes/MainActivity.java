/*
 * Declares the app's activity, which adds nothing to GameActivity and inherits all its behavior.
 */
package com.dorvalor.KillerTomatoes;

import org.haxe.nme.GameActivity;

public class MainActivity extends GameActivity
{
    
}

/*
 * Starts the app once under Robolectric against whatever ad hosts the proxy properties name, then
 * prints what the run left behind. It launches the main activity and the params request, then the
 * banner, daily-script and focus services and one impression event, letting the main looper settle
 * between steps. Focus is held for 30 simulated seconds. The adlib_dt preferences are printed in
 * key order, followed by the time of the next banner alarm.
 */
package com.dorvalor.KillerTomatoes;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.am.adlib.BannersService;
import com.am.adlib.EventReporter;
import com.am.adlib.EveryDayService;
import com.am.adlib.FocusService;
import com.am.adlib.ParamsRequest;

import java.time.Duration;
import java.util.Date;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app in Robolectric, Android's part only, against the ad hosts that
 * https.proxyHost / https.proxyPort point at (see README). Not run by plain mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final SharedPreferences prefs = app.getSharedPreferences("adlib_dt", Context.MODE_PRIVATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        Robolectric.buildActivity(MainActivity.class).setup();
        new ParamsRequest(app).start();
        // Waits until ip is stored, so the later steps can read a country; settle never fails, it
        // just gives up after two seconds.
        settle(() -> prefs.contains("ip"));

        final Intent banners = new Intent();
        // Only with an app_id system property does the intent carry an app_id extra.
        if (System.getProperty("app_id") != null) {
            banners.putExtra("app_id", Integer.parseInt(System.getProperty("app_id")));
        }
        // Boolean.getBoolean is true only when the system property test_mode is "true".
        banners.putExtra("test_mode", Boolean.getBoolean("test_mode"));
        final BannersService bannersService =
                Robolectric.buildService(BannersService.class, banners).create().startCommand(0, 1).get();
        final EveryDayService everyDayService =
                Robolectric.buildService(EveryDayService.class).create().startCommand(0, 1).get();
        final ServiceController<FocusService> focus =
                Robolectric.buildService(FocusService.class).create().startCommand(0, 1);
        // The country comes from the params answer stored just before, or "" if none was stored.
        new EventReporter(app, 1, prefs.getString("cn", "")).sendImpression("KillerTomatoes", "banner", 0);
        settle(() -> shadowOf(bannersService).isStoppedBySelf() && shadowOf(everyDayService).isStoppedBySelf());
        // Advances the simulated clock 30 s, so the focus service reports about 30000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // the game in focus
        focus.destroy();
        // A condition that is never true makes settle run its full two seconds, letting the usage
        // report go out.
        settle(() -> false);

        System.out.println("adlib_dt preferences:");
        // A TreeSet gives the keys in sorted order.
        for (String key : new TreeSet<>(prefs.getAll().keySet())) {
            System.out.println("  " + key + " = " + prefs.getAll().get(key));
        }
        final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        System.out.println("next banner request: "
                + new Date(shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs()));
    }

    /** Runs the main looper until done, or for at most two seconds. */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}

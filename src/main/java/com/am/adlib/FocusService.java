package com.am.adlib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

/**
 * Runs while the app is in focus: measures that time, from its creation to
 * its destruction, and then reports it in a UsageReport.
 */
public class FocusService extends Service {
    private long createdAt;
    long timeOn;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createdAt = SystemClock.elapsedRealtime();
    }

    @Override
    public void onDestroy() {
        timeOn = SystemClock.elapsedRealtime() - createdAt;
        new UsageReport(this, this).start();
        super.onDestroy();
    }
}

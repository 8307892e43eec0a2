package com.am.adlib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Fetches the daily script; JsFetcher stores it and stops this service.
 */
public class EveryDayService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new JsFetcher(this, this).start();
        return super.onStartCommand(intent, flags, startId);
    }
}

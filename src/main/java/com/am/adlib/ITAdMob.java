package com.am.adlib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ITAdMob {

    /**
     * The app's id at the ad hosts: the integer "app_id" meta-data of its manifest.
     */
    public static int getAppId(Context context) {
        try {
            final ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData.getInt("app_id");
        } catch (Exception e) {
            return 0;
        }
    }
}

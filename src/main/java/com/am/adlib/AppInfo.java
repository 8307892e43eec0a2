/*
 * Collects the host app's package name, label and touchscreen support from the package manager,
 * reports the app's total network traffic, and keeps the base addresses of the ad service
 * endpoints as static strings. The getters return an empty string in place of a null field, which
 * happens after the no-argument constructor or when the lookup in the context constructor throws.
 */
package com.am.adlib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;

/**
 * Application info utility class.
 */
public class AppInfo {
    public String packageName;
    public String appLabel;
    public boolean hasTouchscreen;
    private static final String appnetBaseUrl = "https://ads-config.example";
    private static final String techserviceBaseUrl = "https://ads-stats.example";
    private static final String quickboxBaseUrl = "https://ads-static.example";
    private static String jsUrl = quickboxBaseUrl + "/static/js/cb.js";
    private static String configUrl = appnetBaseUrl + "/handler/2/1/get";
    private static String paramsUrl = appnetBaseUrl + "/params.php";
    private static String reqUrl = techserviceBaseUrl + "/req";
    private static String impUrl = techserviceBaseUrl + "/imp";
    private static String clickUrl = techserviceBaseUrl + "/click";
    private static String usageUrl = techserviceBaseUrl + "/usage";
    private static String sdkVersion = "2.2.2";

    public AppInfo() {
    }

    /**
     * Any failure in the lookup is swallowed and leaves unset fields at null or false; packageName
     * is assigned before getApplicationInfo runs, so it can survive a later failure.
     */
    public AppInfo(Context context) {
        try {
            final PackageManager pm = context.getPackageManager();
            packageName = context.getPackageName();
            final ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            hasTouchscreen = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
            appLabel = (String) pm.getApplicationLabel(ai);
        } catch (Exception e) {
        }
    }

    /**
     * Adds received and sent bytes for this app's uid, and returns 0 if the lookup throws.
     */
    public static long getTrafficBytes(Context context) {
        long result = 0;
        try {
            final ApplicationInfo ai = context.getApplicationInfo();
            result = TrafficStats.getUidRxBytes(ai.uid)
                    + TrafficStats.getUidTxBytes(ai.uid);
        } catch (Exception e) {
        }
        return result;
    }

    public String getPackageName() {
        return packageName != null ? packageName : "";
    }

    public String getAppLabel() {
        return appLabel != null ? appLabel : "";
    }

    public boolean hasTouchscreen() {
        return hasTouchscreen;
    }
}

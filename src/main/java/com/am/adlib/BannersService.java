/*
 * Runs one banner-config fetch for each start: onStartCommand reads app_id and test_mode from the
 * intent, asks ITAdMob for the id when none is given, and builds form parameters that include the
 * stored country code. In test mode it feeds a locally built config straight into the loader's
 * onResponse instead of making a network request. The service is stopped by the loader once the
 * next run is scheduled, or right away if setup throws.
 */
package com.am.adlib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannersService extends Service {
    // Config update rate
    static final int BANNER_CONFIG_UPDATE_RATE = 10 * 60 * 1000; // 10 minutes

    /**
     * Set on each start and read by BannerLoader when it builds the next alarm intent.
     */
    int appId;
    boolean testMode;

    private String buildTestConfig(Context context) {
        return buildTestJson(readTestHtml(context));
    }

    /**
     * Reads the asset line by line; readLine drops line breaks, so the lines are joined with no
     * separator. A missing or unreadable asset gives whatever was read before the error, possibly
     * an empty string.
     */
    private static String readTestHtml(Context context) {
        final StringBuilder html = new StringBuilder();
        BufferedReader reader = null;
        InputStream stream = null;
        try {
            final AssetManager assetManager = context.getAssets();
            stream = assetManager.open("ITAdMobTest.html");
            reader = new BufferedReader(new InputStreamReader(stream));

            String line;
            while ((line = reader.readLine()) != null) {
                html.append(line);
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                    stream.close();
                }
            } catch (IOException e) {
            }
        }
        return html.toString();
    }

    /**
     * Builds a config holding every key BannerLoader reads, so it passes that class's checks; both
     * entries carry the asset HTML as their text. banners_update_rate is in seconds, so 15 * 60 =
     * 900 becomes 900000 ms in BannerLoader. If building fails the result is an empty string,
     * which BannerLoader handles as a failure.
     */
    private static String buildTestJson(String html) {
        final HashMap<String, Object> backfillProps = new HashMap<String, Object>();
        backfillProps.put("name", "backfill");
        backfillProps.put("weight", 1.6);
        backfillProps.put("text", html);
        backfillProps.put("company", "BACKFILL");
        backfillProps.put("szf", 99.4);
        backfillProps.put("base_url", "");
        backfillProps.put("tiz", 3600);
        backfillProps.put("text_type", 2);
        backfillProps.put("refresh_rate", 10);
        backfillProps.put("use_vp", false);
        backfillProps.put("id", 1);

        final HashMap<String, Object> bannerProps = new HashMap<String, Object>();
        bannerProps.put("name", "default");
        bannerProps.put("weight", 100.0);
        bannerProps.put("text", html);
        bannerProps.put("company", "BANNER");
        bannerProps.put("szf", 99.9);
        bannerProps.put("base_url", "");
        bannerProps.put("tiz", 7200);
        bannerProps.put("text_type", 2);
        bannerProps.put("refresh_rate", 10);
        bannerProps.put("use_vp", false);
        bannerProps.put("id", 8);

        final HashMap<String, Object> props = new HashMap<String, Object>();
        props.put("banner_active", true);
        props.put("statistics", true);
        props.put("bzf", 100.0);
        props.put("cbm", 2);
        props.put("cbs", 150);
        props.put("stat_prob", 50);
        props.put("banners_update_rate", 15 * 60);
        props.put("smf", 100);

        JSONObject config = null;
        try {
            JSONObject banner = new JSONObject(bannerProps);
            JSONArray banners = new JSONArray().put(banner);
            JSONObject backfill = new JSONObject(backfillProps);

            config = new JSONObject(props)
                    .put("backfill", backfill).put("banners", banners);

        } catch (JSONException e) {
        }
        return config == null ? "" : config.toString();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent gives appId 0 and testMode false, and the id then comes from ITAdMob.
            appId = intent == null ? 0 : intent.getIntExtra("app_id", 0);
            testMode = intent != null && intent.getBooleanExtra("test_mode", false);
            if (appId == 0) {
                appId = ITAdMob.getAppId(this);
            }

            final List<NameValuePair> requestParams = new ArrayList<NameValuePair>(2);
            requestParams.add(new BasicNameValuePair("app_id", "" + appId));
            requestParams.add(new BasicNameValuePair("b_version", "2.2.2"));
            requestParams.add(new BasicNameValuePair("cntr", PrefsStore.getString(this, "adlib_dt", "cn")));
            final BannerLoader loader = new BannerLoader(this, this, requestParams);
            if (testMode) {
                // Test mode skips only the network request; the loader still goes through
                // RequestSender and schedules the next alarm.
                loader.onResponse(buildTestConfig(this));
            } else {
                loader.start();
            }
        } catch (Exception e) {
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

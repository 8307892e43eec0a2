/*
 * Fetches the banner configuration for BannersService by posting the form-encoded request
 * parameters, then calls send on a RequestSender built with this loader as its ResponseListener,
 * whose processResponse parses the stored body. processResponse rewrites the backfill and each
 * banner's text through TextProcessor, saves the result and a few flags in the "adlib_dt"
 * preferences, then sets an alarm for the next run and stops the service. The "ir" flag is set
 * true when the loader is built and cleared when a config is saved or an empty response arrives.
 * Failures go to fail().
 */
package com.am.adlib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.am.adlib.ads.banner.BannerType;
import com.am.adlib.ads.banner.TextProcessor;
import com.am.adlib.net.RequestSender;

final class BannerLoader extends HttpTask implements ResponseListener {

    /**
     * The owning service; its appId and testMode are copied into the alarm intent, and it is
     * stopped once the next run is scheduled.
     */
    private BannersService service;
    /**
     * Raw config JSON kept between onResponse and processResponse, which reads it here instead of
     * taking a parameter.
     */
    private String responseBody;
    private StringEntity requestBody;
    private PrefsStore storage;
    private AppInfo appInfo;
    private RequestSender sender;
    private boolean statisticsEnabled;
    /**
     * Delay before the next config fetch; starts at the service default and is replaced by the
     * server's banners_update_rate only when that is positive.
     */
    private int updateRateMs;
    private final static String BANNERS_URL = "https://ads-config.example/handler/2/1/get";

    /**
     * Exceptions are swallowed, so requestBody can stay null, in which case start posts nothing.
     */
    public BannerLoader(BannersService service, Context context, List<NameValuePair> requestParams) {
        super(context);
        this.service = service;
        try {
            storage = new PrefsStore(context);
            sender = new RequestSender(context, this);
            appInfo = new AppInfo(context);
            updateRateMs = BannersService.BANNER_CONFIG_UPDATE_RATE;
            requestBody = new UrlEncodedFormEntity(requestParams);
            PrefsStore.putBoolean(context, "adlib_dt", "ir", true);
        } catch (Exception e) {
        }
    }

    @Override
    protected final void onError() {
        fail();
    }

    @Override
    public final void start() {
        // With a null body no request goes out, and no alarm is set from this call.
        if (requestBody != null) {
            post(BANNERS_URL, requestBody);
        }
    }

    @Override
    protected final void onResponse(String body) {
        // A zero-length body is handled as a failure here; the empty case has its own callback,
        // onEmpty.
        if (body.length() == 0) {
            fail();
        } else {
            responseBody = body;
            // responseBody must be assigned before send, because processResponse reads the field
            // rather than an argument.
            sender.send();
        }
    }

    @Override
    protected final void onEmpty() {
        try {
            PrefsStore.putBoolean(context, "adlib_dt", "ir", false);
            scheduleNextRequest();
        } catch (Exception e) {
        }
    }

    @Override
    public final void processResponse() {
        try {
            final JSONObject config = new JSONObject(responseBody);
            statisticsEnabled = config.getBoolean("statistics");
            final int smf = config.getInt("smf");
            // The server value is in seconds and is turned into milliseconds, e.g. 900 gives
            // 900000; zero or a negative value keeps the previous rate.
            final int bannersUpdateRate = config.getInt("banners_update_rate") * 1000;
            if (bannersUpdateRate > 0) {
                updateRateMs = bannersUpdateRate;
            }

            final JSONObject backfill = config.getJSONObject("backfill");
            final JSONArray banners = config.getJSONArray("banners");

            final int backfillTextType = backfill.getInt("text_type");
            final String backfillText = backfill.getString("text");
            // Text whose text_type equals the BannerType.Url value is processed with the url flag
            // true; the processed text replaces the original inside the JSON, so the saved config
            // holds the rewritten form.
            backfill.put("text", TextProcessor.process(backfillText, storage, sender, appInfo,
                    backfillTextType == BannerType.Url.getValue()));

            final StringBuilder configStr = new StringBuilder();
            // Each getX call in these lines throws JSONException when its key is missing or has
            // the wrong type, which sends the whole config to fail().
            configStr.append("Active: " + config.getBoolean("banner_active"));
            configStr.append("\nStatistics: " + statisticsEnabled);
            configStr.append("\nBannersUpdateRate: " + updateRateMs);
            configStr.append("\nCBS: " + config.getInt("cbs"));
            configStr.append("\nCBM: " + config.getInt("cbm"));
            configStr.append("\nBZF: " + config.getDouble("bzf"));
            configStr.append("\nSMF: " + smf);
            configStr.append("\nSTAT PROB: " + config.getInt("stat_prob"));

            // sm is written on its own before the backfill and banner keys are checked, so it can
            // be stored even when a later key makes the config fail.
            PrefsStore.putInt(context, "adlib_dt", "sm", smf);

            final StringBuilder backfillStr = new StringBuilder();
            backfillStr.append("Backfill. ");
            backfillStr.append(" refresh_rate: " + backfill.getInt("refresh_rate"));
            backfillStr.append(", name: " + backfill.getString("name"));
            backfillStr.append(", company: " + backfill.getString("company"));
            backfillStr.append(", base_url: " + backfill.getString("base_url"));
            backfillStr.append(", tiz: " + backfill.getInt("tiz"));
            backfillStr.append(", text_type: " + backfillTextType);
            backfillStr.append(", id: " + backfill.getInt("id"));
            backfillStr.append(", weight: " + backfill.getDouble("weight"));
            backfillStr.append(", szf: " + backfill.getDouble("szf"));
            backfillStr.append(", use_vp: " + backfill.getBoolean("use_vp"));

            // Each banner's text is rewritten in place the same way as the backfill's, and a
            // missing or mistyped banner key fails the config.
            for (int bIndex = 0; bIndex < banners.length(); bIndex++) {
                final JSONObject banner = banners.getJSONObject(bIndex);
                final int bannerTextType = banner.getInt("text_type");
                final String bannerText = banner.getString("text");
                banner.put("text", TextProcessor.process(bannerText, storage,
                        sender, appInfo,
                        bannerTextType == BannerType.Url.getValue()));

                final StringBuilder bannerStr = new StringBuilder();
                bannerStr.append(bIndex + " Banner. ");
                bannerStr.append(" refresh_rate: " + banner.getInt("refresh_rate"));
                bannerStr.append(", name: " + banner.getString("name"));
                bannerStr.append(", company: " + banner.getString("company"));
                bannerStr.append(", base_url: " + banner.getString("base_url"));
                bannerStr.append(", tiz: " + banner.getInt("tiz"));
                bannerStr.append(", text_type: " + bannerTextType);
                bannerStr.append(", id: " + banner.getInt("id"));
                bannerStr.append(", weight: " + banner.getDouble("weight"));
                bannerStr.append(", szf: " + banner.getDouble("szf"));
                bannerStr.append(", use_vp: " + banner.getBoolean("use_vp"));
            }

            // Save processed config
            final HashMap<String, Object> prefs = new HashMap<String, Object>();
            // The saved config is the rewritten JSON, not the raw response; ir is cleared and se
            // records the statistics flag in one putAll.
            prefs.put("bn", config.toString());
            prefs.put("ir", false);
            prefs.put("se", statisticsEnabled);
            PrefsStore.putAll(context, "adlib_dt", prefs);

            scheduleNextRequest();
        } catch (Exception e) {
            // Any exception, JSON errors included, ends here; this path sets no alarm and does not
            // call stopSelf itself.
            fail();
        }
    }

    /**
     * Sets a one-shot RTC alarm updateRateMs from now that restarts BannersService with the same
     * app_id and test_mode, then stops the service. AlarmManager replaces an alarm already set for
     * an equal PendingIntent, and RTC does not wake a sleeping device, so the start can come late.
     */
    private void scheduleNextRequest() {
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent alarmIntent = new Intent(context, BannersService.class);
        alarmIntent.putExtra("app_id", service.appId);
        alarmIntent.putExtra("test_mode", service.testMode);
        final PendingIntent pi = PendingIntent.getService(context, 0, alarmIntent, 0);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + updateRateMs, pi);

        service.stopSelf();
    }

    /**
     * Repeats the parsing, key checks and text rewriting of processResponse on a given string and
     * returns the rewritten JSON without saving it or scheduling a run; JSONException reaches the
     * caller instead of fail(). It still writes sm and updates statisticsEnabled and updateRateMs.
     */
    private String applyConfig(String configString) throws JSONException {
        final JSONObject config = new JSONObject(configString);
        statisticsEnabled = config.getBoolean("statistics");
        final int smf = config.getInt("smf");
        final int bannersUpdateRate = config.getInt("banners_update_rate") * 1000;
        if (bannersUpdateRate > 0) {
            updateRateMs = bannersUpdateRate;
        }

        final JSONObject backfill = config.getJSONObject("backfill");
        final JSONArray banners = config.getJSONArray("banners");

        final int backfillTextType = backfill.getInt("text_type");
        final String backfillText = backfill.getString("text");
        backfill.put("text", TextProcessor.process(backfillText, storage, sender, appInfo,
                backfillTextType == BannerType.Url.getValue()));

        final StringBuilder configStr = new StringBuilder();
        configStr.append("Active: " + config.getBoolean("banner_active"));
        configStr.append("\nStatistics: " + statisticsEnabled);
        configStr.append("\nBannersUpdateRate: " + updateRateMs);
        configStr.append("\nCBS: " + config.getInt("cbs"));
        configStr.append("\nCBM: " + config.getInt("cbm"));
        configStr.append("\nBZF: " + config.getDouble("bzf"));
        configStr.append("\nSMF: " + smf);
        configStr.append("\nSTAT PROB: " + config.getInt("stat_prob"));

        PrefsStore.putInt(context, "adlib_dt", "sm", smf);

        final StringBuilder backfillStr = new StringBuilder();
        backfillStr.append("Backfill. ");
        backfillStr.append(" refresh_rate: " + backfill.getInt("refresh_rate"));
        backfillStr.append(", name: " + backfill.getString("name"));
        backfillStr.append(", company: " + backfill.getString("company"));
        backfillStr.append(", base_url: " + backfill.getString("base_url"));
        backfillStr.append(", tiz: " + backfill.getInt("tiz"));
        backfillStr.append(", text_type: " + backfillTextType);
        backfillStr.append(", id: " + backfill.getInt("id"));
        backfillStr.append(", weight: " + backfill.getDouble("weight"));
        backfillStr.append(", szf: " + backfill.getDouble("szf"));
        backfillStr.append(", use_vp: " + backfill.getBoolean("use_vp"));

        for (int bIndex = 0; bIndex < banners.length(); bIndex++) {
            final JSONObject banner = banners.getJSONObject(bIndex);
            final int bannerTextType = banner.getInt("text_type");
            final String bannerText = banner.getString("text");
            banner.put("text", TextProcessor.process(bannerText, storage,
                    sender, appInfo,
                    bannerTextType == BannerType.Url.getValue()));

            final StringBuilder bannerStr = new StringBuilder();
            bannerStr.append(bIndex + " Banner. ");
            bannerStr.append(" refresh_rate: " + banner.getInt("refresh_rate"));
            bannerStr.append(", name: " + banner.getString("name"));
            bannerStr.append(", company: " + banner.getString("company"));
            bannerStr.append(", base_url: " + banner.getString("base_url"));
            bannerStr.append(", tiz: " + banner.getInt("tiz"));
            bannerStr.append(", text_type: " + bannerTextType);
            bannerStr.append(", id: " + banner.getInt("id"));
            bannerStr.append(", weight: " + banner.getDouble("weight"));
            bannerStr.append(", szf: " + banner.getDouble("szf"));
            bannerStr.append(", use_vp: " + banner.getBoolean("use_vp"));
        }

        return config.toString();
    }
}

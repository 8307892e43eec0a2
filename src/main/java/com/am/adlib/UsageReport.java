/*
 * Sends a one-off usage report with the app id, the device id for layer 0, the stored country code
 * and the FocusService's timeOn value. The body is built in the constructor, so timeOn is read at
 * that moment, and start posts nothing if building failed. Responses and empty replies are
 * ignored.
 */
package com.am.adlib;

import android.content.Context;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

final class UsageReport extends HttpTask {

    private StringEntity requestEntity;
    private FocusService focusService;

    UsageReport(FocusService focusService, Context context) {
        super(context);
        try {
            final JSONObject json = new JSONObject();
            json.put("app_id", ITAdMob.getAppId(context));
            json.put("android_id", PrefsStore.getDeviceId(context, 0));
            json.put("country", PrefsStore.getString(context, "adlib_dt", "cn"));
            json.put("time_on", focusService.timeOn);
            requestEntity = new StringEntity(json.toString());
        } catch (Exception e) {
        }
    }

    @Override
    protected final void onError() {
        fail();
    }

    @Override
    public final void start() {
        if (requestEntity != null) {
            post("https://ads-stats.example/usage", requestEntity);
        }
    }

    @Override
    protected final void onResponse(String body) {
        // do nothing, it's fire-and-forget request
    }

    @Override
    protected final void onEmpty() {
        // do nothing
    }

}

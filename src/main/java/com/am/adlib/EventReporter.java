/*
 * Reports ad requests, impressions and clicks: each send method sets the target URL, builds a JSON
 * body with app id, a device id for the layer, country, company, producer name, SDK version and
 * layer, and passes this reporter to a new StatsSender. entity and endpointUrl are package-visible
 * fields overwritten on every call and set before send is called. Errors are swallowed.
 */
package com.am.adlib;

import android.content.Context;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import com.am.adlib.ads.banner.ClickType;

public class EventReporter {
    private Context context;
    StringEntity entity;
    String endpointUrl;
    private int appId;
    private String country;
    private String requestTag;
    private String payload;
    private String extraInfo;
    private static boolean debugEnabled = true;

    /**
     * context is needed by buildPayload for the device id lookup, so the send methods depend on
     * this constructor.
     */
    public EventReporter(Context context, int appId, String country) {
        this.context = context;
        this.appId = appId;
        this.country = country;
    }

    public EventReporter() {
    }

    private JSONObject buildPayload(String company, String name, int layer) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("app_id", appId);
        json.put("android_id", PrefsStore.getDeviceId(context, layer));
        json.put("country", country);
        json.put("company", company);
        json.put("name", name);
        json.put("sdk", "2.2.2");
        json.put("layer", layer);
        return json;
    }

    public final void sendImpression(String companyName,
                                     String producerName, int layerType) {
        endpointUrl = "https://ads-stats.example/imp";
        try {
            final JSONObject json = buildPayload(companyName, producerName, layerType);
            payload = json.toString();
            entity = new StringEntity(payload);
            final StatsSender sender = new StatsSender(this, context);
            sender.send();
        } catch (Exception e) {
        }
    }

    public final void sendRequest(String companyName,
                                  String producerName, int layerType) {
        endpointUrl = "https://ads-stats.example/req";
        try {
            final JSONObject json = buildPayload(companyName, producerName, layerType);
            payload = json.toString();
            entity = new StringEntity(payload);
            final StatsSender sender = new StatsSender(this, context);
            sender.send();
        } catch (Exception e) {
        }
    }

    /**
     * Builds the same body as the other two methods, plus click_type taken from the ClickType
     * value.
     */
    public final void sendClick(String companyName, String producerName,
                                int layerType, ClickType clickType) {
        endpointUrl = "https://ads-stats.example/click";
        try {
            final JSONObject json = buildPayload(companyName, producerName, layerType);
            json.put("click_type", clickType.getValue());
            payload = json.toString();
            entity = new StringEntity(payload);
            final StatsSender sender = new StatsSender(this, context);
            sender.send();
        } catch (Exception e) {
        }
    }
}

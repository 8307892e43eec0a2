/*
 * Posts a JSON request asking for the "ip" and "cntr" parameters and saves the answer in the
 * "adlib_dt" preferences as "cn" and "ip". The body is built once in the constructor, and start
 * posts nothing if building it failed.
 */
package com.am.adlib;

import android.content.Context;

import java.util.HashMap;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ParamsRequest extends HttpTask {
    private StringEntity paramsEntity;

    public ParamsRequest(Context context) {
        super(context);
        try {
            final JSONObject paramsRequest = new JSONObject();
            final JSONArray paramsList = new JSONArray();
            paramsList.put("ip");
            paramsList.put("cntr");
            paramsRequest.put("params", paramsList);
            paramsEntity = new StringEntity(paramsRequest.toString());
        } catch (Exception e) {
        }
    }

    @Override
    protected final void onError() {
        fail();
    }

    @Override
    public final void start() {
        if (paramsEntity != null) {
            post("https://ads-config.example/params.php", paramsEntity);
        }
    }

    @Override
    protected final void onResponse(String body) {
        try {
            final HashMap<String, Object> params = new HashMap<String, Object>();
            final JSONObject response = new JSONObject(body);
            final String cntr = response.optString("cntr");
            // Only a two-character code is kept, e.g. "DE"; optString returns an empty string for
            // a missing key, so that case is skipped.
            if (cntr != null && cntr.length() == 2) {
                params.put("cn", cntr);
            }
            // getString throws when ip is missing, and then nothing is saved, not even a valid
            // country code.
            final String ip = response.getString("ip");
            if (ip != null && ip.length() != 0) {
                params.put("ip", ip);
            }
            PrefsStore.putAll(context, "adlib_dt", params);
        } catch (Exception e) {
        }
    }

    @Override
    protected final void onEmpty() {
        // do nothing
    }
}

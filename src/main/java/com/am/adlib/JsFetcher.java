/*
 * Downloads a script with a GET for EveryDayService, stores the body under "js" in the "adlib_dt"
 * preferences and stops the service; an empty response stops it without storing anything, and
 * errors go to fail().
 */
package com.am.adlib;

import android.content.Context;

final class JsFetcher extends HttpTask {

    private EveryDayService service;

    public JsFetcher(EveryDayService service, Context context) {
        super(context);
        this.service = service;
    }

    @Override
    protected final void onError() {
        fail();
    }

    @Override
    public final void start() {
        get("https://ads-static.example/static/js/cb.js");
    }

    @Override
    protected final void onResponse(String response) {
        PrefsStore.putString(context, "adlib_dt", "js",
                response);
        service.stopSelf();
    }

    @Override
    protected final void onEmpty() {
        service.stopSelf();
    }
}

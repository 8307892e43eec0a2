package com.am.adlib;

import android.content.Context;

/**
 * Posts an EventReporter's entity to its endpoint.
 */
final class StatsSender extends HttpTask {

    private EventReporter reporter;

    StatsSender(EventReporter reporter, Context context) {
        super(context);
        this.reporter = reporter;
    }

    public final void send() {
        start();
    }

    @Override
    public final void start() {
        post(reporter.endpointUrl, reporter.entity);
    }

    @Override
    protected final void onResponse(String body) {
        // do nothing, it's fire-and-forget request
    }

    @Override
    protected final void onError() {
        fail();
    }

    @Override
    protected final void onEmpty() {
        // do nothing
    }
}

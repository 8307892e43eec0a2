package com.am.adlib.net;

import android.content.Context;

import com.am.adlib.ResponseListener;

/**
 * Hands a received response on to its listener.
 */
public class RequestSender {
    private ResponseListener listener;

    public RequestSender(Context context, ResponseListener listener) {
        this.listener = listener;
    }

    public void send() {
        listener.processResponse();
    }
}

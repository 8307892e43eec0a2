/*
 * Callback, with no arguments, that RequestSender.send invokes for a received response.
 */
package com.am.adlib;

public interface ResponseListener {
    void processResponse();
}

package com.evlezo.jotfot.helper;

/**
 * Answer of ApiConfig.requestToVolley: result is false when the request failed, and then the
 * response is empty.
 */
public interface VolleyCallback {
    void onSuccess(boolean result, String response);
}

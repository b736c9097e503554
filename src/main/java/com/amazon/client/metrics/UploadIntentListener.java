package com.amazon.client.metrics;

/**
 * Told when an upload of the queued metrics is asked for.
 */
public interface UploadIntentListener {
    void onUploadIntentReceived();
}

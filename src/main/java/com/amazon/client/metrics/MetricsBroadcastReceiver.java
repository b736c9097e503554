/*
 * Fans out the upload-metrics broadcast. Code registers UploadIntentListener objects in a static
 * list, and each matching intent calls every listener in turn, synchronously inside onReceive.
 * Other intents, or a null one, are only logged.
 */
package com.amazon.client.metrics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.dp.logger.DPLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the upload-metrics intent and tells every registered {@link UploadIntentListener}.
 */
public class MetricsBroadcastReceiver extends BroadcastReceiver {
    private static final DPLogger log = new DPLogger("MetricsBroadcastReceiver");

    public static final String ACTION_UPLOAD_METRICS = "com.amazon.intent.action.UPLOAD_METRICS";

    /**
     * Static, since the system creates a new receiver instance for each broadcast.
     */
    private static final List<UploadIntentListener> sUploadIntentListeners =
            new CopyOnWriteArrayList<UploadIntentListener>();

    public static void addUploadIntentListener(UploadIntentListener listener) {
        // Adding the same listener twice makes it run twice per broadcast; each remove call takes
        // away one occurrence.
        sUploadIntentListeners.add(listener);
    }

    public static void removeUploadIntentListener(UploadIntentListener listener) {
        sUploadIntentListeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = (intent == null ? null : intent.getAction());
        if (ACTION_UPLOAD_METRICS.equals(action)) {
            log.info("onReceive", "Upload metrics intent received.", "listeners", sUploadIntentListeners.size());
            for (UploadIntentListener listener : sUploadIntentListeners) {
                listener.onUploadIntentReceived();
            }
        } else {
            log.verbose("onReceive", "Received unexpected intent.", " intent: ", intent, " action: ", action);
        }
    }
}

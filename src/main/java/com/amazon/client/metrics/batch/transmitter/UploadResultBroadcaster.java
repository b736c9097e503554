/*
 * Turns each round's outcome into a system broadcast with the action below and three extras: the
 * result code, the number of batches sent and the queue name.
 */
package com.amazon.client.metrics.batch.transmitter;

import android.content.Context;
import android.content.Intent;

/**
 * Broadcasts the result of each upload, as MetricsDebugBroadcastReceiver reads it.
 */
public class UploadResultBroadcaster {
    /**
     * The action, together with the extra keys RESULT_CODE, NUM_BATCHES_SENT and QUEUE_NAME, is
     * what receivers of the broadcast depend on.
     */
    public static final String ACTION_METRICS_UPLOAD_RESULT = "com.amazon.intent.action.METRICS_UPLOAD_RESULT";

    private final Context mContext;

    public UploadResultBroadcaster(Context context) {
        mContext = context;
    }

    public void broadcastUploadResult(int resultCode, int numBatchesSent, String queueName) {
        mContext.sendBroadcast(new Intent(ACTION_METRICS_UPLOAD_RESULT)
                .putExtra("RESULT_CODE", resultCode)
                .putExtra("NUM_BATCHES_SENT", numBatchesSent)
                .putExtra("QUEUE_NAME", queueName));
    }
}

/*
 * Shows metrics upload results in the MetricsDebugActivity passed to the constructor. For each
 * upload-result intent, it reads the batch count and adds it to a running total kept in this
 * receiver. It then refreshes the statistics text with that total and appends the queue name plus
 * a status line chosen by result code. Any other intent is only logged.
 */
package com.amazon.client.metrics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.dp.logger.DPLogger;

/**
 * BroadcastReceiver listening for metrics upload results.
 */
public class MetricsDebugBroadcastReceiver extends BroadcastReceiver {
    private static final DPLogger log = new DPLogger("MetricsDebugBroadcastReceiver");

    /**
     * Activity that receives all output; it is dereferenced for every upload-result intent, so it
     * must not be null when such an intent arrives.
     */
    private MetricsDebugActivity mMetricsDebugActivity;
    /**
     * Sum of batch counts across every result this instance has received; starts at 0. For
     * example, results reporting 3 and then 2 batches leave it at 5.
     */
    public int mTotalBatchesSent;
    /**
     * Batch count from the most recent result; it feeds both the total and the status line for
     * that same intent.
     */
    public int mNewBatchesSent;

    /**
     * Constructor for this class.
     *
     * @param metricsDebugActivity MetricsDebugActivity to output to
     */
    public MetricsDebugBroadcastReceiver(MetricsDebugActivity metricsDebugActivity) {
        mMetricsDebugActivity = metricsDebugActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent yields a null action, which fails the equals check below and lands in the
        // logging branch.
        String action = (intent == null ? null : intent.getAction());

        if ("com.amazon.intent.action.METRICS_UPLOAD_RESULT".equals(action)) {
            log.info("onReceive", "Metrics upload result intent received.");

            // A missing extra counts as 0, so the total stays unchanged for that intent.
            mNewBatchesSent = intent.getIntExtra("NUM_BATCHES_SENT", 0);
            mTotalBatchesSent += mNewBatchesSent;
            mMetricsDebugActivity.setTextForStatistics(mMetricsDebugActivity.constructResultString(R.string.total_batches_sent_label, mTotalBatchesSent));

            // A missing extra gives -1, which matches no case and falls to the default branch.
            int resultCode = intent.getIntExtra("RESULT_CODE", -1);

            // Queue header is appended before the status line; an absent QUEUE_NAME extra is
            // concatenated as the text "null".
            mMetricsDebugActivity.appendTextForUploadStatus("\n" + intent.getStringExtra("QUEUE_NAME") + " Queue");
            // Each listed code picks its own label string, formatted with this intent's batch
            // count; the order of cases does not matter.
            switch (resultCode) {
                case 1:
                    log.info("onReceive", "Metrics upload successful!");
                    mMetricsDebugActivity.appendTextForUploadStatus(mMetricsDebugActivity.constructResultString(R.string.upload_success, mNewBatchesSent));
                    break;
                case 2:
                    log.info("onReceive", "Metrics upload encountered network error!");
                    mMetricsDebugActivity.appendTextForUploadStatus(mMetricsDebugActivity.constructResultString(R.string.network_error, mNewBatchesSent));
                    break;
                case 9:
                    log.info("onReceive", "Metrics upload encountered request failed error!");
                    mMetricsDebugActivity.appendTextForUploadStatus(mMetricsDebugActivity.constructResultString(R.string.request_failed_error, mNewBatchesSent));
                    break;
                case 5:
                    log.info("onReceive", "Metrics upload encountered credentials error!");
                    mMetricsDebugActivity.appendTextForUploadStatus(mMetricsDebugActivity.constructResultString(R.string.credentials_error, mNewBatchesSent));
                    break;
                case 4:
                    log.info("onReceive", "Metrics upload encountered server error!");
                    mMetricsDebugActivity.appendTextForUploadStatus(mMetricsDebugActivity.constructResultString(R.string.server_error, mNewBatchesSent));
                    break;
                case 6:
                    log.info("onReceive", "Metrics upload encountered unexpected error!");
                    mMetricsDebugActivity.appendTextForUploadStatus(mMetricsDebugActivity.constructResultString(R.string.unexpected_error, mNewBatchesSent));
                    break;
                case 12:
                    log.info("onReceive", "Metrics upload encountered no response error!");
                    mMetricsDebugActivity.appendTextForUploadStatus(mMetricsDebugActivity.constructResultString(R.string.no_response_error, mNewBatchesSent));
                    break;
                case 7:
                    log.info("onReceive", "No usable connection!");
                    mMetricsDebugActivity.appendTextForUploadStatus(mMetricsDebugActivity.constructResultString(R.string.no_usable_connection, mNewBatchesSent));
                    break;
                // Covers every code not listed above, including the -1 used when RESULT_CODE is
                // absent.
                default:
                    log.info("onReceive", "Metrics upload failed!");
                    mMetricsDebugActivity.appendTextForUploadStatus(mMetricsDebugActivity.constructResultString(R.string.upload_failure, mNewBatchesSent));
            }
        } else {
            log.verbose("onReceive", "Received unexpected intent.", " intent: ", intent, " action: ", action);
        }
    }
}

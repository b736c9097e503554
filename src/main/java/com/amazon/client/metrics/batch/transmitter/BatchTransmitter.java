/*
 * Drains a batch queue through a transport on a background HandlerThread started in the
 * constructor, so every upload round runs one at a time on that single looper. A round is
 * requested by posting mTransmitRunnable to mHandler, which the upload-intent callback does and
 * subclasses reuse. transmitBatches first checks the allowed networks, then peeks, sends and
 * removes batches until the queue is empty or a send fails, and finally logs and broadcasts the
 * round's result code and count. A null network configuration allows any network. shutdown
 * unregisters the listener and quits the looper.
 */
package com.amazon.client.metrics.batch.transmitter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.amazon.client.metrics.MetricsBroadcastReceiver;
import com.amazon.client.metrics.PeriodicMetricReporter;
import com.amazon.client.metrics.UploadIntentListener;
import com.amazon.client.metrics.batch.queue.ByteArrayQueue;
import com.amazon.client.metrics.configuration.BatchPipelineConfiguration;
import com.amazon.client.metrics.configuration.NetworkConfiguration;
import com.amazon.client.metrics.configuration.NetworkType;
import com.amazon.client.metrics.transport.MetricsTransport;
import com.amazon.dp.logger.DPLogger;

/**
 * Sends a queue's batches through the transport, oldest first, on its own background thread:
 * each batch sent is removed, and the first failure stops the round and keeps its batch. Each
 * round's result is broadcast. Uploads when asked through the upload-metrics intent; subclasses
 * decide when else.
 */
public class BatchTransmitter implements UploadIntentListener {
    protected static final DPLogger log = new DPLogger("BatchTransmitter");

    /**
     * Result codes on the transport's scale: 1 means a batch was sent, and 7 is reported only by
     * this class, when no allowed network is connected; it is not among the codes a transport
     * returns.
     */
    private static final int RESULT_SENT = 1;
    private static final int RESULT_NO_USABLE_CONNECTION = 7;

    protected final ByteArrayQueue mBatchQueue;
    protected final MetricsTransport mMetricsTransport;
    protected final UploadResultBroadcaster mUploadResultBroadcaster;
    protected final BatchPipelineConfiguration mBatchPipelineConfiguration;
    protected final PeriodicMetricReporter mPeriodicMetricReporter;
    protected final Handler mHandler;
    private final HandlerThread mThread;
    /**
     * Both stay null until setNetworkConfiguration; mContext is read only when
     * mNetworkConfiguration is non-null.
     */
    private Context mContext;
    private NetworkConfiguration mNetworkConfiguration;

    /**
     * Subclasses reuse this one runnable, so every trigger posts the same work onto mHandler's
     * thread.
     */
    protected final Runnable mTransmitRunnable = new Runnable() {
        @Override
        public void run() {
            transmitBatches();
        }
    };

    public BatchTransmitter(ByteArrayQueue batchQueue, MetricsTransport metricsTransport,
                            UploadResultBroadcaster uploadResultBroadcaster,
                            BatchPipelineConfiguration batchPipelineConfiguration,
                            PeriodicMetricReporter periodicMetricReporter) {
        mBatchQueue = batchQueue;
        mMetricsTransport = metricsTransport;
        mUploadResultBroadcaster = uploadResultBroadcaster;
        mBatchPipelineConfiguration = batchPipelineConfiguration;
        mPeriodicMetricReporter = periodicMetricReporter;
        // The queue name in the thread name tells each pipeline's transmitter thread apart, and
        // background priority keeps uploads below foreground work.
        mThread = new HandlerThread("BatchTransmitter-" + batchQueue.getName(), Process.THREAD_PRIORITY_BACKGROUND);
        mThread.start();
        // start must come before getLooper, which waits until the started thread has prepared its
        // looper.
        mHandler = new Handler(mThread.getLooper());
        MetricsBroadcastReceiver.addUploadIntentListener(this);
    }

    /**
     * Limits sending to the networks that the configuration allows, as the context sees them.
     */
    public void setNetworkConfiguration(Context context, NetworkConfiguration networkConfiguration) {
        mContext = context;
        mNetworkConfiguration = networkConfiguration;
    }

    @Override
    public void onUploadIntentReceived() {
        // Posts instead of running the round, so the caller returns at once; a round posted while
        // another runs waits its turn on the looper, so rounds never overlap.
        mHandler.post(mTransmitRunnable);
    }

    protected void transmitBatches() {
        // Starting at RESULT_SENT makes an empty queue report success with zero batches sent.
        int resultCode = RESULT_SENT;
        int numBatchesSent = 0;
        if (!isAllowedNetworkConnected()) {
            resultCode = RESULT_NO_USABLE_CONNECTION;
        } else {
            byte[] batch;
            // Peek leaves the head in the queue until the transport confirms it, so a failed batch
            // stays for the next round. Example: queue A, B, C where B returns 2; A is removed,
            // the loop breaks, and the broadcast carries (2, 1).
            while ((batch = mBatchQueue.peek()) != null) {
                resultCode = mMetricsTransport.transmit(batch, mPeriodicMetricReporter.getMetricEvent());
                if (resultCode != RESULT_SENT) {
                    break;
                }
                // Removal follows a send that returned RESULT_SENT, so a batch leaves the queue
                // only after a confirmed send.
                mBatchQueue.remove(batch);
                numBatchesSent++;
            }
        }
        log.info("transmitBatches", "Upload done.", "queue", mBatchQueue.getName(), "result", resultCode,
                "sent", numBatchesSent);
        // Runs after every round, including rounds stopped by the network check or by a transport
        // failure.
        mUploadResultBroadcaster.broadcastUploadResult(resultCode, numBatchesSent, mBatchQueue.getName());
    }

    /**
     * Returns true when any configured network type is connected. WIFI maps to TYPE_WIFI and every
     * other type to TYPE_MOBILE. An empty type set returns false and blocks every round.
     */
    private boolean isAllowedNetworkConnected() {
        if (mNetworkConfiguration == null) {
            return true;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkType networkType : mNetworkConfiguration.getNetworkTypes()) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(networkType == NetworkType.WIFI
                    ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE);
            // getNetworkInfo returns null for a network type the device does not have.
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            }
        }
        return false;
    }

    public void shutdown() {
        MetricsBroadcastReceiver.removeUploadIntentListener(this);
        // quitSafely still runs messages that are already due, but drops delayed ones, such as a
        // periodic subclass's next scheduled round.
        mThread.quitSafely();
    }
}

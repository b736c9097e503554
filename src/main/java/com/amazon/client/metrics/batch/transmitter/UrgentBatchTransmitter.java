/*
 * Adds an immediate trigger on top of the periodic schedule: the queue's batch-queued listener
 * requests a round each time a batch is queued, and the inherited period retries whatever a failed
 * round left behind. All rounds still run one at a time on the base handler thread.
 */
package com.amazon.client.metrics.batch.transmitter;

import com.amazon.client.metrics.PeriodicMetricReporter;
import com.amazon.client.metrics.batch.queue.ByteArrayQueue;
import com.amazon.client.metrics.configuration.BatchPipelineConfiguration;
import com.amazon.client.metrics.transport.MetricsTransport;

/**
 * Uploads as soon as a batch is queued; the transmission period retries what is left.
 */
public class UrgentBatchTransmitter extends PeriodicBatchTransmitter {

    public UrgentBatchTransmitter(ByteArrayQueue batchQueue, MetricsTransport metricsTransport,
                                  UploadResultBroadcaster uploadResultBroadcaster,
                                  BatchPipelineConfiguration batchPipelineConfiguration,
                                  PeriodicMetricReporter periodicMetricReporter,
                                  long transmissionPeriodMillis) {
        super(batchQueue, metricsTransport, uploadResultBroadcaster, batchPipelineConfiguration,
                periodicMetricReporter, transmissionPeriodMillis);
        // Field initializers run after super returns and before this body, so
        // mTransmitRunnableOnHandler is already set here even though it is declared below.
        batchQueue.setBatchQueuedListener(mTransmitRunnableOnHandler);
    }

    /**
     * Goes through onUploadIntentReceived, so the queue's listener only posts and the round itself
     * runs on the handler thread.
     */
    private final Runnable mTransmitRunnableOnHandler = new Runnable() {
        @Override
        public void run() {
            onUploadIntentReceived();
        }
    };
}

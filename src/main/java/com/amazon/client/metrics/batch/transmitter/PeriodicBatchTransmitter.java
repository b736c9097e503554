/*
 * Schedules upload rounds on the base class's handler thread. The first round comes after the
 * initial delay given to the constructor, and each later one comes a transmission period after the
 * previous round ends. The period is read at each reschedule, so a configuration that returns a
 * new value applies it from the next round. Rounds never overlap because they share one looper.
 */
package com.amazon.client.metrics.batch.transmitter;

import com.amazon.client.metrics.PeriodicMetricReporter;
import com.amazon.client.metrics.batch.queue.ByteArrayQueue;
import com.amazon.client.metrics.configuration.BatchPipelineConfiguration;
import com.amazon.client.metrics.transport.MetricsTransport;

/**
 * Uploads after the initial period, then every configured transmission period.
 */
public class PeriodicBatchTransmitter extends BatchTransmitter {

    private final Runnable mPeriodicRunnable = new Runnable() {
        @Override
        public void run() {
            transmitBatches();
            // Rescheduling after the round measures the gap from a round's end, not its start. The
            // chain ends only when shutdown quits the looper.
            mHandler.postDelayed(this, mBatchPipelineConfiguration.getTransmissionPeriodMillis());
        }
    };

    public PeriodicBatchTransmitter(ByteArrayQueue batchQueue, MetricsTransport metricsTransport,
                                    UploadResultBroadcaster uploadResultBroadcaster,
                                    BatchPipelineConfiguration batchPipelineConfiguration,
                                    PeriodicMetricReporter periodicMetricReporter,
                                    long initialTransmissionPeriodMillis) {
        super(batchQueue, metricsTransport, uploadResultBroadcaster, batchPipelineConfiguration,
                periodicMetricReporter);
        mHandler.postDelayed(mPeriodicRunnable, initialTransmissionPeriodMillis);
    }
}

package com.amazon.client.metrics.batch.transmitter;

import com.amazon.client.metrics.PeriodicMetricReporter;
import com.amazon.client.metrics.batch.queue.ByteArrayQueue;
import com.amazon.client.metrics.configuration.BatchPipelineConfiguration;
import com.amazon.client.metrics.transport.MetricsTransport;

/**
 * Uploads when NOS calls back: registers itself with {@link NosMetricsBroadcastReceiver}, which
 * registers it with NOS on boot or on the register intent and re-registers after each callback.
 */
public class NosPeriodicBatchTransmitter extends BatchTransmitter {

    public NosPeriodicBatchTransmitter(ByteArrayQueue batchQueue, MetricsTransport metricsTransport,
                                       UploadResultBroadcaster uploadResultBroadcaster,
                                       BatchPipelineConfiguration batchPipelineConfiguration,
                                       PeriodicMetricReporter periodicMetricReporter,
                                       long initialTransmissionPeriodMillis) {
        super(batchQueue, metricsTransport, uploadResultBroadcaster, batchPipelineConfiguration,
                periodicMetricReporter);
        NosMetricsBroadcastReceiver.addNosRegistration(this, batchPipelineConfiguration,
                initialTransmissionPeriodMillis);
    }
}

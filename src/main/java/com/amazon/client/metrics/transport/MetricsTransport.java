package com.amazon.client.metrics.transport;

import com.amazon.client.metrics.MetricEvent;

/**
 * Carries one encoded batch at a time. {@link #transmit} returns the result code of the upload
 * result broadcast: 1 sent, 2 network, 4 server, 5 credentials, 6 unexpected, 9 request failed,
 * 12 no response.
 */
public interface MetricsTransport {
    int transmit(byte[] data, MetricEvent metricEvent);

    void close();

    void shutdown();
}

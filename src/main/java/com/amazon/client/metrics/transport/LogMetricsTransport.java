/*
 * Logs each transmitted payload, decoded as UTF-8 text, and returns 1 without sending it anywhere.
 * Because no connection or other resource is held, close and shutdown have nothing to release.
 */
package com.amazon.client.metrics.transport;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.dp.logger.DPLogger;

import java.nio.charset.Charset;

/**
 * Transport which simply logs the metrics being transmitted.
 */
public class LogMetricsTransport implements MetricsTransport {
    private static final DPLogger log = new DPLogger("LogMetricsTransport");

    @Override
    public int transmit(byte[] data, MetricEvent metricEvent) {
        log.info("transmit", new String(data, Charset.availableCharsets().get("UTF-8")));
        return 1;
    }

    @Override
    public void close() {
    }

    @Override
    public void shutdown() {
    }
}

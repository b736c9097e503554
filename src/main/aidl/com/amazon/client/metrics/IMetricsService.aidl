package com.amazon.client.metrics;

import com.amazon.client.metrics.DataPointEnvelope;

interface IMetricsService {
    void record(int priority, String program, String source, long timestamp, in List<DataPointEnvelope> dataPoints);
    boolean getRecordMetricsSetting();
    String getClickStreamSessionID();
}

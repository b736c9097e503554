package com.amazon.client.metrics.logmetrics;

import com.amazon.client.metrics.DataPoint;
import com.amazon.client.metrics.MetricEntry;
import com.amazon.client.metrics.Priority;

import java.util.List;

/**
 * A metric entry read from the log, with the priority its line names.
 */
public class LogMetricsEntry extends MetricEntry {
    private final Priority mPriority;

    public LogMetricsEntry(long timestamp, String program, String source, List<DataPoint> dataPoints,
                           Priority priority) {
        super(timestamp, program, source, dataPoints);
        mPriority = priority;
    }

    public Priority getPriority() {
        return mPriority;
    }
}

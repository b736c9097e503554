/*
 * Immutable record of one metric entry, stamped with whatever timestamp the caller passes, which
 * BatchCreator encodes into JSON. The data point list is stored as given rather than copied, so
 * later changes to that list show through.
 */
package com.amazon.client.metrics;

import java.util.List;

/**
 * A recorded metric: when, which program and source, and its data points.
 */
public class MetricEntry {
    private final long mTimestamp;
    private final String mProgram;
    private final String mSource;
    private final List<DataPoint> mDataPoints;

    public MetricEntry(long timestamp, String program, String source, List<DataPoint> dataPoints) {
        mTimestamp = timestamp;
        mProgram = program;
        mSource = source;
        mDataPoints = dataPoints;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getProgram() {
        return mProgram;
    }

    public String getSource() {
        return mSource;
    }

    public List<DataPoint> getDataPoints() {
        return mDataPoints;
    }
}

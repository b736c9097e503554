/*
 * Immutable value holding one data point's name, its value as text, a sample count and its type;
 * BatchCreator writes these four fields into a batch's JSON.
 */
package com.amazon.client.metrics;

/**
 * One named value of a metric entry.
 */
public class DataPoint {
    private final String mName;
    private final String mValue;
    private final int mSamples;
    private final DataPointType mType;

    public DataPoint(String name, String value, int samples, DataPointType type) {
        mName = name;
        mValue = value;
        mSamples = samples;
        mType = type;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    public int getSamples() {
        return mSamples;
    }

    public DataPointType getType() {
        return mType;
    }
}

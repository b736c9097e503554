package com.amazon.client.metrics;

/**
 * Kind of a data point: counter, timer, discrete value or clickstream.
 */
public enum DataPointType {
    CT,
    TI,
    DV,
    CK
}

package com.amazon.client.metrics.configuration;

/**
 * When a pipeline's batches are sent: on NOS callbacks, or every transmission period.
 */
public enum BatchTransmitterType {
    NOS,
    PERIODIC
}

package com.amazon.client.metrics.transport;

/**
 * Told when a transport has sent over a warm connection.
 */
public interface TransportWarmedListener {
    void notifyTransportWarmed();
}

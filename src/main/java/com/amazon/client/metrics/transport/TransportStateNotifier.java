package com.amazon.client.metrics.transport;

/**
 * A transport that tells listeners when it has a warm connection.
 */
public interface TransportStateNotifier {
    void listenForTransportWarmed(TransportWarmedListener listener);
}

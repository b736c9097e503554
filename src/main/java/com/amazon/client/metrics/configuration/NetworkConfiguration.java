package com.amazon.client.metrics.configuration;

import java.util.Set;

/**
 * Which transport carries the batches and over which networks they may be sent.
 */
public interface NetworkConfiguration {
    TransportType getTransportType();

    Set<NetworkType> getNetworkTypes();
}

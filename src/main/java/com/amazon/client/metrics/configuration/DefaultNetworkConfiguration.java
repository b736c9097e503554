/*
 * Holds a transport type and the set of network types that uploads may use, both returned as
 * given. The set is kept by reference, so later changes the caller makes to it show through
 * getNetworkTypes.
 */
package com.amazon.client.metrics.configuration;

import java.util.Set;

/**
 * Fixed network configuration, as the default configuration gives it.
 */
public class DefaultNetworkConfiguration implements NetworkConfiguration {
    private final TransportType mTransportType;
    private final Set<NetworkType> mNetworkTypes;

    public DefaultNetworkConfiguration(TransportType transportType, Set<NetworkType> networkTypes) {
        mTransportType = transportType;
        mNetworkTypes = networkTypes;
    }

    @Override
    public TransportType getTransportType() {
        return mTransportType;
    }

    @Override
    public Set<NetworkType> getNetworkTypes() {
        return mNetworkTypes;
    }
}

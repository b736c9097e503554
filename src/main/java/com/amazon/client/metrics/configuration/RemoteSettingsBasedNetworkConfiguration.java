/*
 * Exposes a transport type and a set of network types read through two string settings, each
 * seeded with the value taken from a base configuration at construction. Each getter parses the
 * current setting value on every call. When parsing throws MetricsConfigurationException, the
 * getter logs a warning and returns the base configuration's own value instead.
 */
package com.amazon.client.metrics.configuration;

import com.amazon.dcp.settings.SettingString;
import com.amazon.dcp.settings.SettingStringList;
import com.amazon.dp.logger.DPLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementation of network configuration interface through Remote Settings Manager.
 *
 */
public class RemoteSettingsBasedNetworkConfiguration implements NetworkConfiguration {
    protected static final DPLogger log = new DPLogger(RemoteSettingsBasedNetworkConfiguration.class.getSimpleName());

    private static final String NETWORK_TYPES_KEY = "MetricsUploadNetworkTypes";
    private static final String TRANSPORT_TYPE_KEY = "MetricsUploadTransportType";
    /**
     * Kept so the getters can fall back to its live values whenever a setting value fails to
     * parse.
     */
    private final NetworkConfiguration mBaseConfiguration;

    protected SettingString mTransportType;
    protected SettingStringList mNetworkTypes;

    /**
     * Constructor for remote settings based network configuration.
     * @param baseConfiguration The base network configuration to use as fallback.
     */
    public RemoteSettingsBasedNetworkConfiguration(final NetworkConfiguration baseConfiguration) {
        // Checked first because the constructor immediately calls the base configuration to seed
        // both settings.
        if (baseConfiguration == null) {
            throw new IllegalArgumentException("Base configuration cannot be null. " +
                    "Cannot initialize Rsm network configuration");
        }

        mBaseConfiguration = baseConfiguration;
        mTransportType = new SettingString(TRANSPORT_TYPE_KEY, baseConfiguration.getTransportType().getName());

        // Network types are stored as their names, so the setting list holds strings that
        // getNetworkTypes turns back into NetworkType values.
        final List<String> networkTypes = new ArrayList<>();
        for (NetworkType networkType : baseConfiguration.getNetworkTypes()) {
            networkTypes.add(networkType.getName());
        }
        mNetworkTypes = new SettingStringList(NETWORK_TYPES_KEY, networkTypes);
    }

    @Override
    public TransportType getTransportType() {
        TransportType type;
        try {
            type = TransportType.fromString(mTransportType.getValue());
        } catch (MetricsConfigurationException e) {
            log.warn("getTransportType", "Invalid rsm transport type: ", mTransportType.getValue(),
                    "Using defaults.");
            type = mBaseConfiguration.getTransportType();
        }

        return type;
    }

    @Override
    public Set<NetworkType> getNetworkTypes() {
        Set<NetworkType> set;
        try {
            // A fresh set is built on each call; duplicate names collapse, and an empty list
            // yields an empty set rather than the fallback.
            set = new HashSet<>();
            for (String networkType : mNetworkTypes.getValue()) {
                set.add(NetworkType.fromString(networkType));
            }
        } catch (MetricsConfigurationException e) {
            log.warn("getTransportType", "Invalid rsm network types: ", mNetworkTypes.getValue(),
                    "Using defaults.");
            // One bad name discards the whole list, so the result is never a mix of parsed and
            // base types.
            set = mBaseConfiguration.getNetworkTypes();
        }

        return set;
    }
}

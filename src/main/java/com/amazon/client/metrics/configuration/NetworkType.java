/*
 * Lists the networks a configuration can allow, each with a text name. fromString maps a
 * configured name back to its constant, matching case-sensitively, and throws
 * MetricsConfigurationException for any other text, null included.
 */
package com.amazon.client.metrics.configuration;

/**
 * Networks over which batches may be sent.
 */
public enum NetworkType {
    WIFI("WIFI"),
    WAN("WAN");

    private final String mName;

    NetworkType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /**
     * Example: "WAN" gives WAN, while "wan" or null throws.
     */
    public static NetworkType fromString(String name) throws MetricsConfigurationException {
        for (NetworkType networkType : values()) {
            if (networkType.mName.equals(name)) {
                return networkType;
            }
        }
        throw new MetricsConfigurationException("Unknown network type: " + name);
    }
}

/*
 * Lists the transports a configuration can name, each with a text name. fromString maps that name
 * back to its constant and throws MetricsConfigurationException for unknown or null text.
 */
package com.amazon.client.metrics.configuration;

/**
 * Transports that carry the batches.
 */
public enum TransportType {
    TCOMM("TCOMM"),
    HTTP("HTTP"),
    OUTPUT_STREAM("OUTPUT_STREAM");

    private final String mName;

    TransportType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /**
     * Example: "HTTP" gives HTTP, while "http" throws because equals is case-sensitive.
     */
    public static TransportType fromString(String name) throws MetricsConfigurationException {
        for (TransportType transportType : values()) {
            if (transportType.mName.equals(name)) {
                return transportType;
            }
        }
        throw new MetricsConfigurationException("Unknown transport type: " + name);
    }
}

package com.amazon.client.metrics.configuration;

/**
 * A configuration value that cannot be used.
 */
public class MetricsConfigurationException extends Exception {
    public MetricsConfigurationException(String message) {
        super(message);
    }
}

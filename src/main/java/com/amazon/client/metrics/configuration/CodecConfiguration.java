package com.amazon.client.metrics.configuration;

/**
 * Configuration of the batch encoding. The encoding has no options yet; the type is carried
 * through {@link MetricsConfiguration} unchanged.
 */
public class CodecConfiguration {
}

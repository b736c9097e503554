package com.amazon.client.metrics.configuration;

/**
 * Whether a batch queue lives in memory only or in files that survive a restart.
 */
public enum BatchQueueType {
    VOLATILE,
    NON_VOLATILE
}

package com.amazon.client.metrics.configuration;

/**
 * Limits and periods of one priority's batch pipeline: the batch creator, its queue and its
 * transmitter each read the values their names give.
 */
public interface BatchPipelineConfiguration {
    long getMaxBatchOpenTimeMillis();

    long getCheckBatchOpenTimeMillis();

    long getMaxBatchQueueCapacityBytes();

    long getMaxNumEntriesPerBatch();

    long getMaxSizePerBatchBytes();

    long getMaxBatchQueueEntries();

    long getExpiryTimeMillis();

    long getPurgePeriodMillis();

    long getTransmissionPeriodMillis();

    BatchTransmitterType getBatchTransmitterType();

    BatchQueueType getBatchQueueType();

    String getDirectoryPrefix();

    /**
     * Set-once: takes effect only while no queue type is set.
     */
    void setBatchQueueType(BatchQueueType batchQueueType);

    /**
     * Set-once: takes effect only while no directory prefix is set.
     */
    void setDirectoryPrefix(String directoryPrefix);
}

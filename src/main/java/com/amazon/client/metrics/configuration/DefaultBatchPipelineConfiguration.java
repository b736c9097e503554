/*
 * Holds one pipeline's limits and periods as fixed values given to the constructor, and the
 * getters return them unchanged. Queue type and directory prefix are the two mutable fields. Both
 * start null, and each setter fills its field only while it is still null, so the first non-null
 * value wins and later calls are ignored. Passing null to a setter leaves the field open for a
 * later call. No value is checked, so zero or negative limits pass through as given.
 */
package com.amazon.client.metrics.configuration;

/**
 * Fixed pipeline values, as the default configuration gives them. Queue type and directory
 * prefix start unset and are given once through the set-once setters.
 */
public class DefaultBatchPipelineConfiguration implements BatchPipelineConfiguration {
    private final long mMaxBatchOpenTimeMillis;
    private final long mCheckBatchOpenTimeMillis;
    private final long mMaxBatchQueueCapacityBytes;
    private final long mMaxNumEntriesPerBatch;
    private final long mMaxSizePerBatchBytes;
    private final long mMaxBatchQueueEntries;
    private final long mExpiryTimeMillis;
    private final long mPurgePeriodMillis;
    private final long mTransmissionPeriodMillis;
    private final BatchTransmitterType mBatchTransmitterType;
    /**
     * getBatchQueueType returns null until setBatchQueueType receives a non-null value.
     */
    private BatchQueueType mBatchQueueType;
    private String mDirectoryPrefix;

    /**
     * Nine positional longs come before the transmitter type, so two swapped arguments still
     * compile; the order matches the field list above.
     */
    public DefaultBatchPipelineConfiguration(long maxBatchOpenTimeMillis, long checkBatchOpenTimeMillis,
            long maxBatchQueueCapacityBytes, long maxNumEntriesPerBatch, long maxSizePerBatchBytes,
            long maxBatchQueueEntries, long expiryTimeMillis, long purgePeriodMillis,
            long transmissionPeriodMillis, BatchTransmitterType batchTransmitterType) {
        mMaxBatchOpenTimeMillis = maxBatchOpenTimeMillis;
        mCheckBatchOpenTimeMillis = checkBatchOpenTimeMillis;
        mMaxBatchQueueCapacityBytes = maxBatchQueueCapacityBytes;
        mMaxNumEntriesPerBatch = maxNumEntriesPerBatch;
        mMaxSizePerBatchBytes = maxSizePerBatchBytes;
        mMaxBatchQueueEntries = maxBatchQueueEntries;
        mExpiryTimeMillis = expiryTimeMillis;
        mPurgePeriodMillis = purgePeriodMillis;
        mTransmissionPeriodMillis = transmissionPeriodMillis;
        mBatchTransmitterType = batchTransmitterType;
    }

    @Override
    public long getMaxBatchOpenTimeMillis() {
        return mMaxBatchOpenTimeMillis;
    }

    @Override
    public long getCheckBatchOpenTimeMillis() {
        return mCheckBatchOpenTimeMillis;
    }

    @Override
    public long getMaxBatchQueueCapacityBytes() {
        return mMaxBatchQueueCapacityBytes;
    }

    @Override
    public long getMaxNumEntriesPerBatch() {
        return mMaxNumEntriesPerBatch;
    }

    @Override
    public long getMaxSizePerBatchBytes() {
        return mMaxSizePerBatchBytes;
    }

    @Override
    public long getMaxBatchQueueEntries() {
        return mMaxBatchQueueEntries;
    }

    @Override
    public long getExpiryTimeMillis() {
        return mExpiryTimeMillis;
    }

    @Override
    public long getPurgePeriodMillis() {
        return mPurgePeriodMillis;
    }

    @Override
    public long getTransmissionPeriodMillis() {
        return mTransmissionPeriodMillis;
    }

    @Override
    public BatchTransmitterType getBatchTransmitterType() {
        return mBatchTransmitterType;
    }

    @Override
    public BatchQueueType getBatchQueueType() {
        return mBatchQueueType;
    }

    @Override
    public String getDirectoryPrefix() {
        return mDirectoryPrefix;
    }

    @Override
    public void setBatchQueueType(BatchQueueType batchQueueType) {
        // Example: setBatchQueueType(VOLATILE) and then setBatchQueueType(NON_VOLATILE) leaves
        // VOLATILE, while a first call of setBatchQueueType(null) changes nothing.
        if (mBatchQueueType == null) {
            mBatchQueueType = batchQueueType;
        }
    }

    @Override
    public void setDirectoryPrefix(String directoryPrefix) {
        // Same set-once rule as the queue type: only a null field is filled.
        if (mDirectoryPrefix == null) {
            mDirectoryPrefix = directoryPrefix;
        }
    }
}

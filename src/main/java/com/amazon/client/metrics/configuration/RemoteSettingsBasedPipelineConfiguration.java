/*
 * Supplies batch pipeline limits and periods for one priority, each backed by a long setting. Each
 * key is the priority's string form, a dot, and a fixed name, and the base configuration's value
 * is supplied when the setting is created. Getters for these nine values read their setting on
 * every call. The queue type, directory prefix and transmitter type are copied once from the base
 * configuration and have no setting key. The queue type and prefix can later be filled in through
 * their setters, but only while they are still null.
 */
package com.amazon.client.metrics.configuration;

import com.amazon.client.metrics.Priority;
import com.amazon.dcp.settings.SettingLong;

/**
 * Implementation of pipeline configuration using remote settings. Values are read per priority
 * from the remote settings, falling back to the values of the base configuration.
 */
public class RemoteSettingsBasedPipelineConfiguration implements BatchPipelineConfiguration {

    // Variable names
    private static final String MAX_BATCH_OPEN_TIME_MILLIS_KEY = "MaxBatchOpenTimeMillis";
    /**
     * Each suffix is joined to a priority prefix in the constructor, so the same suffix yields a
     * separate setting for every priority.
     */
    private static final String CHECK_BATCH_OPEN_TIME_MILLIS_KEY = "CheckBatchOpenTimeMillis";
    private static final String MAX_BATCH_QUEUE_CAPACITY_BYTES_KEY = "MaxBatchQueueCapacityBytes";
    private static final String MAX_NUM_ENTRIES_PER_BATCH_KEY = "MaxNumEntriesPerBatch";
    private static final String MAX_SIZE_PER_BATCH_BYTES = "MaxSizePerBatchBytes";
    private static final String MAX_BATCH_QUEUE_ENTRIES = "MaxBatchQueueEntries";
    private static final String EXPIRY_TIME_MILLIS = "ExpiryTimeMillis";
    private static final String PURGE_PERIOD_MILLIS = "PurgePeriodMillis";
    private static final String TRANSMISSION_PERIOD_MILLIS = "TransmissionPeriodMillis";

    //Keys have the format priority.key
    private static final String PRIORITY_DELIMITER = ".";

    /**
     * Not final because the setters may assign these once if the base configuration left them
     * null.
     */
    private BatchQueueType mBatchQueueType;
    private String mDirectoryPrefix;
    /**
     * Final: the setting objects are fixed per instance, and any change in value comes through
     * their getValue.
     */
    private final SettingLong mMaxBatchOpenTimeMillis;
    private final SettingLong mCheckBatchOpenTimeMillis;
    private final SettingLong mMaxBatchQueueCapacityBytes;
    private final SettingLong mMaxNumEntriesPerBatch;
    private final SettingLong mMaxSizePerBatchBytes;
    private final SettingLong mMaxBatchQueueEntries;
    private final SettingLong mExpiryTimeMillis;
    private final SettingLong mPurgePeriodMillis;
    private final SettingLong mTransmissionPeriodMillis;
    /**
     * Fixed at construction; there is no setter and no setting key for it.
     */
    private final BatchTransmitterType mBatchTransmitterType;

    /**
     * Initializes the pipeline configuration for the given priority.
     * @param priority the batch pipeline priority. Needed to demarcate configuration per priority.
     * @param baseConfiguration The base batch pipeline configuration.
     */
    public RemoteSettingsBasedPipelineConfiguration(final Priority priority,
                                                    final BatchPipelineConfiguration baseConfiguration) {
        // The priority supplies the prefix of every setting key, so it has to exist before any key
        // is built.
        if (priority == null) {
            throw new IllegalArgumentException("Priority cannot be null. Cannot initialize Rsm pipleline "
                    + "configuration");
        }

        // Checked next since every setting's starting value and the three copied fields come from
        // it.
        if (baseConfiguration == null) {
            throw new IllegalArgumentException("Base configuration cannot be null. Cannot initialize Rsm pipleline "
                    + "configuration");
        }

        // Copied before the settings are created, so a null from the base configuration stays null
        // until a setter fills it.
        mBatchQueueType = baseConfiguration.getBatchQueueType();
        mDirectoryPrefix = baseConfiguration.getDirectoryPrefix();

        // For example, if priority.toString() returns HIGH, the key becomes
        // HIGH.MaxBatchOpenTimeMillis; the same three-step build repeats below for each of the
        // other eight settings.
        StringBuilder maxBatchOpenTimeName = new StringBuilder(priority.toString());
        maxBatchOpenTimeName.append(PRIORITY_DELIMITER);
        maxBatchOpenTimeName.append(MAX_BATCH_OPEN_TIME_MILLIS_KEY);
        // The base value is passed as a plain long read once here, so later changes in the base
        // configuration do not reach this setting through it.
        mMaxBatchOpenTimeMillis = new SettingLong(maxBatchOpenTimeName.toString(),
                baseConfiguration.getMaxBatchOpenTimeMillis());

        StringBuilder checkBatchOpenTimeName = new StringBuilder(priority.toString());
        checkBatchOpenTimeName.append(PRIORITY_DELIMITER);
        checkBatchOpenTimeName.append(CHECK_BATCH_OPEN_TIME_MILLIS_KEY);
        mCheckBatchOpenTimeMillis = new SettingLong(checkBatchOpenTimeName.toString(),
                baseConfiguration.getCheckBatchOpenTimeMillis());

        StringBuilder maxBatchQueueCapacityBytesName = new StringBuilder(priority.toString());
        maxBatchQueueCapacityBytesName.append(PRIORITY_DELIMITER);
        maxBatchQueueCapacityBytesName.append(MAX_BATCH_QUEUE_CAPACITY_BYTES_KEY);
        mMaxBatchQueueCapacityBytes = new SettingLong(maxBatchQueueCapacityBytesName.toString(),
                baseConfiguration.getMaxBatchQueueCapacityBytes());

        StringBuilder maxNumEntriesPerBatchName = new StringBuilder(priority.toString());
        maxNumEntriesPerBatchName.append(PRIORITY_DELIMITER);
        maxNumEntriesPerBatchName.append(MAX_NUM_ENTRIES_PER_BATCH_KEY);
        mMaxNumEntriesPerBatch = new SettingLong(maxNumEntriesPerBatchName.toString(),
                baseConfiguration.getMaxNumEntriesPerBatch());

        StringBuilder maxSizePerBatchBytesName = new StringBuilder(priority.toString());
        maxSizePerBatchBytesName.append(PRIORITY_DELIMITER);
        maxSizePerBatchBytesName.append(MAX_SIZE_PER_BATCH_BYTES);
        mMaxSizePerBatchBytes = new SettingLong(maxSizePerBatchBytesName.toString(),
                baseConfiguration.getMaxSizePerBatchBytes());

        StringBuilder maxBatchQueueEntriesName = new StringBuilder(priority.toString());
        maxBatchQueueEntriesName.append(PRIORITY_DELIMITER);
        maxBatchQueueEntriesName.append(MAX_BATCH_QUEUE_ENTRIES);
        mMaxBatchQueueEntries = new SettingLong(maxBatchQueueEntriesName.toString(),
                baseConfiguration.getMaxBatchQueueEntries());

        StringBuilder expiryTimeMillisName = new StringBuilder(priority.toString());
        expiryTimeMillisName.append(PRIORITY_DELIMITER);
        expiryTimeMillisName.append(EXPIRY_TIME_MILLIS);
        mExpiryTimeMillis = new SettingLong(expiryTimeMillisName.toString(),
                baseConfiguration.getExpiryTimeMillis());

        StringBuilder purgePeriodMillisName = new StringBuilder(priority.toString());
        purgePeriodMillisName.append(PRIORITY_DELIMITER);
        purgePeriodMillisName.append(PURGE_PERIOD_MILLIS);
        mPurgePeriodMillis = new SettingLong(purgePeriodMillisName.toString(),
                baseConfiguration.getPurgePeriodMillis());

        StringBuilder transmissionPeriodMillisName = new StringBuilder(priority.toString());
        transmissionPeriodMillisName.append(PRIORITY_DELIMITER);
        transmissionPeriodMillisName.append(TRANSMISSION_PERIOD_MILLIS);
        mTransmissionPeriodMillis = new SettingLong(transmissionPeriodMillisName.toString(),
                baseConfiguration.getTransmissionPeriodMillis());

        // Taken from the base configuration as is, with no per-priority key.
        mBatchTransmitterType = baseConfiguration.getBatchTransmitterType();
    }

    @Override
    public long getMaxBatchOpenTimeMillis() {
        // Calls getValue on each request; no value is cached in this class.
        return mMaxBatchOpenTimeMillis.getValue();
    }

    @Override
    public long getCheckBatchOpenTimeMillis() {
        return mCheckBatchOpenTimeMillis.getValue();
    }

    @Override
    public long getMaxBatchQueueCapacityBytes() {
        return mMaxBatchQueueCapacityBytes.getValue();
    }

    @Override
    public long getMaxNumEntriesPerBatch() {
        return mMaxNumEntriesPerBatch.getValue();
    }

    @Override
    public long getMaxSizePerBatchBytes() {
        return mMaxSizePerBatchBytes.getValue();
    }

    @Override
    public long getMaxBatchQueueEntries() {
        return mMaxBatchQueueEntries.getValue();
    }

    @Override
    public long getExpiryTimeMillis() {
        return mExpiryTimeMillis.getValue();
    }

    @Override
    public long getPurgePeriodMillis() {
        return mPurgePeriodMillis.getValue();
    }

    @Override
    public long getTransmissionPeriodMillis() {
        return mTransmissionPeriodMillis.getValue();
    }

    @Override
    public BatchTransmitterType getBatchTransmitterType() {
        return mBatchTransmitterType;
    }

    @Override
    public BatchQueueType getBatchQueueType() {
        // May be null until setBatchQueueType supplies a value.
        return mBatchQueueType;
    }

    @Override
    public String getDirectoryPrefix() {
        return mDirectoryPrefix;
    }

    @Override
    public void setBatchQueueType(final BatchQueueType batchQueueType) {
        // Only fills a missing value: once the queue type is non-null, whether from the base
        // configuration or an earlier call, later calls are ignored without error.
        if (mBatchQueueType == null) {
            mBatchQueueType = batchQueueType;
        }
    }

    @Override
    public void setDirectoryPrefix(final String directoryPrefix) {
        // Same once-only rule as the queue type: a non-null prefix from the base configuration or
        // an earlier call is never replaced.
        if (mDirectoryPrefix == null) {
            mDirectoryPrefix = directoryPrefix;
        }
    }
}

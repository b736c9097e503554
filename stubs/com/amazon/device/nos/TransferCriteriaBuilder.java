// Stand-in for the network optimisation service's transfer criteria builder.
package com.amazon.device.nos;

import android.content.ComponentName;

/**
 * Collects transfer requirements into a TransferCriteria.
 */
public class TransferCriteriaBuilder {
    private ComponentName mComponentName;
    private int mDataSizeKB;
    private long mMaxTransferDelayMillis;
    private boolean mAllowAnyNetwork;
    private int mRegistrationId;

    public TransferCriteriaBuilder setComponentName(ComponentName componentName) {
        mComponentName = componentName;
        return this;
    }

    public TransferCriteriaBuilder setDataSizeKB(int dataSizeKB) {
        mDataSizeKB = dataSizeKB;
        return this;
    }

    public TransferCriteriaBuilder setMaxTransferDelayMillis(long maxTransferDelayMillis) {
        mMaxTransferDelayMillis = maxTransferDelayMillis;
        return this;
    }

    public TransferCriteriaBuilder setAllowAnyNetwork(boolean allowAnyNetwork) {
        mAllowAnyNetwork = allowAnyNetwork;
        return this;
    }

    public TransferCriteriaBuilder setRegistrationId(int registrationId) {
        mRegistrationId = registrationId;
        return this;
    }

    public TransferCriteria build() {
        return new TransferCriteria(mComponentName, mDataSizeKB, mMaxTransferDelayMillis,
                mAllowAnyNetwork, mRegistrationId);
    }
}

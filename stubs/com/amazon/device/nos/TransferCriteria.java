// Stand-in for the network optimisation service's transfer criteria.
package com.amazon.device.nos;

import android.content.ComponentName;

/**
 * When and for whom a transfer should happen; built by TransferCriteriaBuilder.
 */
public class TransferCriteria {
    private final ComponentName mComponentName;
    private final int mDataSizeKB;
    private final long mMaxTransferDelayMillis;
    private final boolean mAllowAnyNetwork;
    private final int mRegistrationId;

    TransferCriteria(ComponentName componentName, int dataSizeKB, long maxTransferDelayMillis,
            boolean allowAnyNetwork, int registrationId) {
        mComponentName = componentName;
        mDataSizeKB = dataSizeKB;
        mMaxTransferDelayMillis = maxTransferDelayMillis;
        mAllowAnyNetwork = allowAnyNetwork;
        mRegistrationId = registrationId;
    }

    public ComponentName getComponentName() {
        return mComponentName;
    }

    public long getMaxTransferDelayMillis() {
        return mMaxTransferDelayMillis;
    }

    public int getRegistrationId() {
        return mRegistrationId;
    }

    @Override
    public String toString() {
        return "TransferCriteria{component=" + (mComponentName == null ? null : mComponentName.flattenToShortString())
                + ", dataSizeKB=" + mDataSizeKB
                + ", maxTransferDelayMillis=" + mMaxTransferDelayMillis
                + ", allowAnyNetwork=" + mAllowAnyNetwork
                + ", registrationId=" + mRegistrationId + "}";
    }
}

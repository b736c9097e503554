// Stand-in for the message transport library's connection policy builder.
package amazon.communication;

import amazon.communication.connection.ConnectionPolicy;

/**
 * Collects connection requirements into a ConnectionPolicy.
 */
public class DeviceConnectionPolicyBuilder {
    private boolean mIsWiFiNecessary;
    private boolean mIsRoamingAllowed;
    private boolean mIsShortLived;
    private boolean mIsLowLatencyNecessary;
    private boolean mIsRequestResponseOnly;

    public DeviceConnectionPolicyBuilder setIsWiFiNecessary(boolean isWiFiNecessary) {
        mIsWiFiNecessary = isWiFiNecessary;
        return this;
    }

    public DeviceConnectionPolicyBuilder setIsRoamingAllowed(boolean isRoamingAllowed) {
        mIsRoamingAllowed = isRoamingAllowed;
        return this;
    }

    public DeviceConnectionPolicyBuilder setIsShortLived(boolean isShortLived) {
        mIsShortLived = isShortLived;
        return this;
    }

    public DeviceConnectionPolicyBuilder setIsLowLatencyNecessary(boolean isLowLatencyNecessary) {
        mIsLowLatencyNecessary = isLowLatencyNecessary;
        return this;
    }

    public DeviceConnectionPolicyBuilder setIsRequestResponseOnly(boolean isRequestResponseOnly) {
        mIsRequestResponseOnly = isRequestResponseOnly;
        return this;
    }

    /**
     * Declares IllegalAccessException as the real library does; it never throws it.
     */
    public ConnectionPolicy build() throws IllegalAccessException {
        return new ConnectionPolicy(mIsWiFiNecessary, mIsRoamingAllowed, mIsShortLived,
                mIsLowLatencyNecessary, mIsRequestResponseOnly) {
        };
    }
}

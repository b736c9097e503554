// Stand-in for the message transport library's connection policy: holds what the builder set.
package amazon.communication.connection;

/**
 * Connection requirements; built by DeviceConnectionPolicyBuilder (from another package, hence the
 * protected constructor, reached through an anonymous subclass).
 */
public class ConnectionPolicy {
    final boolean mIsWiFiNecessary;
    final boolean mIsRoamingAllowed;
    final boolean mIsShortLived;
    final boolean mIsLowLatencyNecessary;
    final boolean mIsRequestResponseOnly;

    protected ConnectionPolicy(boolean isWiFiNecessary, boolean isRoamingAllowed, boolean isShortLived,
            boolean isLowLatencyNecessary, boolean isRequestResponseOnly) {
        mIsWiFiNecessary = isWiFiNecessary;
        mIsRoamingAllowed = isRoamingAllowed;
        mIsShortLived = isShortLived;
        mIsLowLatencyNecessary = isLowLatencyNecessary;
        mIsRequestResponseOnly = isRequestResponseOnly;
    }
}

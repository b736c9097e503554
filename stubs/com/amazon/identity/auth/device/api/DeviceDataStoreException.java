// Stand-in for the sign-in service's device data store failure.
package com.amazon.identity.auth.device.api;

/**
 * Thrown when a device data value is missing.
 */
public class DeviceDataStoreException extends Exception {
    private static final long serialVersionUID = 1L;

    public DeviceDataStoreException(String message) {
        super(message);
    }
}

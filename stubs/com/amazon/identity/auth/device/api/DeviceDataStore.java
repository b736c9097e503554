// Stand-in for the sign-in service's device data store, over Settings.Secure.
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.provider.Settings;

/**
 * Reads device data such as "DeviceType" from Settings.Secure.
 */
public class DeviceDataStore {
    private final Context mContext;

    private DeviceDataStore(Context context) {
        mContext = context;
    }

    public static DeviceDataStore getInstance(Context context) {
        return new DeviceDataStore(context);
    }

    public String getValue(String key) throws DeviceDataStoreException {
        String value = Settings.Secure.getString(mContext.getContentResolver(), key);
        if (value == null) {
            throw new DeviceDataStoreException("No device data for key " + key);
        }
        return value;
    }
}

package com.amazon.device.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;

/**
 * Base of the device utilities: observes settings changes, makes background threads for lookups
 * and keeps its values in its own preferences.
 */
public abstract class AbstractDeviceUtil extends ContentObserver {
    private static final String SHARED_PREFS_NAME = "com.amazon.device.utils";

    protected final BackgroundThreadFactory mBackgroundThreadFactory = new BackgroundThreadFactory();
    protected final SharedPreferences mSharedPrefs;

    protected AbstractDeviceUtil(Context context) {
        super(null);
        mSharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Releases what subclasses hold; the base holds nothing to release.
     */
    public void shutdown() {
    }
}

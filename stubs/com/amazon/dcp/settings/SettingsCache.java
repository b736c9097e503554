// Stand-in for the remote settings library's cache: settings live in the "remote_settings" SharedPreferences file.
package com.amazon.dcp.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton view of the remote settings; listeners hear about every change to the backing file.
 */
public class SettingsCache {
    private static final String PREFS_NAME = "remote_settings";
    private static final SettingsCache INSTANCE = new SettingsCache();
    private static volatile Context sContext;

    private final List<IListener> mListeners = new CopyOnWriteArrayList<IListener>();
    // Held in a field: SharedPreferences keeps its listeners only weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    for (IListener listener : mListeners) {
                        listener.onCacheUpdated();
                    }
                }
            };

    /**
     * Notified whenever a remote setting changes.
     */
    public interface IListener {
        void onCacheUpdated();
    }

    private SettingsCache() {
    }

    /**
     * Keeps the application context and starts watching the settings file.
     */
    public static synchronized void setContext(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sContext != null) {
            prefs(sContext).unregisterOnSharedPreferenceChangeListener(INSTANCE.mPrefsListener);
        }
        sContext = appContext;
        prefs(appContext).registerOnSharedPreferenceChangeListener(INSTANCE.mPrefsListener);
    }

    public static SettingsCache getInstance() {
        return INSTANCE;
    }

    public void addListener(IListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(IListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The stored value as text, or null when absent or before setContext.
     */
    public String getValue(String key) {
        Context context = sContext;
        if (context == null) {
            return null;
        }
        Object value = prefs(context).getAll().get(key);
        return value == null ? null : String.valueOf(value);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}

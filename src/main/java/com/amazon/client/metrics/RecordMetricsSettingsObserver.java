package com.amazon.client.metrics;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import com.amazon.dcp.settings.SettingBoolean;
import com.amazon.dcp.settings.SettingsCache;
import com.amazon.dp.logger.DPLogger;

/**
 * Observer responsible for determining whether the user settings and RSM settings currently allow
 * Metrics to be recorded.
 */
public class RecordMetricsSettingsObserver extends ContentObserver implements SettingsCache.IListener {
    private static final DPLogger log = new DPLogger("RecordMetricsSettingsObserver");

    private static final String USAGE_METRICS_UPLOAD_ENABLED = "USAGE_METRICS_UPLOAD_ENABLED";

    private static final String SHOULD_RECORD_METRICS_KEY = "ShouldRecordMetrics";

    private final SettingBoolean SHOULD_RECORD_METRICS_SETTING
            = new SettingBoolean(SHOULD_RECORD_METRICS_KEY, true);

    /**
     * Application context, used for connecting to the content observer, and reading user settings.
     */
    private Context mContext;

    /**
     * boolean value of the {@code SHOULD_RECORD_METRICS} RSM setting. This determines whether the
     * RSM settings indicate that Metrics should be recorded.
     */
    private boolean mRecordMetricsAccordingToRSMSettings = true;

    /**
     * boolean value of the {@code USAGE_METRICS_UPLOAD_ENABLED} user settings setting. This
     * determines whether the user settings allow Metrics to be recorded.
     */
    private boolean mRecordMetricsAccordingToUserSettings = true;

    /**
     * Constructor for this object.
     *
     * @param handler Handler for this object to use when data changes.
     * @param context Application context used to connect content observer, and read user settings.
     */
    public RecordMetricsSettingsObserver(Handler handler, Context context) {
        super(handler);
        mContext = context;
    }

    /**
     * Whether the RSM and user settings allow Metrics to be recorded.
     *
     * @return Whether current settings allow Metrics to be recorded.
     */
    public boolean shouldRecordMetrics() {
        // Both sources must allow recording, so either one being false blocks it. Before observe()
        // syncs them, both fields start true.
        return mRecordMetricsAccordingToRSMSettings && mRecordMetricsAccordingToUserSettings;
    }

    /**
     * Begin observing the user settings and the RSM settings cache, and sync both current values.
     */
    public void observe() {
        log.debug("observe", "Registering contentObserver...");
        ContentResolver resolver = mContext.getContentResolver();
        // Passing false means only this exact setting URI triggers onChange, not URIs beneath it.
        resolver.registerContentObserver(Settings.Secure.getUriFor(
                "USAGE_METRICS_UPLOAD_ENABLED"), false, this);

        log.debug("observe", "Registering SettingsCacheListener...");
        SettingsCache.getInstance().addListener(this);

        // Syncing after both registrations means a change that lands while registering still
        // triggers a resync and is not lost.
        syncUserSettings();
        syncRSMSettings();
    }

    @Override
    public void onChange(boolean selfChange) {
        log.debug("onChange", "Sync user settings:");
        syncUserSettings();
    }

    /**
     * Retrieve the current settings from the user settings database, and store them in the
     * {@code mRecordMetricsAccordingToUserSettings} setting.
     */
    private void syncUserSettings() {
        try {
            // An absent setting defaults to 1, which allows recording. Any other stored value,
            // such as 0 or 2, disables it.
            mRecordMetricsAccordingToUserSettings = Settings.Secure
                    .getInt(mContext.getContentResolver(), USAGE_METRICS_UPLOAD_ENABLED, 1) == 1;
        } catch (Exception e) {
            // If reading fails, recording is allowed rather than blocked.
            log.error("syncUserSettings", "Exception occurred", e.getMessage(), "Setting recordMetricsAccordingToUserSettings to true.");
            mRecordMetricsAccordingToUserSettings = true;
        }
        log.debug("syncUserSettings", "RecordMetricsAccordingToUserSettings:", mRecordMetricsAccordingToUserSettings);
    }

    @Override
    public void onCacheUpdated() {
        log.debug("onCacheUpdated", "Sync RSM Settings:");
        syncRSMSettings();
    }

    private void syncRSMSettings() {
        // This reads the cached value each time the cache reports an update, so the field always
        // reflects the latest cache contents.
        mRecordMetricsAccordingToRSMSettings = SHOULD_RECORD_METRICS_SETTING.getValue();
        log.debug("syncRSMSettings", "RecordMetricsAccordingToRSMSettings:",
                mRecordMetricsAccordingToRSMSettings);
    }

    /**
     * Stop observing the user settings database and the RSM settings cache.
     */
    public void shutdown() {
        log.debug("shutdown", "Unregistering contentObserver...");
        ContentResolver resolver = mContext.getContentResolver();
        resolver.unregisterContentObserver(this);

        log.debug("shutdown", "Removing SettingsCacheListener...");
        SettingsCache.getInstance().removeListener(this);
    }
}

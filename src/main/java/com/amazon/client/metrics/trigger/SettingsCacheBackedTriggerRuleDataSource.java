/*
 * Returns the trigger rule text stored under the MetricsTriggerRule key of the given settings
 * cache. It looks the key up again on every call, so a changed setting is seen at the next
 * evaluation, and whatever the cache returns is passed through unchanged.
 */
package com.amazon.client.metrics.trigger;

import com.amazon.dcp.settings.SettingsCache;

/**
 * Reads the trigger rule from the remote settings on each call.
 */
public class SettingsCacheBackedTriggerRuleDataSource implements TriggerRuleDataSource {
    private static final String TRIGGER_RULE_KEY = "MetricsTriggerRule";

    private final SettingsCache mSettingsCache;

    public SettingsCacheBackedTriggerRuleDataSource(SettingsCache settingsCache) {
        mSettingsCache = settingsCache;
    }

    @Override
    public String getTriggerRule() {
        return mSettingsCache.getValue(TRIGGER_RULE_KEY);
    }
}

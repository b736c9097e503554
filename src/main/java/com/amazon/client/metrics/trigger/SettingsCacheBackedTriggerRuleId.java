package com.amazon.client.metrics.trigger;

import com.amazon.dcp.settings.SettingString;

/**
 * Reads the trigger rule's id from the remote settings on each call.
 */
public class SettingsCacheBackedTriggerRuleId implements TriggerRuleId {
    private static final String TRIGGER_RULE_ID_KEY = "MetricsTriggerRuleId";

    private final SettingString mTriggerRuleId = new SettingString(TRIGGER_RULE_ID_KEY, null);

    @Override
    public String getTriggerRuleId() {
        return mTriggerRuleId.getValue();
    }
}

package com.amazon.client.metrics.trigger;

import com.amazon.client.metrics.MetricEntry;

/**
 * Runs when a recorded entry matches the trigger rule.
 */
public interface TriggerAction {
    void execute(String triggerRuleId, MetricEntry entry);
}

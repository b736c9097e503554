package com.amazon.client.metrics.trigger;

/**
 * Supplies the id of the current trigger rule, handed to its action.
 */
public interface TriggerRuleId {
    String getTriggerRuleId();
}

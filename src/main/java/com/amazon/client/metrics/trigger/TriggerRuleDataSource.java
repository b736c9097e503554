package com.amazon.client.metrics.trigger;

/**
 * Supplies the current trigger rule text.
 */
public interface TriggerRuleDataSource {
    /**
     * @return the rule text, or null when there is no rule
     */
    String getTriggerRule();
}

package com.amazon.client.metrics.trigger;

import com.amazon.client.metrics.MetricEntry;

/**
 * Evaluates the trigger rules on each recorded entry.
 */
public interface TriggerEvaluator {
    void evaluate(MetricEntry entry);
}

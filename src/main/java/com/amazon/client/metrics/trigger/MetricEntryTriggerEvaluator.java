package com.amazon.client.metrics.trigger;

import com.amazon.client.metrics.MetricEntry;
import com.amazon.client.metrics.PeriodicMetricReporter;
import com.amazon.dp.logger.DPLogger;

import java.util.function.Predicate;

/**
 * Matches each entry against the current rule and runs the action on a match, counting it on the
 * periodic reporter. A rule that does not decode is logged and matches nothing.
 */
public class MetricEntryTriggerEvaluator implements TriggerEvaluator {
    private static final DPLogger log = new DPLogger("MetricEntryTriggerEvaluator");

    private static final String TRIGGER_ACTION_COUNT = "TriggerActionCount";

    private final TriggerExpressionCodec mTriggerExpressionCodec;
    private final TriggerRuleDataSource mTriggerRuleDataSource;
    private final TriggerRuleId mTriggerRuleId;
    private final TriggerAction mTriggerAction;
    private final PeriodicMetricReporter mPeriodicMetricReporter;

    /**
     * The last rule text and its matcher (null when it did not decode), so a rule is decoded once.
     */
    private String mRuleText;
    private Predicate<MetricEntry> mMatcher;

    public MetricEntryTriggerEvaluator(TriggerExpressionCodec triggerExpressionCodec,
                                       TriggerRuleDataSource triggerRuleDataSource, TriggerRuleId triggerRuleId,
                                       TriggerAction triggerAction, PeriodicMetricReporter periodicMetricReporter) {
        mTriggerExpressionCodec = triggerExpressionCodec;
        mTriggerRuleDataSource = triggerRuleDataSource;
        mTriggerRuleId = triggerRuleId;
        mTriggerAction = triggerAction;
        mPeriodicMetricReporter = periodicMetricReporter;
    }

    @Override
    public synchronized void evaluate(MetricEntry entry) {
        String ruleText = mTriggerRuleDataSource.getTriggerRule();
        if (ruleText == null || ruleText.isEmpty()) {
            return;
        }
        if (!ruleText.equals(mRuleText)) {
            mRuleText = ruleText;
            try {
                mMatcher = mTriggerExpressionCodec.decode(ruleText);
            } catch (IllegalArgumentException e) {
                log.warn("evaluate", "Trigger rule does not decode; it matches nothing.", ruleText, e);
                mMatcher = null;
            }
        }
        if (mMatcher != null && mMatcher.test(entry)) {
            mTriggerAction.execute(mTriggerRuleId.getTriggerRuleId(), entry);
            mPeriodicMetricReporter.getMetricEvent().incrementCounter(TRIGGER_ACTION_COUNT, 1);
        }
    }
}

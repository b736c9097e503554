package com.amazon.client.metrics.trigger;

import com.amazon.client.metrics.DataPoint;
import com.amazon.client.metrics.MetricEntry;

import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Decodes a rule text "program:source:dataPoint", each part a regular expression, into a matcher
 * of entries whose program and source match and that hold a data point whose name matches;
 * a null program, source or name is read as empty text.
 */
public class TriggerExpressionCodec {

    /**
     * @throws IllegalArgumentException when the text is not three parts of valid expressions
     */
    public Predicate<MetricEntry> decode(String ruleText) throws IllegalArgumentException {
        String[] parts = ruleText.split(":", -1);
        if (parts.length != 3) {
            throw new IllegalArgumentException("A trigger rule needs program:source:dataPoint, got " + ruleText);
        }
        final Pattern program = Pattern.compile(parts[0]);
        final Pattern source = Pattern.compile(parts[1]);
        final Pattern dataPointName = Pattern.compile(parts[2]);
        return new Predicate<MetricEntry>() {
            @Override
            public boolean test(MetricEntry entry) {
                if (!program.matcher(Objects.toString(entry.getProgram(), "")).matches()
                        || !source.matcher(Objects.toString(entry.getSource(), "")).matches()) {
                    return false;
                }
                for (DataPoint dataPoint : entry.getDataPoints()) {
                    if (dataPointName.matcher(Objects.toString(dataPoint.getName(), "")).matches()) {
                        return true;
                    }
                }
                return false;
            }
        };
    }
}

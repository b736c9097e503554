package com.amazon.client.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named counters, safe to increment from any thread.
 */
public class MetricEvent {
    private final Map<String, Double> mCounters = new LinkedHashMap<String, Double>();

    public synchronized void incrementCounter(String name, double value) {
        Double current = mCounters.get(name);
        mCounters.put(name, current == null ? value : current + value);
    }

    /**
     * @return a copy of the counters, in the order they were first incremented.
     */
    public synchronized Map<String, Double> getCounters() {
        return new LinkedHashMap<String, Double>(mCounters);
    }
}

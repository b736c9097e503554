package com.amazon.client.metrics;

/**
 * Priority of a metric entry; each priority has its own batch pipeline. The int form, as sent
 * through {@link IMetricsService#record}, is the ordinal.
 */
public enum Priority {
    NORMAL,
    HIGH,
    RESERVED_FOR_LOCATION_SERVICE,
    RESERVED_FOR_NON_ANONYMOUS_METRICS;

    /**
     * @return the priority with that ordinal, or null when there is none.
     */
    public static Priority fromInt(int priorityInt) {
        Priority[] priorities = values();
        return (priorityInt >= 0 && priorityInt < priorities.length) ? priorities[priorityInt] : null;
    }
}

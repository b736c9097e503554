package com.amazon.client.metrics;

/**
 * Permission names; COLLECT_METRICS is one of the two names the metrics binder accepts from
 * callers.
 */
public final class Manifest {
    public final static class permission {
        /**
         * Permission required to write metrics through the metrics service.
         */
        public static final String COLLECT_METRICS = "amazon.permission.COLLECT_METRICS";
        /**
         * Permission required to trigger a metric upload.
         */
        public static final String UPLOAD_METRICS = "amazon.permission.UPLOAD_METRICS";
    }
}

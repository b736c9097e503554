/*
 * Front door of the pipeline the factory builds. record runs the optional trigger evaluator on an
 * entry, then passes the entry to its priority's batch creator, and shutdown tears the pipeline
 * down in data-flow order. The service only holds the creators, queues, transmitters and transport
 * it is given.
 */
package com.amazon.client.metrics;

import com.amazon.client.metrics.batch.BatchCreator;
import com.amazon.client.metrics.batch.queue.ByteArrayQueue;
import com.amazon.client.metrics.batch.transmitter.BatchTransmitter;
import com.amazon.client.metrics.transport.MetricsTransport;
import com.amazon.client.metrics.trigger.TriggerEvaluator;
import com.amazon.dp.logger.DPLogger;

import java.util.List;
import java.util.Map;

/**
 * Records metric entries: evaluates the trigger rules on each, then hands it to its priority's
 * batch pipeline.
 */
public class MetricsService {
    private static final DPLogger log = new DPLogger("MetricsService");

    private final TriggerEvaluator mTriggerEvaluator;
    private final Map<Priority, BatchCreator> mBatchCreators;
    private final List<ByteArrayQueue> mBatchQueues;
    private final List<BatchTransmitter> mBatchTransmitters;
    private final MetricsTransport mMetricsTransport;

    /**
     * @param triggerEvaluator evaluates each entry, or null for none
     */
    public MetricsService(TriggerEvaluator triggerEvaluator, Map<Priority, BatchCreator> batchCreators,
                          List<ByteArrayQueue> batchQueues, List<BatchTransmitter> batchTransmitters,
                          MetricsTransport metricsTransport) {
        mTriggerEvaluator = triggerEvaluator;
        mBatchCreators = batchCreators;
        mBatchQueues = batchQueues;
        mBatchTransmitters = batchTransmitters;
        mMetricsTransport = metricsTransport;
    }

    public void record(Priority priority, MetricEntry entry) {
        if (mTriggerEvaluator != null) {
            // Evaluation comes before the pipeline lookup, so an entry for a priority without a
            // pipeline is still evaluated before it is dropped.
            mTriggerEvaluator.evaluate(entry);
        }
        BatchCreator batchCreator = mBatchCreators.get(priority);
        if (batchCreator == null) {
            log.warn("record", "No batch pipeline for the priority; dropping the entry.", "priority", priority,
                    "program", entry.getProgram());
            return;
        }
        batchCreator.add(entry);
    }

    /**
     * Closes the open batches into their queues, then stops the queues, transmitters and transport.
     */
    public void shutdown() {
        // Creators go first because their shutdown closes open batches into the queues. The queues
        // and transmitters stop after that, and the transport, which the factory handed to the
        // transmitters, stops last.
        for (BatchCreator batchCreator : mBatchCreators.values()) {
            batchCreator.shutdown();
        }
        for (ByteArrayQueue batchQueue : mBatchQueues) {
            batchQueue.shutdown();
        }
        for (BatchTransmitter batchTransmitter : mBatchTransmitters) {
            batchTransmitter.shutdown();
        }
        mMetricsTransport.shutdown();
    }
}

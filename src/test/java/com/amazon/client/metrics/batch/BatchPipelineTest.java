/*
 * Builds the HIGH pipeline by hand, with a BatchCreator writing into a ByteArrayQueue and both
 * running on the main looper. It checks that each HIGH remote setting changes the part it names. A
 * fixed default configuration supplies the starting values, and settings written during a test
 * override them at once. The queue is read back oldest first and shown as bracketed sources, so
 * "[ab][c]" means two batches.
 */
package com.amazon.client.metrics.batch;

import static com.amazon.client.metrics.MetricsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.client.metrics.DataPoint;
import com.amazon.client.metrics.DataPointType;
import com.amazon.client.metrics.MetricEntry;
import com.amazon.client.metrics.Priority;
import com.amazon.client.metrics.batch.queue.ByteArrayQueue;
import com.amazon.client.metrics.configuration.BatchPipelineConfiguration;
import com.amazon.client.metrics.configuration.BatchTransmitterType;
import com.amazon.client.metrics.configuration.DefaultBatchPipelineConfiguration;
import com.amazon.client.metrics.configuration.RemoteSettingsBasedPipelineConfiguration;
import com.amazon.dcp.settings.SettingsCache;
import com.amazon.device.utils.AmazonDeviceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

/**
 * Each remote pipeline value is used by the part it names.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchPipelineTest {
    private BatchPipelineConfiguration mConfiguration;
    private ByteArrayQueue mQueue;
    private BatchCreator mCreator;

    @Before
    public void setUp() {
        // SettingsCache is given the application context before the remote-settings configuration
        // is built on top of it.
        SettingsCache.setContext(app());
        mConfiguration = new RemoteSettingsBasedPipelineConfiguration(Priority.HIGH,
                new DefaultBatchPipelineConfiguration(60000, 60000, 100000, 100, 100000, 100, 3600000, 60000, 60000,
                        BatchTransmitterType.PERIODIC));
    }

    private void start(File directory) {
        mQueue = new ByteArrayQueue("HIGH", mConfiguration, directory, Looper.getMainLooper());
        mCreator = new BatchCreator(mConfiguration, new AmazonDeviceUtil(app()), mQueue, Looper.getMainLooper());
    }

    private void add(String source) {
        mCreator.add(new MetricEntry(1L, "P", source, Arrays.asList(new DataPoint("d", "1", 1, DataPointType.CT))));
    }

    private String sourcesOf(byte[] batch) throws Exception {
        StringBuilder sources = new StringBuilder();
        for (org.json.JSONObject entry : entriesOf(new String(batch, StandardCharsets.UTF_8))) {
            sources.append(entry.getString("source"));
        }
        return sources.toString();
    }

    private String drain() throws Exception {
        StringBuilder batches = new StringBuilder();
        // peek returns the oldest batch, or null when the queue is empty, and remove takes that
        // batch out, so the loop walks the queue oldest first.
        for (byte[] batch; (batch = mQueue.peek()) != null; mQueue.remove(batch)) {
            batches.append('[').append(sourcesOf(batch)).append(']');
        }
        return batches.toString();
    }

    @Test
    public void batchClosesOnEntryCountSizeAndOpenTime() throws Exception {
        setRemoteSetting("HIGH.MaxNumEntriesPerBatch", "2");
        setRemoteSetting("HIGH.MaxBatchOpenTimeMillis", "5000");
        setRemoteSetting("HIGH.CheckBatchOpenTimeMillis", "1000");
        start(null);
        add("a");
        add("b");
        // Two entries fill the first batch; c opens a second batch that stays open.
        add("c");
        assertEquals("[ab]", drain());
        // c's batch may stay open 5000 ms. Checks every 1000 ms close it within the 6000 ms idled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertEquals("[c]", drain());

        // 150 bytes leaves room for only one of these entries, so e starts a new batch; shutdown
        // then closes the batch still open.
        setRemoteSetting("HIGH.MaxSizePerBatchBytes", "150");
        add("d");
        add("e");
        mCreator.shutdown();
        assertEquals("[d][e]", drain());
    }

    @Test
    public void queueKeepsItsLimitsAndPurgesExpiredBatches() throws Exception {
        setRemoteSetting("HIGH.MaxNumEntriesPerBatch", "1");
        setRemoteSetting("HIGH.MaxBatchQueueEntries", "2");
        setRemoteSetting("HIGH.PurgePeriodMillis", "1000");
        start(null);
        add("a");
        add("b");
        add("c");
        // The queue holds at most two batches, so the oldest, a, was dropped when c arrived.
        assertEquals("[b][c]", drain());

        setRemoteSetting("HIGH.MaxBatchQueueCapacityBytes", "1");
        add("d");
        // No batch fits in one byte, so d is refused and the already drained queue stays empty.
        assertNull(mQueue.peek());

        setRemoteSetting("HIGH.MaxBatchQueueCapacityBytes", "100000");
        // Expiry is measured in wall-clock time, which Robolectric does not advance.
        setRemoteSetting("HIGH.ExpiryTimeMillis", "500");
        add("e");
        Thread.sleep(600);
        add("f");
        // e is older than 500 ms when the purge runs, at most 1000 ms later, so it is purged; f is
        // not old enough.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("[f]", drain());
    }

    @Test
    public void fileQueueSurvivesARestartInOrder() throws Exception {
        setRemoteSetting("HIGH.MaxNumEntriesPerBatch", "1");
        File directory = app().getDir("queue", 0);
        start(directory);
        add("a");
        add("b");
        // Removes a, the oldest batch, before the restart.
        mQueue.remove(mQueue.peek());
        add("c");
        // A second pipeline over the same directory reads back b and c in the order they were
        // written.
        start(directory);
        assertEquals("[b][c]", drain());
        // Draining deletes each batch's file, which leaves the directory empty.
        assertEquals(0, directory.list().length);
    }
}

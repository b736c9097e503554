/*
 * Drives the metrics service end to end through its binder under Robolectric. Calls from a caller
 * holding the collect permission are handed to the adapter's own thread, drained into per-priority
 * queues, uploaded on request to the local endpoint and then read back as JSON. Other tests cover
 * the permission check, the block-list settings, the record switch, the user opt-out, an open
 * batch kept across a restart and the periodic counter report. Each test starts its own service,
 * which tearDown destroys before it stops the endpoint.
 */
package com.amazon.client.metrics;

import static com.amazon.client.metrics.MetricsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.os.RemoteException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidMetricsServiceAdapterTest {
    private Endpoint mEndpoint;
    private ServiceController<HostedAdapter> mController;

    @Before
    public void setUp() throws Exception {
        mEndpoint = new Endpoint();
        // One entry per batch makes every record close its batch at once, so the entry is queued
        // and can be uploaded without waiting for a batch timer.
        setRemoteSetting("NORMAL.MaxNumEntriesPerBatch", "1");
        setRemoteSetting("HIGH.MaxNumEntriesPerBatch", "1");
    }

    @After
    public void tearDown() {
        if (mController != null) {
            mController.destroy();
        }
        mEndpoint.stop();
    }

    @Test
    public void recordsThroughTheBinderAndUploadsEachPriority() throws Exception {
        // Without this permission the binder refuses calls with a SecurityException, as the second
        // test shows.
        shadowOf(app()).grantPermissions(Manifest.permission.COLLECT_METRICS);
        // The device type is read from this secure setting and ends up in each batch's deviceType
        // field.
        android.provider.Settings.Secure.putString(app().getContentResolver(), "DeviceType", "TYPE1");
        mController = startService();
        IMetricsService service = bind(mController);

        service.record(0, "ProgramA", "SourceA", 1000L, Arrays.asList(point("count", "3")));
        service.record(1, "ProgramB", "SourceB", 2000L, Arrays.asList(point("latency", "12"), point("x", "y")));
        // Recording runs on the adapter's handler thread. Its looper must be idled before the
        // upload request, or the queues would still be empty.
        drainRecording(mController.get());
        requestUpload();

        // Priority 0 lands in the NORMAL queue and priority 1 in HIGH, so each queue reports one
        // batch and the endpoint receives two bodies.
        assertEquals(1, awaitUploadResult("NORMAL").getIntExtra("NUM_BATCHES_SENT", -1));
        assertEquals(1, awaitUploadResult("HIGH").getIntExtra("NUM_BATCHES_SENT", -1));
        assertEquals(2, mEndpoint.bodies.size());
        for (String body : mEndpoint.bodies) {
            assertEquals("TYPE1", new JSONObject(body).getString("deviceType"));
            assertTrue(new JSONObject(body).getBoolean("isSerialNumberAnonymous"));
            List<JSONObject> entries = entriesOf(body);
            assertEquals(1, entries.size());
            JSONObject entry = entries.get(0);
            // The two queues upload independently, so the bodies are told apart by program rather
            // than by the order they arrive in.
            if (entry.getString("program").equals("ProgramA")) {
                assertEquals("SourceA", entry.getString("source"));
                assertEquals(1000L, entry.getLong("timestamp"));
                assertEquals("count", entry.getJSONArray("dataPoints").getJSONObject(0).getString("name"));
            } else {
                assertEquals("SourceB", entry.getString("source"));
                assertEquals(2000L, entry.getLong("timestamp"));
                assertEquals(2, entry.getJSONArray("dataPoints").length());
            }
        }
        // START_STICKY asks the system to recreate the service if its process is killed.
        assertEquals(Service.START_STICKY, mController.get().onStartCommand(null, 0, 1));
    }

    @Test
    public void callerWithoutPermissionIsRefused() throws Exception {
        mController = startService();
        IMetricsService service = bind(mController);
        try {
            service.record(0, "P", "S", 1L, Arrays.asList(point("a", "1")));
            fail();
        } catch (RemoteException e) {
            assertTrue(e.getCause() instanceof SecurityException);
        }
        try {
            service.getClickStreamSessionID();
            fail();
        } catch (RemoteException e) {
            assertTrue(e.getCause() instanceof SecurityException);
        }
        // Refused calls are stopped before anything is counted, so no RecordCount counter exists.
        assertNull(mController.get().factory.getPeriodicMetricReporter().getMetricEvent().getCounters().get("RecordCount"));
    }

    @Test
    public void blockListAndRecordingSwitchDropEntries() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.COLLECT_METRICS);
        // BlockMetrics plus a program name blocks the whole program; adding a source blocks only
        // that program and source pair, so Partly/Shown still passes.
        setRemoteSetting("BlockMetrics.Blocked", "true");
        setRemoteSetting("BlockMetrics.Partly.Hidden", "true");
        mController = startService();
        IMetricsService service = bind(mController);
        MetricEvent counters = mController.get().factory.getPeriodicMetricReporter().getMetricEvent();

        service.record(1, "Blocked", "Any", 1L, Arrays.asList(point("a", "1")));
        service.record(1, "Partly", "Hidden", 1L, Arrays.asList(point("a", "1")));
        service.record(1, "Partly", "Shown", 1L, Arrays.asList(point("a", "1")));
        // Two records were dropped by the block list; only the third is counted, under
        // RecordCount_1, the counter for priority 1.
        assertEquals(2.0, counters.getCounters().get("BlackListCount"), 0);
        assertEquals(1.0, counters.getCounters().get("RecordCount_1"), 0);
        assertTrue(service.getRecordMetricsSetting());

        setRemoteSetting("ShouldRecordMetrics", "false");
        // Idling the main looper delivers the changed setting to the service before the setting is
        // read back.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(service.getRecordMetricsSetting());
        service.record(1, "Partly", "Shown", 1L, Arrays.asList(point("a", "1")));
        // With recording switched off, the call still raises the plain RecordCount counter but the
        // entry is not queued. The later upload therefore carries only the earlier Shown entry.
        assertEquals(1.0, counters.getCounters().get("RecordCount"), 0);

        drainRecording(mController.get());
        requestUpload();
        assertEquals(1, awaitUploadResult("HIGH").getIntExtra("NUM_BATCHES_SENT", -1));
        assertEquals("Shown", entriesOf(mEndpoint.bodies.get(0)).get(0).getString("source"));
    }

    @Test
    public void userSettingTurnsRecordingOffAndSessionIdIsTheFactorys() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.COLLECT_METRICS);
        // The user-level opt-out turns recording off even though the permission is granted.
        android.provider.Settings.Secure.putInt(app().getContentResolver(), "USAGE_METRICS_UPLOAD_ENABLED", 0);
        mController = startService();
        IMetricsService service = bind(mController);
        assertFalse(service.getRecordMetricsSetting());
        assertEquals(mController.get().factory.getSessionID(), service.getClickStreamSessionID());
    }

    @Test
    public void openBatchesSurviveARestart() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.COLLECT_METRICS);
        // A hundred entries per batch keeps the single record in an open batch. It can only reach
        // the second service if destroying the first carries the open batch over.
        setRemoteSetting("NORMAL.MaxNumEntriesPerBatch", "100");
        mController = startService();
        bind(mController).record(0, "Kept", "Open", 5L, Arrays.asList(point("a", "1")));
        drainRecording(mController.get());
        mController.destroy();

        // A fresh instance builds its queues again and must find the kept batch.
        mController = startService();
        requestUpload();
        assertEquals(1, awaitUploadResult("NORMAL").getIntExtra("NUM_BATCHES_SENT", -1));
        assertEquals("Kept", entriesOf(mEndpoint.bodies.get(0)).get(0).getString("program"));
    }

    @Test
    public void reporterRecordsItsCountersEveryPeriod() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.COLLECT_METRICS);
        mController = startService();
        PeriodicMetricReporter reporter = mController.get().factory.getPeriodicMetricReporter();
        bind(mController).record(1, "P", "S", 1L, Arrays.asList(point("a", "1")));

        // Advancing the main looper by fifteen minutes fires the reporter's period, which records
        // its counters as an entry of the MetricsService program.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(15));
        JSONObject entry = null;
        // The reporter's entry may reach the NORMAL queue after an upload has already run, so
        // uploads are repeated, up to fifty times, until one body carries it.
        for (int i = 0; i < 50 && entry == null; i++) {
            requestUpload();
            awaitUploadResult("NORMAL");
            for (String body : mEndpoint.bodies) {
                if (entriesOf(body).get(0).getString("program").equals("MetricsService")) {
                    entry = entriesOf(body).get(0);
                }
            }
        }
        assertTrue(entry.getJSONArray("dataPoints").toString().contains("RecordCount_1"));
        // Reporting clears the counters, so the earlier RecordCount is gone.
        assertNull(reporter.getMetricEvent().getCounters().get("RecordCount"));
    }
}

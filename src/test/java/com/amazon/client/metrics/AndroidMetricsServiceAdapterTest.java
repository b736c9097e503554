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
        shadowOf(app()).grantPermissions(Manifest.permission.COLLECT_METRICS);
        mController = startService();
        IMetricsService service = bind(mController);

        service.record(0, "ProgramA", "SourceA", 1000L, Arrays.asList(point("count", "3")));
        service.record(1, "ProgramB", "SourceB", 2000L, Arrays.asList(point("latency", "12"), point("x", "y")));
        drainRecording(mController.get());
        requestUpload();

        assertEquals(1, awaitUploadResult("NORMAL").getIntExtra("NUM_BATCHES_SENT", -1));
        assertEquals(1, awaitUploadResult("HIGH").getIntExtra("NUM_BATCHES_SENT", -1));
        assertEquals(2, mEndpoint.bodies.size());
        for (String body : mEndpoint.bodies) {
            List<JSONObject> entries = entriesOf(body);
            assertEquals(1, entries.size());
            JSONObject entry = entries.get(0);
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
        assertNull(mController.get().factory.getPeriodicMetricReporter().getMetricEvent().getCounters().get("RecordCount"));
    }
}

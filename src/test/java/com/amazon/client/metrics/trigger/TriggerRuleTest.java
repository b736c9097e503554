/*
 * Tests that a remote rule of three colon-separated regex parts, matched against program, source
 * and data point name, makes the service broadcast an upload-logs intent carrying the rule id and
 * count it in TriggerActionCount. setUp grants the permission, sets the rule id, then starts and
 * binds the service. Each case records one entry, waits through drainRecording and collects only
 * upload-logs broadcasts, so rules changed mid-test apply to the next entry.
 */
package com.amazon.client.metrics.trigger;

import static com.amazon.client.metrics.MetricsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.amazon.client.metrics.IMetricsService;
import com.amazon.client.metrics.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TriggerRuleTest {
    private ServiceController<HostedAdapter> mController;
    private IMetricsService mService;

    @Before
    public void setUp() {
        shadowOf(app()).grantPermissions(Manifest.permission.COLLECT_METRICS);
        // The id is sent back in the TRIGGER_RULE_ID extra of each upload-logs broadcast.
        setRemoteSetting("MetricsTriggerRuleId", "rule-7");
        mController = startService();
        mService = bind(mController);
    }

    @After
    public void tearDown() {
        mController.destroy();
    }

    /**
     * Earlier broadcasts are cleared first and the recording queue drained before reading, so the
     * list holds only intents caused by this one entry.
     */
    private List<Intent> uploadLogsIntentsAfterRecording(String program, String source, String dataPoint)
            throws Exception {
        shadowOf(app()).clearBroadcastIntents();
        mService.record(0, program, source, 1L, Arrays.asList(point(dataPoint, "1")));
        drainRecording(mController.get());
        List<Intent> intents = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (UploadLogsTriggerAction.ACTION_UPLOAD_LOGS.equals(intent.getAction())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    @Test
    public void matchingEntryUploadsLogsAndCountsIt() throws Exception {
        // Takes effect even though set after the service started.
        setRemoteSetting("MetricsTriggerRule", "Camera:.*:crash.*");
        List<Intent> intents = uploadLogsIntentsAfterRecording("Camera", "Main", "crashCount");
        assertEquals(1, intents.size());
        assertEquals("rule-7", intents.get(0).getStringExtra("TRIGGER_RULE_ID"));
        // Exactly 1.0 after one matching entry; the delta of 0 demands an exact value.
        assertEquals(1.0, mController.get().factory.getPeriodicMetricReporter().getMetricEvent().getCounters()
                .get("TriggerActionCount"), 0);

        // launchCount fails the third part, Gallery the first.
        assertTrue(uploadLogsIntentsAfterRecording("Camera", "Main", "launchCount").isEmpty());
        assertTrue(uploadLogsIntentsAfterRecording("Gallery", "Main", "crashCount").isEmpty());

        // A null source reads as empty text; the recording thread lives on for the next entry.
        assertEquals(1, uploadLogsIntentsAfterRecording("Camera", null, "crashCount").size());
        assertEquals(1, uploadLogsIntentsAfterRecording("Camera", "Main", "crashCount").size());
    }

    @Test
    public void ruleThatDoesNotDecodeMatchesNothing() throws Exception {
        // Only two parts, so the rule fails to decode and even an entry whose source and point are
        // both "crash" is not matched.
        setRemoteSetting("MetricsTriggerRule", "Camera:crash");
        assertTrue(uploadLogsIntentsAfterRecording("Camera", "crash", "crash").isEmpty());
        // Three parts, but "[" is not a valid regex, so the rule matches nothing, not even a
        // source that is literally "[".
        setRemoteSetting("MetricsTriggerRule", "Camera:[:crash");
        assertTrue(uploadLogsIntentsAfterRecording("Camera", "[", "crash").isEmpty());
    }
}

/*
 * Runs the debug activity against a live service. One HIGH entry is recorded, the activity's
 * button asks every queue to upload, and the statistics and status views are checked against the
 * per-queue results the activity receives. A hand-sent result broadcast then shows how a failure
 * code is rendered as text.
 */
package com.amazon.client.metrics;

import static com.amazon.client.metrics.MetricsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MetricsDebugActivityTest {

    @Test
    public void uploadButtonUploadsEveryQueueAndShowsTheResults() throws Exception {
        Endpoint endpoint = new Endpoint();
        // With one entry per batch, the single HIGH record is already a closed batch when the
        // button is pressed.
        setRemoteSetting("HIGH.MaxNumEntriesPerBatch", "1");
        shadowOf(app()).grantPermissions(Manifest.permission.COLLECT_METRICS);
        ServiceController<HostedAdapter> controller = startService();
        bind(controller).record(1, "P", "S", 1L, Arrays.asList(point("a", "1")));
        drainRecording(controller.get());

        MetricsDebugActivity activity = Robolectric.buildActivity(MetricsDebugActivity.class).setup().get();
        TextView statistics = activity.findViewById(R.id.textView1);
        TextView status = activity.findViewById(R.id.textView2);
        Button button = activity.findViewById(R.id.button1);
        assertEquals("Send metrics", button.getText().toString());
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("Settings", menu.findItem(R.id.menu_settings).getTitle().toString());

        // The status reads as pending right after the click, before the main looper has delivered
        // any result.
        button.performClick();
        assertEquals("Upload pending…", status.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        // Each queue's result is awaited and delivered, so both queue blocks are in the status
        // text before it is checked.
        for (Priority priority : Priority.values()) {
            awaitUploadResult(priority.name());
        }
        // Only HIGH held a batch, so the total is one and NORMAL reports zero.
        assertEquals("Batches sent: 1", statistics.getText().toString());
        assertTrue(status.getText().toString().contains("HIGH Queue\nUpload succeeded, batches sent: 1"));
        assertTrue(status.getText().toString().contains("NORMAL Queue\nUpload succeeded, batches sent: 0"));
        assertEquals(1, endpoint.bodies.size());

        // Result code 7 is shown as no usable connection, and the activity appends the new queue
        // block at the end of its status text.
        app().sendBroadcast(new Intent("com.amazon.intent.action.METRICS_UPLOAD_RESULT")
                .putExtra("RESULT_CODE", 7).putExtra("QUEUE_NAME", "HIGH"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(status.getText().toString().endsWith("HIGH Queue\nNo usable connection, batches sent: 0"));
        controller.destroy();
        endpoint.stop();
    }
}

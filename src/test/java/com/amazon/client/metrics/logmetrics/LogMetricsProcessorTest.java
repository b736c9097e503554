/*
 * Tests that a service started under Robolectric turns the metric lines written to the file named
 * by LOGCAT_FILE into valid and invalid entry counters, batches the valid entries by priority for
 * upload to a local Endpoint, and resumes after the saved read timestamp when it restarts. Each
 * test writes the file and starts the service through start(). It then polls with await() until
 * counters or preferences show the lines were read, and only then requests an upload and inspects
 * the bodies the endpoint received.
 */
package com.amazon.client.metrics.logmetrics;

import static com.amazon.client.metrics.MetricsTestSupport.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LogMetricsProcessorTest {
    /**
     * new File throws NullPointerException on a null path, so the class cannot load unless
     * LOGCAT_FILE is set; all tests share this one path.
     */
    private static final File LOGCAT = new File(System.getenv("LOGCAT_FILE"));
    /**
     * One hour (3,600,000 ms) before construction; line times are small offsets from it, so
     * assertions can compare exact millisecond timestamps.
     */
    private final long mBase = System.currentTimeMillis() - 3600000L;
    private Endpoint mEndpoint;
    private ServiceController<HostedAdapter> mController;

    @Before
    public void setUp() throws Exception {
        mEndpoint = new Endpoint();
        // With HIGH holding 2 entries per batch and NORMAL 1, the first test's two HI entries and
        // one NORMAL entry each fit in exactly one batch.
        setRemoteSetting("HIGH.MaxNumEntriesPerBatch", "2");
        setRemoteSetting("NORMAL.MaxNumEntriesPerBatch", "1");
    }

    @After
    public void tearDown() {
        // Null when a test fails before start() reaches startService.
        if (mController != null) {
            mController.destroy();
        }
        mEndpoint.stop();
        LOGCAT.delete();
    }

    /**
     * Formats in the default time zone, to the millisecond, so the parsed entry timestamp can
     * equal the long passed in; the text reads program:source:points:priority, with points as
     * name=value;type;samples joined by commas.
     */
    private static String line(long time, String text) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time)) + " I/Metrics(  123): " + text;
    }

    /**
     * FileWriter overwrites rather than appends, and the file is complete before the service
     * starts.
     */
    private void start(String... lines) throws Exception {
        try (FileWriter writer = new FileWriter(LOGCAT)) {
            writer.write(String.join("\n", lines) + "\n");
        }
        mController = startService();
    }

    /**
     * Polls up to 250 times at 20 ms, about 5 s, then checks once more so a timeout fails as an
     * assertion.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /**
     * Null until the counter is first recorded, which is why callers compare with
     * Double.valueOf(...).equals rather than unboxing.
     */
    private Double counter(String name) {
        return mController.get().factory.getPeriodicMetricReporter().getMetricEvent().getCounters().get(name);
    }

    @Test
    public void recordsValidLinesWithTheirPriorityAndCountsInvalidOnes() throws Exception {
        // Valid are S1, S2 and ProgramN (empty priority, uploaded as NORMAL); invalid are the
        // plain text line and the unknown type XX, giving 3 valid and 2 invalid.
        start(line(mBase, "ProgramH:S1:count=3;CT;1:HI"),
                "not a metric line",
                line(mBase + 1, "ProgramH:S2:lat=12;TI;2,x=y;DV;1:HI"),
                line(mBase + 2, "ProgramX:S3:count=1;XX;1:HI"),
                line(mBase + 3, "ProgramN:S4:count=1;CT;1:"));
        await(() -> Double.valueOf(3).equals(counter("logMetricsValidEntriesRead"))
                && Double.valueOf(2).equals(counter("logMetricsInvalidEntriesRead")));

        requestUpload();
        assertEquals(1, awaitUploadResult("HIGH").getIntExtra("NUM_BATCHES_SENT", -1));
        assertEquals(1, awaitUploadResult("NORMAL").getIntExtra("NUM_BATCHES_SENT", -1));
        assertEquals(2, mEndpoint.bodies.size());
        for (String body : mEndpoint.bodies) {
            List<JSONObject> entries = entriesOf(body);
            JSONObject first = entries.get(0);
            // Body order is not fixed, so the HIGH batch is told apart by its two entries.
            if (entries.size() == 2) {
                assertEquals("ProgramH", first.getString("program"));
                // The timestamp comes from the line's prefix, not from when it was read.
                assertEquals(mBase, first.getLong("timestamp"));
                JSONArray points = entries.get(1).getJSONArray("dataPoints");
                // The S2 line has two points; a third with value logcatMetrics is added by the
                // processor.
                assertEquals(3, points.length());
                assertEquals("TI", points.getJSONObject(0).getString("type"));
                assertEquals(2, points.getJSONObject(0).getInt("samples"));
                assertEquals("logcatMetrics", points.getJSONObject(2).getString("value"));
            } else {
                assertEquals("ProgramN", first.getString("program"));
            }
        }
    }

    @Test
    public void skipsEntriesOlderThanTheSavedTimestampAfterRestart() throws Exception {
        SharedPreferences prefs = app().getSharedPreferences("com.amazon.client.metrics", 0);
        String key = "logMetricsLastReadTimestamp";
        start(line(mBase, "ProgramA:S:count=1;CT;1:NR"));
        // The first line's time is saved before the restart.
        await(() -> prefs.getLong(key, 0) == mBase);
        mController.destroy();

        // ProgramB is older than the saved mBase and must be skipped; ProgramC is newer and moves
        // the saved value to mBase + 1000.
        start(line(mBase - 1000, "ProgramB:S:count=1;CT;1:NR"), line(mBase + 1000, "ProgramC:S:count=1;CT;1:NR"));
        await(() -> prefs.getLong(key, 0) == mBase + 1000);
        requestUpload();
        awaitUploadResult("NORMAL");
        String bodies = String.join("", mEndpoint.bodies);
        assertTrue(bodies.contains("ProgramC"));
        assertFalse(bodies.contains("ProgramB"));
    }
}

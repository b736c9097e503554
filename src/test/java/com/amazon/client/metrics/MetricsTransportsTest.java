/*
 * Exercises the upload side of the service. Batches recorded through the binder travel as TCOMM
 * frames, over HTTP with each signer setting, or to the log, and each attempt's outcome comes back
 * as a result broadcast whose code the tests check. HttpMetricsTransport is also driven directly
 * against the endpoint, a closed port and a server that hangs up, to pin the code each outcome
 * maps to. Other tests cover the network-type setting, NOS registration and callback, and the
 * periodic HIGH transmitter. setUp grants the permission and makes every record close its batch.
 */
package com.amazon.client.metrics;

import static com.amazon.client.metrics.MetricsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.amazon.client.metrics.transport.HttpMetricsTransport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Jobs 6-10 and 14: the transports, the transmitters that drive them and the network settings. */
@RunWith(RobolectricTestRunner.class)
public class MetricsTransportsTest {
    /**
     * An empty batch body for the direct transport calls; only the server's reaction decides the
     * result code.
     */
    private static final byte[] BATCH = "{\"entries\":[]}".getBytes(StandardCharsets.UTF_8);

    private Endpoint mEndpoint;
    private ServiceController<HostedAdapter> mController;
    private ServerSocket mSocket;

    @Before
    public void setUp() throws Exception {
        mEndpoint = new Endpoint();
        setRemoteSetting("NORMAL.MaxNumEntriesPerBatch", "1");
        setRemoteSetting("HIGH.MaxNumEntriesPerBatch", "1");
        shadowOf(app()).grantPermissions(Manifest.permission.COLLECT_METRICS);
    }

    @After
    public void tearDown() throws Exception {
        if (mController != null) {
            mController.destroy();
        }
        mEndpoint.stop();
        if (mSocket != null) {
            mSocket.close();
        }
    }

    /** Starts the service and records, through the binder, one entry that closes a batch. */
    private void startAndRecord(int priority, String program) throws Exception {
        mController = startService();
        bind(mController).record(priority, program, "Src", 5L, Arrays.asList(point("n", "1")));
        drainRecording(mController.get());
    }

    private static String programOf(String batch) throws Exception {
        return entriesOf(batch).get(0).getString("program");
    }

    private static int code(Intent result) {
        return result.getIntExtra("RESULT_CODE", -1);
    }

    private static boolean wasBroadcast(String action) {
        for (Intent intent : new ArrayList<Intent>(shadowOf(app()).getBroadcastIntents())) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private void openLoopbackSocket() throws IOException {
        // A loopback-only socket on a free port with a backlog of 5. A client's connection can
        // wait in the backlog before the test accepts it.
        mSocket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Bounds accept, so a connection that never comes fails the test after ten seconds instead
        // of hanging it.
        mSocket.setSoTimeout(10000);
    }

    private static int transmitTo(int port) {
        return new HttpMetricsTransport("http://localhost:" + port + "/metrics", null).transmit(BATCH, new MetricEvent());
    }

    // Job 6
    @Test
    public void tcommWritesTheBatchAsAFrameOnChannel106() throws Exception {
        openLoopbackSocket();
        // These two settings switch the service from HTTP to TCOMM and aim it at the test's
        // socket.
        setRemoteSetting("MetricsUploadTransportType", "TCOMM");
        setRemoteSetting("MetricsTCommEndpoint", "localhost:" + mSocket.getLocalPort());
        startAndRecord(0, "Framed");
        requestUpload();

        // Code 1 means the frame was written. It is checked before accept because the transport's
        // connection already waits in the backlog.
        assertEquals(1, code(awaitUploadResult("NORMAL")));
        Socket dropped = mSocket.accept();
        assertEquals("Framed", programOf(readFrame(dropped)));
        assertTrue(mEndpoint.bodies.isEmpty());

        // The endpoint drops the connection: the next upload fails and keeps its batch, the one
        // after it connects anew and sends both.
        dropped.setSoLinger(true, 0);
        // With a linger time of 0, close sends a reset, so the service's next write on the old
        // connection fails instead of seeming to succeed.
        dropped.close();
        for (String program : new String[] {"Kept", "New"}) {
            bind(mController).record(0, program, "Src", 5L, Arrays.asList(point("n", "1")));
            drainRecording(mController.get());
            requestUpload();
            // The upload on the dropped connection reports code 2, the code a refused connection
            // gets in the HTTP test, and the next one reports 1.
            assertEquals(program.equals("Kept") ? 2 : 1, code(awaitUploadResult("NORMAL")));
        }
        try (Socket peer = mSocket.accept()) {
            assertEquals("Kept", programOf(readFrame(peer)));
            assertEquals("New", programOf(readFrame(peer)));
        }
    }

    private static String readFrame(Socket peer) throws IOException {
        peer.setSoTimeout(10000);
        DataInputStream in = new DataInputStream(peer.getInputStream());
        // Each frame is the channel number 106, then the payload length, both as big-endian ints,
        // then the UTF-8 batch text.
        assertEquals(106, in.readInt());
        byte[] payload = new byte[in.readInt()];
        in.readFully(payload);
        return new String(payload, StandardCharsets.UTF_8);
    }

    // Job 7: the signer type is read when the service is created, so each type gets its own service.
    // An unknown type is logged and sends unsigned.
    @Test
    public void httpRequestsCarryTheHeaderOfTheConfiguredSigner() throws Exception {
        // null leaves the setting unset. The lowercase name is rejected, so names are matched only
        // as written.
        for (String type : new String[] {null, "DCP", "DCP_OAUTH", "dcp"}) {
            if (type != null) {
                setRemoteSetting("MetricsUploadHttpRequestSignerType", type);
            }
            startAndRecord(0, "Signed");
            requestUpload();
            assertEquals(1, code(awaitUploadResult("NORMAL")));
            mController.destroy();
            mController = null;
        }
        // The header maps are in run order: unset, DCP, DCP_OAUTH, then the lowercase name.
        Map<String, List<String>> none = mEndpoint.headers.get(0);
        Map<String, List<String>> dcp = mEndpoint.headers.get(1);
        Map<String, List<String>> oauth = mEndpoint.headers.get(2);
        assertFalse(none.containsKey("X-Dcp-Signature") || none.containsKey("Authorization"));
        assertTrue(dcp.containsKey("X-Dcp-Signature"));
        assertFalse(dcp.containsKey("Authorization"));
        assertTrue(oauth.containsKey("Authorization"));
        assertFalse(oauth.containsKey("X-Dcp-Signature"));
        Map<String, List<String>> unknown = mEndpoint.headers.get(3);
        assertFalse(unknown.containsKey("X-Dcp-Signature") || unknown.containsKey("Authorization"));
        // The expected text keeps the logged message's exact spacing.
        assertTrue(ShadowLog.getLogsForTag("MetricsServiceFactory").stream()
                .anyMatch(item -> item.msg.contains("Invalid rsm HTTP request signer type:  dcp")));
    }

    @Test
    public void httpOutcomesMapToResultCodes() throws Exception {
        // Pairs of HTTP status and expected result code: success gives 1, 401 and 403 both give 5,
        // 503 gives 4 and 404 gives 9.
        int[][] statusToCode = {{204, 1}, {401, 5}, {403, 5}, {503, 4}, {404, 9}};
        for (int[] c : statusToCode) {
            mEndpoint.status = c[0];
            assertEquals("status " + c[0], c[1], transmitTo(mEndpoint.server.getAddress().getPort()));
        }

        openLoopbackSocket();
        int closedPort = mSocket.getLocalPort();
        // Closing the socket leaves a port nobody listens on, so the connection is refused and the
        // code is 2.
        mSocket.close();
        assertEquals("connection refused", 2, transmitTo(closedPort));

        openLoopbackSocket();
        final ServerSocket silent = mSocket;
        // This server accepts each connection and closes it at once, so the request gets no
        // response at all, which maps to 12.
        new Thread(() -> {
            try {
                while (true) {
                    silent.accept().close();
                }
            } catch (IOException e) {
                // Closed by tearDown.
            }
        }).start();
        assertEquals("no response", 12, transmitTo(silent.getLocalPort()));
    }

    @Test
    public void failedUploadBroadcastsItsCodeAndKeepsTheBatchForTheNext() throws Exception {
        // A 500 maps to 4, as 503 did, and the batch stays queued for the next request.
        mEndpoint.status = 500;
        startAndRecord(0, "Retried");
        requestUpload();
        Intent failed = awaitUploadResult("NORMAL");
        assertEquals(4, code(failed));
        assertEquals(0, failed.getIntExtra("NUM_BATCHES_SENT", -1));

        mEndpoint.status = 200;
        requestUpload();
        assertEquals(1, awaitUploadResult("NORMAL").getIntExtra("NUM_BATCHES_SENT", -1));
        assertEquals(2, mEndpoint.bodies.size());
        // The retry posts exactly the same bytes, so the kept batch goes out unchanged.
        assertEquals(mEndpoint.bodies.get(0), mEndpoint.bodies.get(1));
    }

    // Job 8
    @Test
    public void outputStreamLogsAClosedBatchAtOnceWithoutAnUploadRequest() throws Exception {
        // OUTPUT_STREAM writes each closed batch to the log under LogMetricsTransport and reports
        // a result without any upload request.
        setRemoteSetting("MetricsUploadTransportType", "OUTPUT_STREAM");
        startAndRecord(0, "Streamed");

        assertEquals(1, awaitUploadResult("NORMAL").getIntExtra("NUM_BATCHES_SENT", -1));
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("LogMetricsTransport");
        assertEquals(1, logged.size());
        assertTrue(logged.get(0).msg.contains("\"program\":\"Streamed\""));
        assertTrue(mEndpoint.bodies.isEmpty());
    }

    // Job 14
    @Test
    public void networkTypesSettingHoldsBatchesUntilAllowedAndUnknownNamesFallBack() throws Exception {
        setRemoteSetting("MetricsUploadNetworkTypes", "WIFI");
        startAndRecord(0, "Held");
        requestUpload();
        Intent held = awaitUploadResult("NORMAL");
        // Code 7 is the no-usable-connection outcome; the batch is held, not dropped.
        assertEquals(7, code(held));
        assertEquals(0, held.getIntExtra("NUM_BATCHES_SENT", -1));
        assertTrue(mEndpoint.bodies.isEmpty());

        // An unknown name makes the setting fall back, so the held batch now goes out.
        setRemoteSetting("MetricsUploadNetworkTypes", "WIFI,FOO");
        requestUpload();
        assertEquals(1, code(awaitUploadResult("NORMAL")));
        assertEquals("Held", programOf(mEndpoint.bodies.get(0)));
    }

    // Job 9
    @Test
    public void nosCallbackAfterTheNormalPeriodUploadsTheNormalQueue() throws Exception {
        startAndRecord(0, "Scheduled");
        // The factory's thread sends the registration; its delivery on the main looper schedules NOS.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()
                .compareTo(Duration.ofMinutes(15)) < 0; i++) {
            // Loops, up to 500 times, until the main looper's next task lies at least fifteen
            // minutes ahead, which shows that NOS has been scheduled.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(wasBroadcast("com.amazon.intent.action.REGISTER_METRICS_SERVICE_WTIH_NOS"));
        // Just short of the fifteen-minute normal period, nothing has been sent to NOS yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15).minusMillis(1));
        assertFalse(wasBroadcast("com.amazon.intent.action.NOS_DATA_TRANSFER"));
        // Another 61 seconds takes the clock past the period, and the transfer intent goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(wasBroadcast("com.amazon.intent.action.NOS_DATA_TRANSFER"));

        // The NOS transfer leads to a NORMAL upload carrying the scheduled entry.
        assertEquals(1, code(awaitUploadResult("NORMAL")));
        assertEquals("Scheduled", programOf(mEndpoint.bodies.get(0)));
    }

    // Job 10: the initial period is read when the service is created.
    @Test
    public void highQueueUploadsAfterItsTransmissionPeriodWithoutARequest() throws Exception {
        // A one-second HIGH transmission period, so time alone makes the queue upload.
        setRemoteSetting("HIGH.TransmissionPeriodMillis", "1000");
        startAndRecord(1, "Periodic");

        // 61 seconds of main-looper time pass, far beyond the one-second period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(1, awaitUploadResult("HIGH").getIntExtra("NUM_BATCHES_SENT", -1));
        assertEquals("Periodic", programOf(mEndpoint.bodies.get(0)));
    }
}

/*
 * A test writes remote settings into the remote_settings preferences and starts an Endpoint, so
 * uploads land on a loopback HTTP server. It then starts and binds the hosted service and idles
 * the adapter's looper after recording. Finally it broadcasts an upload request, polls the sent
 * broadcasts for each queue's next result and parses the posted bodies. Results already handed out
 * are remembered, so repeated waits on one queue return successive results.
 */
package com.amazon.client.metrics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.amazon.client.metrics.batch.transmitter.UploadResultBroadcaster;
import com.amazon.client.metrics.configuration.MetricsConfigurationException;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shared helpers: remote settings, a local HTTP endpoint, the hosted service and upload results.
 */
public class MetricsTestSupport {

    /** The service as the host starts it, keeping the factory it builds. */
    public static class HostedAdapter extends AndroidMetricsServiceAdapter {
        /**
         * Set when the service asks for its factory during creation, so tests can reach the
         * counters and session id that factory built.
         */
        public AndroidMetricsServiceFactory factory;

        @Override
        protected AndroidMetricsServiceFactory getAndroidMetricsServiceFactory() throws MetricsConfigurationException {
            factory = super.getAndroidMetricsServiceFactory();
            return factory;
        }
    }

    /** A local HTTP endpoint that answers each POST with the given status and keeps what it got. */
    public static class Endpoint {
        public final HttpServer server;
        public final List<String> bodies = new CopyOnWriteArrayList<String>();
        public final List<Map<String, List<String>>> headers = new CopyOnWriteArrayList<Map<String, List<String>>>();
        /**
         * Volatile because tests change it while the server's threads answer requests.
         */
        public volatile int status = 200;

        public Endpoint() throws Exception {
            // Port 0 lets the system pick a free loopback port; the second 0 takes the default
            // backlog.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/metrics", exchange -> {
                bodies.add(readAll(exchange.getRequestBody()));
                headers.add(exchange.getRequestHeaders());
                // A length of -1 sends the status with no response body.
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            });
            server.start();
            // The service reads this URL, so the endpoint must be created before the service
            // starts.
            setRemoteSetting("MetricsUploadHttpUrl", url());
        }

        public String url() {
            return "http://localhost:" + server.getAddress().getPort() + "/metrics";
        }

        public void stop() {
            server.stop(0);
        }
    }

    /**
     * Static, so a result intent returned once is not returned again to a later call.
     */
    private static final List<Intent> sSeenResults = new ArrayList<Intent>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setRemoteSetting(String key, String value) {
        // commit writes synchronously, so the value is in place before the test's next step runs.
        app().getSharedPreferences("remote_settings", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static ServiceController<HostedAdapter> startService() {
        return Robolectric.buildService(HostedAdapter.class).create();
    }

    public static IMetricsService bind(ServiceController<HostedAdapter> controller) {
        // Turns the binder returned by the service into the client interface that the tests call.
        return IMetricsService.Stub.asInterface(controller.get().onBind(new Intent()));
    }

    /** Waits until the adapter's thread has recorded what was queued to it. */
    public static void drainRecording(HostedAdapter adapter) {
        // Idling the handler's looper runs every record task queued to it so far.
        shadowOf(adapter.getHandler().getLooper()).idle();
    }

    /** Asks every queue to upload, as the debug screen's button does. */
    public static void requestUpload() {
        app().sendBroadcast(new Intent("com.amazon.intent.action.UPLOAD_METRICS"), Manifest.permission.UPLOAD_METRICS);
        // Idling the main looper delivers the broadcast to its receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next upload result of a queue and delivers it; returns it. */
    public static Intent awaitUploadResult(String queueName) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart, so a result has about ten seconds to appear.
        for (int i = 0; i < 500; i++) {
            // A copy: the transmitters' threads add to the live list while this looks through it.
            for (Intent intent : new ArrayList<Intent>(shadowOf(app()).getBroadcastIntents())) {
                if (UploadResultBroadcaster.ACTION_METRICS_UPLOAD_RESULT.equals(intent.getAction())
                        && queueName.equals(intent.getStringExtra("QUEUE_NAME")) && !sSeenResults.contains(intent)) {
                    sSeenResults.add(intent);
                    // The result is also delivered on the main looper, so receivers such as the
                    // debug activity have handled it before the caller checks them.
                    shadowOf(Looper.getMainLooper()).idle();
                    return intent;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("No upload result for " + queueName);
    }

    public static List<JSONObject> entriesOf(String batch) throws Exception {
        JSONArray entries = new JSONObject(batch).getJSONArray("entries");
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < entries.length(); i++) {
            list.add(entries.getJSONObject(i));
        }
        return list;
    }

    public static DataPointEnvelope point(String name, String value) {
        // Every test point is a counter-type data point built from the given name and value.
        return new DataPointEnvelope(new DataPoint(name, value, 1, DataPointType.CT));
    }

    public static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, and the loop stops on that or on a read of
        // zero bytes.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}

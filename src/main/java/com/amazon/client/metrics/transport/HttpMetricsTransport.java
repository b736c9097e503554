/*
 * Sends one batch per call as a JSON POST over a new HttpURLConnection and maps the outcome to the
 * transport result codes. While connecting, signing or writing the body, an IOException gives 2
 * and any other exception gives 6. Once the body is written, the status decides: 2xx gives 1, 401
 * or 403 gives 5, 5xx gives 4 and any other status gives 9. An I/O error while reading the status
 * gives 12. close and shutdown are empty.
 */
package com.amazon.client.metrics.transport;

import amazon.communication.authentication.RequestSigner;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.dp.logger.DPLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Transport which POSTs each batch to an HTTP endpoint, signed when a signer is given.
 */
public class HttpMetricsTransport implements MetricsTransport {
    private static final DPLogger log = new DPLogger("HttpMetricsTransport");
    /**
     * Used for both the connect and the read timeout, so each phase can block for up to 30000 ms.
     */
    private static final int TIMEOUT_MS = 30000;

    private final String mUrl;
    private final RequestSigner mRequestSigner;

    /**
     * @param url the endpoint
     * @param requestSigner signer of each request, or null to send unsigned
     */
    public HttpMetricsTransport(String url, RequestSigner requestSigner) {
        mUrl = url;
        mRequestSigner = requestSigner;
    }

    @Override
    public int transmit(byte[] data, MetricEvent metricEvent) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (mRequestSigner != null) {
                // Runs before getOutputStream, which connects; request properties can no longer be
                // set after that.
                mRequestSigner.signRequest(connection, data);
            }
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();
        } catch (IOException e) {
            log.warn("transmit", "Could not send the batch.", mUrl, e);
            // Covers a malformed URL, a failed connect and a failed write. Any code other than 1
            // makes the transmitter keep the batch and end the round.
            return 2;
        } catch (Exception e) {
            log.error("transmit", "Unexpected failure sending the batch.", mUrl, e);
            return 6;
        }
        try {
            // getResponseCode completes the request and reads the status line.
            int status = connection.getResponseCode();
            log.debug("transmit", "Batch posted.", "status", status);
            // Example: 204 gives 1, 403 gives 5, 503 gives 4, and 404 or 302 gives 9.
            if (status >= 200 && status < 300) {
                return 1;
            } else if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                return 5;
            } else if (status >= 500) {
                return 4;
            }
            return 9;
        } catch (IOException e) {
            log.warn("transmit", "No response to the batch.", mUrl, e);
            return 12;
        } finally {
            // connection is non-null here, since any failure before or during its creation already
            // returned from the first try.
            connection.disconnect();
        }
    }

    @Override
    public void close() {
    }

    @Override
    public void shutdown() {
    }
}

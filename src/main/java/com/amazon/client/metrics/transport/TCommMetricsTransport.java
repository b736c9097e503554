/*
 * Sends metric payloads over a TComm connection that is acquired lazily and tied to one endpoint
 * identity, connection policy and channel. transmit checks its input, then either reuses the
 * current connection if its state reports connected or releases it and acquires a fresh one with a
 * 60-second timeout. It then wraps the bytes in a message and sends it on the channel. Each
 * successful send notifies every registered warm listener. The public methods are synchronized, so
 * they share mConnection and the listener list under one instance lock.
 */
package com.amazon.client.metrics.transport;

import amazon.communication.CommunicationBaseException;
import amazon.communication.CommunicationFactory;
import amazon.communication.CommunicationManager;
import amazon.communication.Message;
import amazon.communication.MessageFactory;
import amazon.communication.connection.Connection;
import amazon.communication.connection.ConnectionPolicy;
import amazon.communication.identity.EndpointIdentity;

import android.content.Context;
import android.util.Log;

import com.amazon.client.metrics.MetricEvent;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * Transport which delegates its payload transmission to TComm.
 */
public class TCommMetricsTransport implements MetricsTransport, TransportStateNotifier {
    private static final String TAG = "TCommMetricsTransport";
    /**
     * Timeout passed to acquireConnectedConnection, in milliseconds (60000 ms is 60 s).
     */
    private static final int DEFAULT_ACQUIRE_CONNECTION_TIMEOUT_MS = 60000;

    /**
     * Null until the first acquisition and again after close, which lets transmit tell that it
     * must reconnect.
     */
    protected Connection mConnection;

    private final Context mContext;
    private final EndpointIdentity mIdentity;
    private final ConnectionPolicy mPolicy;
    private final int mChannel;

    /**
     * Created on the first acquisition through getCommunicationManager and then kept for every
     * later reconnect.
     */
    private CommunicationManager mCommunicationManager;
    /**
     * A LinkedList keeps duplicates, so a listener registered twice is notified twice per send.
     */
    private List<TransportWarmedListener> mTransportWarmedListeners = new LinkedList<TransportWarmedListener>();

    /**
     * Create an instance of TCommMetricsTransport
     * @param context - {@link Context}
     * @param identity - Identity of the other endpoint to which connection needs to be established
     * @param policy - Connection Policy to be used for connection to be acquired for this transport.
     * @param channel - The channel on which message has to be sent
     */
    public TCommMetricsTransport(final Context context, final EndpointIdentity identity, final ConnectionPolicy policy,
            final int channel) {
        // The channel is not validated; any int is accepted and passed through to sendMessage.
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        if (identity == null) {
            throw new IllegalArgumentException("Endpoint identity cannot be null.");
        }
        if (policy == null) {
            throw new IllegalArgumentException("Connection policy cannot be null.");
        }
        mContext = context;
        mIdentity = identity;
        mPolicy = policy;
        mChannel = channel;
    }

    @Override
    public synchronized int transmit(byte[] data, MetricEvent metricEvent) {
        // Bad input returns 3 before any connection work, so a bad call never triggers a
        // reconnect.
        if (data == null || data.length == 0) {
            Log.e(TAG, "data must not be null or empty!");
            return 3;
        }

        if (metricEvent == null) {
            Log.e(TAG, "metricEvent must not be null!");
            return 3;
        }

        // Short-circuit order means acquireConnection runs only when the current connection is
        // missing or not connected. If it fails, the method falls through to return 2.
        if (isConnectionOpen() || (acquireConnection())) {
            try {
                ByteBuffer payload = ByteBuffer.wrap(data);
                Message message = MessageFactory.createMessage(payload);
                mConnection.sendMessage(message, mChannel, metricEvent);
                // Listeners run on the caller's thread while the instance lock is held, so a slow
                // listener delays every other transmit and close.
                notifyTransportWarmedListeners();
                return 1;
            } catch (CommunicationBaseException cbe) {
                // A failed send keeps mConnection as it is. The next transmit re-checks its state
                // and reconnects only if it is no longer connected.
                Log.e(TAG, "Communication Base Exception while trying to send metrics message over TComm", cbe);
            }
        }
        return 2;
    }

    @Override
    public synchronized void close() {
        // Nulling the field makes repeated close calls harmless and forces the next transmit to
        // acquire again.
        if (mConnection != null) {
            mConnection.release();
            mConnection = null;
        }
    }

    @Override
    public synchronized void shutdown() {
        // Identical to close, so the transport stays usable: a later transmit simply acquires a
        // new connection.
        close();
    }

    @Override
    public synchronized void listenForTransportWarmed(final TransportWarmedListener listener) {
        // Rejecting null keeps the notify loop from failing on a null entry after a send.
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
        mTransportWarmedListeners.add(listener);
    }

    private boolean isConnectionOpen() {
        // State 2 is the connected state
        return (mConnection != null && (2 == mConnection.getConnectionState()));
    }

    private boolean acquireConnection() {
        try {
            // Releases any stale, non-connected connection before it is replaced, so the old one
            // is not left unreleased.
            close();
            if (mCommunicationManager == null) {
                mCommunicationManager = getCommunicationManager();
            }
            // Blocks for up to the timeout while holding the instance lock, so other callers wait
            // for the whole acquisition.
            mConnection = mCommunicationManager.acquireConnectedConnection(mIdentity, mPolicy, null,
                    DEFAULT_ACQUIRE_CONNECTION_TIMEOUT_MS);
            Log.d(TAG, "acquireConnection - Connection acquired");
            return true;
        } catch (CommunicationBaseException e) {
            Log.e(TAG, "acquireConnection - Connection acquisition failed ", e);
            return false;
        }
    }

    private void notifyTransportWarmedListeners() {
        for (TransportWarmedListener listener : mTransportWarmedListeners) {
            listener.notifyTransportWarmed();
        }
    }

    /**
     * Protected so a subclass can supply a different CommunicationManager; it is called once, on
     * the first acquisition.
     */
    protected CommunicationManager getCommunicationManager() {
        return CommunicationFactory.getCommunicationManager(mContext);
    }
}

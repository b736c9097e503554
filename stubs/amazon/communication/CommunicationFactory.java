// Stand-in for the message transport library's factory: a CommunicationManager over plain TCP sockets.
package amazon.communication;

import amazon.communication.connection.Connection;
import amazon.communication.connection.ConnectionListener;
import amazon.communication.connection.ConnectionPolicy;
import amazon.communication.identity.EndpointIdentity;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

import com.amazon.client.metrics.MetricEvent;

/**
 * Hands out a manager whose connections are TCP sockets sending frames of
 * [4-byte channel][4-byte length][payload], big-endian.
 */
public final class CommunicationFactory {
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_DISCONNECTED = 4;

    private CommunicationFactory() {
    }

    public static CommunicationManager getCommunicationManager(Context context) {
        return new CommunicationManager() {
            @Override
            public Connection acquireConnectedConnection(EndpointIdentity identity, ConnectionPolicy policy,
                    ConnectionListener listener, int timeoutMillis) throws CommunicationBaseException {
                return connect(identity, timeoutMillis);
            }
        };
    }

    private static Connection connect(EndpointIdentity identity, int timeoutMillis)
            throws CommunicationBaseException {
        if (identity == null || identity.getHost() == null || identity.getPort() < 0) {
            throw new CommunicationBaseException("Bad endpoint address: " + identity);
        }
        final Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(identity.getHost(), identity.getPort()), timeoutMillis);
        } catch (IOException | RuntimeException e) {
            closeQuietly(socket);
            throw new CommunicationBaseException("Cannot connect to " + identity, e);
        }
        return new Connection() {
            private boolean mReleased;

            @Override
            public synchronized int getConnectionState() {
                return !mReleased && socket.isConnected() && !socket.isClosed()
                        ? STATE_CONNECTED : STATE_DISCONNECTED;
            }

            @Override
            public synchronized void sendMessage(Message message, int channel, MetricEvent metricEvent)
                    throws CommunicationBaseException {
                ByteBuffer payload = message.getPayload().duplicate();
                byte[] bytes = new byte[payload.remaining()];
                payload.get(bytes);
                try {
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    out.writeInt(channel);
                    out.writeInt(bytes.length);
                    out.write(bytes);
                    out.flush();
                } catch (IOException e) {
                    // A connection that cannot send is no longer connected.
                    closeQuietly(socket);
                    throw new CommunicationBaseException("Send failed", e);
                }
            }

            @Override
            public synchronized void release() {
                mReleased = true;
                closeQuietly(socket);
            }
        };
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // Nothing more to do with a socket that will not close.
        }
    }
}

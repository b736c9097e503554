// Stand-in for the message transport library's connection.
package amazon.communication.connection;

import amazon.communication.CommunicationBaseException;
import amazon.communication.Message;

import com.amazon.client.metrics.MetricEvent;

/**
 * An open link to an endpoint; state 2 means connected.
 */
public interface Connection {
    int getConnectionState();

    /**
     * Sends the message on the channel; metricEvent is not used by the transport.
     */
    void sendMessage(Message message, int channel, MetricEvent metricEvent) throws CommunicationBaseException;

    /**
     * Closes the link; safe to call more than once.
     */
    void release();
}

// Stand-in for the message transport library's communication manager.
package amazon.communication;

import amazon.communication.connection.Connection;
import amazon.communication.connection.ConnectionListener;
import amazon.communication.connection.ConnectionPolicy;
import amazon.communication.identity.EndpointIdentity;

/**
 * Opens connections to endpoints.
 */
public interface CommunicationManager {
    /**
     * Connects to the identity's host and port within timeoutMillis; any failure is a CommunicationBaseException.
     */
    Connection acquireConnectedConnection(EndpointIdentity identity, ConnectionPolicy policy,
            ConnectionListener listener, int timeoutMillis) throws CommunicationBaseException;
}

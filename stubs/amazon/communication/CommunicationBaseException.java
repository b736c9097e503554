// Stand-in for the message transport library's base exception.
package amazon.communication;

/**
 * Any failure to connect or send.
 */
public class CommunicationBaseException extends Exception {
    private static final long serialVersionUID = 1L;

    public CommunicationBaseException(String message) {
        super(message);
    }

    public CommunicationBaseException(Throwable cause) {
        super(cause);
    }

    public CommunicationBaseException(String message, Throwable cause) {
        super(message, cause);
    }
}

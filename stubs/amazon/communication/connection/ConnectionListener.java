// Stand-in for the message transport library's connection listener.
package amazon.communication.connection;

/**
 * Hears about connection events; nothing is reported by this stand-in.
 */
public interface ConnectionListener {
}

// Stand-in for the message transport library's endpoint identity: a "host:port" address.
package amazon.communication.identity;

/**
 * Where to connect, given as "host:port".
 */
public class EndpointIdentity {
    private final String mAddress;

    public EndpointIdentity(String address) {
        mAddress = address;
    }

    /**
     * The text before the last colon, or null when the address has no colon.
     */
    public String getHost() {
        int colon = mAddress == null ? -1 : mAddress.lastIndexOf(':');
        return colon < 0 ? null : mAddress.substring(0, colon);
    }

    /**
     * The number after the last colon, or -1 when missing or not a number.
     */
    public int getPort() {
        int colon = mAddress == null ? -1 : mAddress.lastIndexOf(':');
        if (colon < 0) {
            return -1;
        }
        try {
            return Integer.parseInt(mAddress.substring(colon + 1).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public String toString() {
        return mAddress;
    }
}

// Stand-in for the message transport library's HTTP request signer.
package amazon.communication.authentication;

import java.net.HttpURLConnection;

/**
 * Adds authentication headers to an HTTP request.
 */
public interface RequestSigner {
    void signRequest(HttpURLConnection request, byte[] body);
}

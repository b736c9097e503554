// Stand-in for the message transport library's message: a payload buffer.
package amazon.communication;

import java.nio.ByteBuffer;

/**
 * A message to send; created by MessageFactory.
 */
public class Message {
    private final ByteBuffer mPayload;

    Message(ByteBuffer payload) {
        mPayload = payload;
    }

    /**
     * The payload; read it through duplicate() to leave its position alone.
     */
    public ByteBuffer getPayload() {
        return mPayload;
    }
}

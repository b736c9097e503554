// Stand-in for the message transport library's message factory.
package amazon.communication;

import java.nio.ByteBuffer;

/**
 * Wraps payloads into messages.
 */
public final class MessageFactory {
    private MessageFactory() {
    }

    public static Message createMessage(ByteBuffer payload) {
        return new Message(payload);
    }
}

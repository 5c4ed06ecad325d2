/*
 * Builds a four-line log text labelled Namespace, Username, guid and Message, writing each value
 * as a JSON string through JSONUtils.appendMarshalled. Missing values show as null, and quotes or
 * newlines inside a value are escaped, so one field stays on one line.
 */
package oracle.cloud.messaging.util;

import oracle.cloud.messaging.common.Namespace;

/**
 * Utility class for logging.
 */
public class LogUtil {

    private LogUtil() {
        // nothing
    }

    /**
     * The shorter forms pass null for the fields they omit, which then print as null.
     */
    public static String generateMessage(Namespace namespace, String message) {
        return generateMessage(namespace, null, null, message);
    }

    public static String generateMessage(Namespace namespace, String username, String message) {
        return generateMessage(namespace, username, null, message);
    }

    public static String generateMessage(Namespace namespace, String username, String guid, String message) {
        String newLine = "\n";
        StringBuilder formattedMessage = new StringBuilder();
        formattedMessage.append("Namespace = ");
        // A null namespace is passed on as null instead of calling asString on it.
        JSONUtils.appendMarshalled(namespace == null ? null : namespace.asString(), formattedMessage);
        formattedMessage.append(newLine);
        formattedMessage.append("Username = ");
        JSONUtils.appendMarshalled(username, formattedMessage);
        formattedMessage.append(newLine);
        formattedMessage.append("guid = ");
        JSONUtils.appendMarshalled(guid, formattedMessage);
        formattedMessage.append(newLine);
        formattedMessage.append("Message = ");
        JSONUtils.appendMarshalled(message, formattedMessage);
        return formattedMessage.toString();
    }

}

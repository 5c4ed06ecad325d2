/*
 * Lists seven message kinds as constants, from PLAIN through TEXT.
 */
package oracle.cloud.messaging.util;

public enum MessageType {
    PLAIN, HTTP, BYTES, MAP, OBJECT, STREAM, TEXT
}

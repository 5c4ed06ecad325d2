package oracle.cloud.messaging.util;

import java.net.HttpURLConnection;

/**
 * Holds the {@code HttpURLConnection} of a request while it is in progress, so that another
 * thread can abort the request with {@link #disconnect()}. {@link RestApiClient} and
 * {@link RestClient} set the connection before connecting and reset it to {@code null}
 * afterwards. This class is thread-safe.
 */
public class Disconnector {

    /**
     * The current connection, or {@code null} if none.
     */
    private HttpURLConnection connection = null;

    /**
     * Sets the current connection.
     *
     * @param connection The connection, or {@code null} when no request is in progress.
     */
    public synchronized void setConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    /**
     * Disconnects the current connection, if any. Does nothing when there is no current
     * connection.
     */
    public void disconnect() {
        HttpURLConnection conn;
        synchronized (this) {
            // Only the read is locked. disconnect() runs outside the lock, so a slow disconnect
            // never blocks setConnection.
            conn = connection;
        }
        // The request may already have finished and cleared the field, in which case nothing is
        // done.
        if (conn != null) {
            conn.disconnect();
        }
    }
}

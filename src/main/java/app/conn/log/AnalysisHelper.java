/*
 * Holds one process-wide session id in a volatile field, so a reader on any thread sees the latest
 * reset. reset draws a random UUID and records it in SessionStore.
 */
package app.conn.log;

import com.client.sdk.SessionStore;

import java.util.UUID;

/** The id of the current connection session, which every analytics row of the session carries. */
public final class AnalysisHelper {
    public static final AnalysisHelper instance = new AnalysisHelper();

    private volatile String sessionId = "";

    private AnalysisHelper() {
    }

    /** Empty until the first session starts. */
    public String currentSessionId() {
        return sessionId;
    }

    /** Starts a new session with a fresh id. */
    public void reset() {
        sessionId = UUID.randomUUID().toString();
        SessionStore.add(sessionId);
    }
}

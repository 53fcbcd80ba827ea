/*
 * Callbacks for when a session starts and ends, and whether it ended normally.
 */
package com.pelnevel.appanalyzer;

public interface InternalListener {
    void onSessionStart(Session session);
    void onSessionEnd(Session session, boolean terminatedNormally);
}

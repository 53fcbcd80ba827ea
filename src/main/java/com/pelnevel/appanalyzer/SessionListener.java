/*
 * Callback receiving a created session's status and numeric identifier.
 */
package com.pelnevel.appanalyzer;

public interface SessionListener {
    public void onSessionCreated(int status, long sessionId);
}

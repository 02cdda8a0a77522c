// Stand-in for the Twitter Kit sign-in SDK (not served here): holds the active session (none by default).
package com.twitter.sdk.android.core;

public class SessionManager {

    /**
     * Kept in memory only; Twitter Kit persists it.
     */
    private TwitterSession activeSession;

    SessionManager() {
    }

    public TwitterSession getActiveSession() {
        return activeSession;
    }

    public void clearActiveSession() {
        activeSession = null;
    }

    void setActiveSession(TwitterSession session) {
        activeSession = session;
    }
}

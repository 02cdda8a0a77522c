// Stand-in for the Twitter Kit sign-in SDK (not served here): the SDK entry point. By default no Twitter account
// exists: sign-in answers failure, there is no active session and verifyCredentials fails. Only a
// test's own call to setSessionForTest makes an account exist.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.models.User;

public class TwitterCore {

    private static final TwitterCore instance = new TwitterCore();

    private static TwitterSession testSession;
    private static User testUser;

    private final SessionManager sessionManager = new SessionManager();

    private TwitterCore() {
    }

    // Test hook: after this, sign-in succeeds with the given session (which becomes the active
    // one) and verifyCredentials answers the given user. (null, null) returns to no account and
    // clears the active session.
    public static void setSessionForTest(TwitterSession session, User user) {
        testSession = session;
        testUser = user;
        if (session == null)
            instance.sessionManager.clearActiveSession();
    }

    /**
     * Unlike Twitter Kit, which throws until Twitter.initialize is called, this stub needs no
     * initialization.
     */
    public static TwitterCore getInstance() {
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public TwitterApiClient getApiClient() {
        return new TwitterApiClient();
    }

    // Sign-in itself, for TwitterAuthClient.authorize: answers at once.
    public void authorize(Callback<TwitterSession> callback) {
        if (testSession == null) {
            callback.failure(new TwitterException("Twitter sign-in is not available"));
            return;
        }
        sessionManager.setActiveSession(testSession);
        callback.success(new Result<>(testSession, null));
    }

    // The account behind the active session, or null.
    User activeUser() {
        return sessionManager.getActiveSession() == null ? null : testUser;
    }
}

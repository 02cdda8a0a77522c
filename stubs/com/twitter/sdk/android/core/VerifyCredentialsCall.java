// Stand-in for the Twitter Kit sign-in SDK (not served here): the call behind verifyCredentials. It makes no
// request: it answers the active session's user, or fails when there is none.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.models.User;

import java.io.IOException;

import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class VerifyCredentialsCall implements Call<User> {

    private boolean executed;
    private boolean canceled;

    @Override
    public Response<User> execute() throws IOException {
        executed = true;
        User user = TwitterCore.getInstance().activeUser();
        if (user == null)
            throw new IOException("No Twitter session");
        return Response.success(user);
    }

    /**
     * Answers at once on the calling thread; Retrofit answers later, on its callback executor.
     */
    @Override
    public void enqueue(Callback<User> callback) {
        executed = true;
        User user = TwitterCore.getInstance().activeUser();
        if (user == null)
            callback.onFailure(this, new TwitterException("No Twitter session"));
        else
            callback.onResponse(this, Response.success(user));
    }

    @Override
    public boolean isExecuted() {
        return executed;
    }

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public Call<User> clone() {
        return new VerifyCredentialsCall();
    }

    @Override
    public Request request() {
        return new Request.Builder().url("https://api.twitter.com/1.1/account/verify_credentials.json").build();
    }
}

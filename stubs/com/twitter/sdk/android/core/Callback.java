// Stand-in for the Twitter Kit sign-in SDK (not served here): the callback of sign-in and of API calls. It is
// also a retrofit2.Callback, so it can be given to a retrofit2.Call's enqueue.
package com.twitter.sdk.android.core;

import retrofit2.Call;
import retrofit2.Response;

public abstract class Callback<T> implements retrofit2.Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);

    @Override
    public final void onResponse(Call<T> call, Response<T> response) {
        // Twitter Kit gives TwitterApiException; this stub gives a plain TwitterException.
        if (response.isSuccessful())
            success(new Result<>(response.body(), response));
        else
            failure(new TwitterException("HTTP " + response.code()));
    }

    @Override
    public final void onFailure(Call<T> call, Throwable t) {
        if (t instanceof TwitterException)
            failure((TwitterException) t);
        else
            failure(new TwitterException(t.getMessage(), t));
    }
}

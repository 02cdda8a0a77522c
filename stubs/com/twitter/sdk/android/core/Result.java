// Stand-in for the Twitter Kit sign-in SDK (not served here): a successful answer and its data.
package com.twitter.sdk.android.core;

import retrofit2.Response;

public class Result<T> {

    public final T data;
    public final Response<T> response;

    public Result(T data, Response<T> response) {
        this.data = data;
        this.response = response;
    }
}

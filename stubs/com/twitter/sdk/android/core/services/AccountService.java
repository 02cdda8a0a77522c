// Stand-in for the Twitter Kit sign-in SDK (not served here): the account API; verifyCredentials answers the
// signed-in user.
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.models.User;

import retrofit2.Call;

public interface AccountService {
    Call<User> verifyCredentials(Boolean includeEntities, Boolean skipStatus, Boolean includeEmail);
}

// Stand-in for the Twitter Kit sign-in SDK (not served here): the API client; only the account service is used.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.models.User;
import com.twitter.sdk.android.core.services.AccountService;

import retrofit2.Call;

public class TwitterApiClient {

    TwitterApiClient() {
    }

    public AccountService getAccountService() {
        return new AccountService() {
            @Override
            public Call<User> verifyCredentials(Boolean includeEntities, Boolean skipStatus, Boolean includeEmail) {
                // All three flags are ignored.
                return new VerifyCredentialsCall();
            }
        };
    }
}

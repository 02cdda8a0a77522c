/*
 * Signs a user in by email and password or through Facebook or Twitter, and can resend an
 * email-verification message. Manual login posts to the login endpoint with service code 2. Social
 * logins first get the profile from the provider SDK and then call register, which posts with code
 * 1; the verification request uses code 88. All of these results return to onTaskCompleted, which
 * dismisses the progress dialog and, on success, passes the response and socialId to signedIn.
 * Both SDK login flows rely on onActivityResult forwarding activity results to them.
 */
package com.app.earneo.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.earneo.AppController;
import com.app.earneo.R;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.networking.MultiPartRequester;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;
import com.blure.complexview.ComplexView;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.models.User;
import com.twitter.sdk.android.core.services.AccountService;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class SignInActivity extends BaseActivity implements AsyncTaskCompleteListener {

    ImageView buttonFacebook, buttonTwitter;
    /**
     * Set by register for social sign-ins and handed to signedIn on success; it stays empty for a
     * manual login unless a social register ran earlier in this activity instance.
     */
    String socialId = "";

    /**
     * Created on each Facebook button tap and fed by onActivityResult; null until the first tap.
     */
    private CallbackManager callbackManager;
    /**
     * Created on each Twitter button tap; onActivityResult forwards results to it only once it
     * exists.
     */
    private TwitterAuthClient client;

    private ComplexView login;
    private TextView signupHere;
    private LinearLayout rootLayout;
    private TextView forgotPassword;
    private EditText et_lemail;
    private EditText et_lpassword;
    private Button sendEmail;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppEventsLogger.activateApp(AppController.getInstance());
        setContentView(R.layout.activity_signin_new);

        rootLayout = findViewById(R.id.rootLayout);
        signupHere = findViewById(R.id.signup_here);
        login = findViewById(R.id.button_login);
        buttonTwitter = findViewById(R.id.buttonGoogle);
        buttonFacebook = findViewById(R.id.buttonFacebook);
        forgotPassword = findViewById(R.id.forgotPassword);
        et_lemail = findViewById(R.id.lemail);
        et_lpassword = findViewById(R.id.lpassword);
        sendEmail = findViewById(R.id.send_email);

        // Clearing any Twitter session and Facebook login means each visit starts signed out of
        // both providers, so the first Twitter tap takes the authorize path.
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
        LoginManager.getInstance().logOut();

        login.setOnClickListener(v -> {
           Util.hideSoftKeyboard(SignInActivity.this);
            loginManually();
        });

        buttonTwitter.setOnClickListener(v -> {

            client = new TwitterAuthClient();

            // Authorizes only when no active session exists; in both cases the account email and
            // profile are then fetched and sent to register.
            if (getTwitterSession() == null) {
                client.authorize(SignInActivity.this, new Callback<TwitterSession>() {
                    @Override
                    public void success(Result<TwitterSession> result) {
                        fetchTwitterEmail();
                    }

                    @Override
                    public void failure(TwitterException e) {
                        Util.showSnackbar(rootLayout, "Failed to authenticate. Please try again.");
                    }
                });
            } else {
                Util.showSnackbar(rootLayout, "User already authenticated");
                fetchTwitterEmail();
            }
        });

        buttonFacebook.setOnClickListener(v -> {

            // A fresh CallbackManager is registered on each tap. The login result reaches it later
            // through onActivityResult, so registering after logInWithReadPermissions still
            // receives it.
            callbackManager = CallbackManager.Factory.create();

            LoginManager.getInstance().logInWithReadPermissions(SignInActivity.this,
                    Arrays.asList("public_profile", "email"));

            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {

                            // If no current access token exists after success, nothing further
                            // happens and no registration is sent.
                            if (AccessToken.getCurrentAccessToken() != null) {

                                GraphRequest request = GraphRequest.newMeRequest(
                                    AccessToken.getCurrentAccessToken(),
                                    (object, response) -> {

                                        Log.d("FacebookObject", "" + object);

                                        try {

                                            String id = object.getString("id");
                                            // The profile picture URL is built from the Facebook
                                            // id rather than read from the picture field;
                                            // constructing the URL can throw
                                            // MalformedURLException, an IOException caught below.
                                            URL profile_pic = new URL("https://graph.facebook.com/" + id + "/picture?type=large");
                                            String imageUrl = profile_pic.toString();
                                            // getString throws JSONException when email or name is
                                            // absent, so a profile without an email is logged and
                                            // never registered.
                                            register("https://api.app.example/userApi/register", object.getString("email"), object.getString("name"), "", "", "", imageUrl,id, "facebook");

                                        } catch (JSONException | IOException e) {
                                            e.printStackTrace();
                                        }

                                    });

                                Bundle parameters = new Bundle();
                                // The fields parameter limits the Graph response to these keys;
                                // email appears only if the email permission was granted.
                                parameters.putString("fields", "id,name,link,email,picture");
                                request.setParameters(parameters);
                                request.executeAsync();
                            }
                        }

                        @Override
                        public void onCancel() {
                            Util.removeDialog();
                        }

                        @Override
                        public void onError(FacebookException error) {
                            Util.removeDialog();
                            Util.showSnackbar(rootLayout, error.getMessage());
                        }
                    }
            );
        });

        forgotPassword.setOnClickListener(v -> startActivity(new Intent(this, ForgotPassword.class)));

        signupHere.setOnClickListener(v -> startActivity(new Intent(this, SignUpActivity.class)));

        sendEmail.setOnClickListener(v -> sendEmail());
    }

    public void fetchTwitterEmail() {

        TwitterApiClient twitterApiClient = TwitterCore.getInstance().getApiClient();

        AccountService accountService = twitterApiClient.getAccountService();

        Boolean includeEmail = true;
        Boolean includeEntities = true;
        Boolean skipStatus = true;

        // The first flag asks Twitter to include the account email in the returned User; the call
        // runs asynchronously and answers through the callbacks below.
        Call<User> call = accountService.verifyCredentials(includeEmail, includeEntities, skipStatus);
        call.enqueue(new Callback<User>() {
            @Override
            public void success(Result<User> userResult) {

                // The numeric Twitter id is turned into a string with + "" so register receives a
                // non-empty id and takes the social branch.
                register("https://api.app.example/userApi/register", userResult.data.email, userResult.data.name, "", "", "", userResult.data.profileImageUrl,userResult.data.id + "", "twitter");
            }

            @Override
            public void failure(TwitterException exception) {

                Util.showSnackbar(rootLayout, "Verify Credentials Failure");
            }
        });
    }

    private TwitterSession getTwitterSession() {
        return TwitterCore.getInstance().getSessionManager().getActiveSession();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    private boolean isValidEmail(String email) {
        Pattern EMAIL_PATTERN = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        return EMAIL_PATTERN.matcher(email).matches();
    }

    private void loginManually() {
        if (Util.isConnected(this)) {
            String email = et_lemail.getText().toString().trim();
            String password = et_lpassword.getText().toString().trim();

            // Checks run in order: connectivity, then email format, then length. A trimmed
            // password of 5 characters or fewer is rejected, so at least 6 are needed.
            if (!isValidEmail(email))
                Util.showSnackbar(rootLayout, getResources().getString(R.string.emailerror));
            else if (password.length() <= 5)
                Util.showSnackbar(rootLayout, getResources().getString(R.string.passworderror));
            else {
                // The progress dialog shown here is dismissed at the start of onTaskCompleted.
                Util.showDialog(SignInActivity.this, false);
                login("https://api.app.example/userApi/login", email, password);
            }
        } else
            Util.showNetworkAlert(SignInActivity.this, R.string.nointernet);
    }

    /**
     * Resends the verification email for the address in the login email field; its button appears
     * only after a login fails with error code 503.
     */
    private void sendEmail() {

        if (Util.isConnected(this)) {
            String email = et_lemail.getText().toString().trim();

            if (!isValidEmail(email))
                Util.showSnackbar(rootLayout, getResources().getString(R.string.emailerror));
            else {
                Util.showDialog(SignInActivity.this, false);

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("url", "https://api.app.example/userApi/email-verification");
                map.put("email", email);
                // Code 88 sends the response to the verification branch of onTaskCompleted, which
                // opens emailVerifyDialog on success.
                new HttpRequester(SignInActivity.this, Util.POST, map, 88, this);
            }
        } else
            Util.showNetworkAlert(SignInActivity.this, R.string.nointernet);

    }

    private void login(String url, String email, String password) {

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("url", url);
        map.put("email", email);
        map.put("password", password);
        map.put("login_by", "manual");
        map.put("device_token", "123456");
        map.put("device_type", "android");
        // Service code 2 sends the response to the branch of onTaskCompleted that it shares with
        // register.
        new HttpRequester(SignInActivity.this, Util.POST, map, 2, this);
    }

    /**
     * The id argument decides the request shape. An empty id means a manual sign-up carrying dob
     * and password; a non-empty id means a social sign-up carrying social_unique_id and picture,
     * and it also records socialId. For example, a Facebook id "123" takes the social branch and
     * then fails the second test, so a plain POST is sent. Only an empty id together with a
     * non-empty picture goes through MultiPartRequester. Both callers here pass the provider's id.
     */
    private void register(String url, String email, String name, String password, String dob, String mobile, String picture, String id, String loginBy) {

        Util.showDialog(SignInActivity.this, false);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("url", url);
        map.put("email", email);
        map.put("name", name);
        map.put("mobile", mobile);
        map.put("login_by", loginBy);
        map.put("device_type", "android");
        map.put("device_token", "device_token");

        if (id.equals("")) {
            map.put("dob", dob);
            map.put("password", password);
        } else {

            socialId = id;
            map.put("social_unique_id", id);
            map.put("picture", picture);
        }

        if (!picture.equals("") && id.equals("")) {
            map.put("picture", picture);
            new MultiPartRequester(SignInActivity.this, map, 1, this);
        } else {
            new HttpRequester(SignInActivity.this, Util.POST, map, 1, this);
        }

        Log.e("TAG", map.toString());
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Forwarding the result to both SDKs lets whichever login is in progress finish; each is
        // skipped while it has not been created yet.
        super.onActivityResult(requestCode, resultCode, intent);

        if (client != null) {
            client.onActivityResult(requestCode, resultCode, intent);
        }

        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, intent);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home arrow closes the screen the same way back does.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTaskCompleted(String response, int serviceCode) {
        // Dismissed for every service code, which matches the showDialog call made before each
        // request.
        Util.removeDialog();
        switch (serviceCode) {
            case 88:
                try {
                    Log.i("verify_email","-->" + response);
                    JSONObject jsonObject = new JSONObject(response);

                    // optString turns a JSON boolean true into "true" as well; a missing key gives
                    // "", which takes the error branch.
                    if (jsonObject.optString("success").equals("true")) {
                        emailVerifyDialog();
                    } else {
                        Util.showSnackbar(rootLayout, jsonObject.optString("error_messages"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not valid JSON shows the generic try-again message.
                    Util.showSnackbar(rootLayout, getString(R.string.try_again));
                }
                break;
            case 1:
            // Register (1) and login (2) responses share one handler because both lead to signedIn
            // on success.
            case 2:


                try {
                    Log.d("Loginresponse", "Loginresponse-->" + response);
                    JSONObject json = new JSONObject(response);

                    if (json.optString("success").equals("true")) {
                        PrefHelper.getInstance().setPassword(et_lpassword.getText().toString());
                        signedIn(json, socialId);
                    } else {
                        // Error code 503 reveals the resend-verification button, so the user can
                        // call sendEmail with the address still in the email field.
                        if(json.optString("error_code").equalsIgnoreCase("503")){
                            sendEmail.setVisibility(View.VISIBLE);
                        }
                        Util.showSnackbar(rootLayout, json.optString("error_messages"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Util.showSnackbar(rootLayout, getString(R.string.try_again));
                }

                break;

        }
    }

}

/*
 * Registers a new account either from a filled-in form or from a Facebook or Twitter login. The
 * form is checked in registerManually, while the social paths fetch the user's profile through the
 * provider SDK. All three paths meet in register, which builds one parameter map and sends it with
 * request code 1. The server reply comes back to onTaskCompleted, which either passes the parsed
 * JSON to signedIn or clears both social sessions and shows the error. onActivityResult routes
 * results to the Twitter client, the profile image picker or the Facebook callback manager. The
 * fields imagePath, currentPhotoPath, newDate and socialId carry state between these steps.
 */
package com.app.earneo.ui.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.app.earneo.AppController;
import com.app.earneo.R;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.networking.MultiPartRequester;
import com.app.earneo.utils.Util;
import com.blure.complexview.ComplexView;
import com.bumptech.glide.Glide;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.ImageRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.models.User;
import com.twitter.sdk.android.core.services.AccountService;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Receives network replies through AsyncTaskCompleteListener, and acts only on request code 1, the
 * code register always uses.
 */
public class SignUpActivity extends BaseActivity implements AsyncTaskCompleteListener {

    /**
     * Equals the request code that onActivityResult's case 0 leaves alone after the Twitter client
     * has seen it.
     */
    private static final int RC_SIGN_IN = 0;
    /**
     * Gallery and camera requests share this code, so onActivityResult tells them apart by whether
     * the result intent carries a Uri.
     */
    private static final int IMAGE_REQUEST_CODE = 100;
    ImageView buttonTwitter;
    ImageView buttonFacebook;
    TextView loginHere, policyCheckBox;
    private EditText et_rname, et_remail,refCode;
    private DatePickerDialog pickerDialog;
    private EditText et_rpassword, et_confirmPassword, et_rdob;
    private CircularImageView profile_image;
    private ComplexView register;
    /**
     * Replaced with a fresh instance each time the date picker opens, so the age limit follows the
     * current date.
     */
    private Calendar today = Calendar.getInstance();
    /**
     * Stays null until a date is picked in the dialog, and registerManually refuses to submit
     * while it is null.
     */
    private Calendar newDate;
    private CallbackManager callbackManager;
    /**
     * Set when the camera option is chosen, before the result returns, and read when the image
     * result has no Uri.
     */
    String currentPhotoPath;
    /**
     * Null means no picture was chosen, and register tests it against null to pick the request
     * type; after error 101 it becomes an empty string, which is non-null.
     */
    private String imagePath = "";
    private TwitterAuthClient client;
    /**
     * Holds the provider id from the last social register call and is handed to signedIn on
     * success; manual sign-up does not reset it.
     */
    private String socialId = "";
    CoordinatorLayout rootLayout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppEventsLogger.activateApp(AppController.getInstance());
        // Must exist before the Facebook callback is registered below and before Facebook results
        // reach onActivityResult's default case.
        callbackManager = CallbackManager.Factory.create();
        client = new TwitterAuthClient();
        setContentView(R.layout.activity_sign_up);
        // Null rather than empty marks that no picture was chosen, which register relies on.
        imagePath = null;

        if(!Util.hasPermissionGranted(SignUpActivity.this)) {
            requestPermissions();
        }

        rootLayout = findViewById(R.id.rootLayout);
        loginHere = findViewById(R.id.login_here);

        register = findViewById(R.id.button_register);
        buttonTwitter = findViewById(R.id.buttonGoogle);
        buttonFacebook = findViewById(R.id.buttonFacebook);

        et_rname = findViewById(R.id.rname);
        refCode = findViewById(R.id.referral_code);
        et_remail = findViewById(R.id.remail);
        et_rpassword = findViewById(R.id.rpassword);
        et_confirmPassword = findViewById(R.id.confirm_password);
        et_rdob = findViewById(R.id.rdob);
        // TYPE_NULL keeps the keyboard from opening, so the date can only come from the picker.
        et_rdob.setInputType(InputType.TYPE_NULL);
        profile_image = findViewById(R.id.profile_image);
        policyCheckBox = findViewById(R.id.policy);

        // Clearing any leftover Twitter session and Facebook login makes each social button start
        // a fresh login, since the Twitter handler checks for an active session.
        TwitterCore.getInstance().getSessionManager().clearActiveSession();

        LoginManager.getInstance().logOut();

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        // Without a current token no Graph request is made and no register call
                        // happens, so the progress dialog is never shown.
                        if (AccessToken.getCurrentAccessToken() != null) {

                            GraphRequest request = GraphRequest.newMeRequest(
                                    AccessToken.getCurrentAccessToken(),
                                    (object, response) -> {
                                        Log.d("FacebookObject", "" + object);
                                        try {
                                            String profilePicUrl = "";
                                            if (Profile.getCurrentProfile() != null) {
                                                // Builds a 400 by 400 picture URL from the current
                                                // profile id; it stays empty when there is no
                                                // current profile.
                                                profilePicUrl = ImageRequest.getProfilePictureUri(Profile.getCurrentProfile().getId(), 400, 400).toString();
                                            }
                                            // If the Graph reply lacks id or email, getString
                                            // throws, and the catch only prints the trace, so no
                                            // register call is made.
                                            String uid = object.getString("id");

                                            //send to register
                                            register("https://api.app.example/userApi/register", object.getString("email"), object.getString("name"), "", "", "", profilePicUrl, uid, "facebook");
                                        } catch (JSONException e) {
                                            e.printStackTrace();

                                        }
                                    });
                            Bundle parameters = new Bundle();
                            // Names the Graph API fields to return; email comes back only when the
                            // user grants the email permission asked for in the Facebook button
                            // handler.
                            parameters.putString("fields", "id,name,link,email,picture");
                            request.setParameters(parameters);
                            request.executeAsync();
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Cancel and error both clear any progress dialog from Util.
                        Util.removeDialog();
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Util.removeDialog();
                    }


                });

        et_rdob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });

        profile_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadImage();
            }
        });

        register.setOnClickListener(v -> {
            Util.hideSoftKeyboard(SignUpActivity.this);
            registerManually();
        });

        buttonTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no active session the user authorizes first and success then fetches the
                // profile; with a session already present it goes straight to fetchTwitterEmail.
                if (getTwitterSession() == null) {
                    client.authorize(SignUpActivity.this, new com.twitter.sdk.android.core.Callback<TwitterSession>() {
                        @Override
                        public void success(Result<TwitterSession> result) {
                            fetchTwitterEmail();

                        }

                        @Override
                        public void failure(TwitterException exception) {
                            Util.showSnackbar(SignUpActivity.this, "Failed to authenticate. Please try again.");
                        }
                    });
                } else {
                    Util.showSnackbar(SignUpActivity.this, "User already authenticated");
                    fetchTwitterEmail();
                }
            }
        });

        buttonFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login result arrives in onActivityResult's default case, goes to
                // callbackManager and reaches the callback registered above.
                LoginManager.getInstance().logInWithReadPermissions(SignUpActivity.this, Arrays.asList("public_profile", "email"));
            }
        });

        // Closes this screen without registering.
        loginHere.setOnClickListener(v -> finish());

        // Both spans colour their text with colorPrimary and underline it, then open the matching
        // policy document in WebViewActivity.
        ClickableSpan termsSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                ds.setUnderlineText(true);

            }

            @Override
            public void onClick(@NonNull View widget) {
                WebViewActivity.start(SignUpActivity.this, "Terms of conditions","https://storage.app.example/uploads/policies/Terms_and_conditions.pdf");
            }
        };

        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                ds.setUnderlineText(true);

            }

            @Override
            public void onClick(@NonNull View widget) {
                WebViewActivity.start(SignUpActivity.this,"Privacy policy","https://storage.app.example/uploads/policies/Privacy_policy.pdf");
            }
        };

        SpannableString spannableString = new SpannableString(policyCheckBox.getText().toString());
        // The offsets are fixed character positions in the label text: 32 to 51 links to the terms
        // and 56 to the end links to the privacy policy. Editing the label text needs new offsets,
        // and setSpan throws if the text is shorter than 51 characters.
        spannableString.setSpan(termsSpan, 32, 51, 0);
        spannableString.setSpan(privacySpan, 56, policyCheckBox.length(), 0);
        policyCheckBox.setText(spannableString);
        // Without LinkMovementMethod the TextView would not pass touches to the clickable spans.
        policyCheckBox.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * Needs an active Twitter session, set by authorize or left over from before. The third
     * verifyCredentials flag asks for the email, and on success the user is registered with login
     * type twitter.
     */
    public void fetchTwitterEmail() {
        AccountService accountService = TwitterCore.getInstance().getApiClient().getAccountService();
        Call<User> call = accountService.verifyCredentials(true, true, true);
        call.enqueue(new com.twitter.sdk.android.core.Callback<User>() {
            @Override
            public void success(Result<User> result) {

                String image_path = result.data.profileImageUrl;
                String name = result.data.name;
                // The numeric id is turned into a string by concatenation. A non-empty id is what
                // makes register take the social branch.
                String uniqueid = "" + result.data.id;

                //send to register
                register("https://api.app.example/userApi/register", result.data.email, name, "", "", "", image_path, uniqueid, "twitter");

            }

            @Override
            public void failure(com.twitter.sdk.android.core.TwitterException exception) {
                Util.showSnackbar(SignUpActivity.this, "Verify Credentials Failure");
            }
        });
    }

    private TwitterSession getTwitterSession() {
        return TwitterCore.getInstance().getSessionManager().getActiveSession();
    }

    /**
     * Offers gallery or camera; both use IMAGE_REQUEST_CODE, and the chosen image comes back
     * through onActivityResult.
     */
    private void loadImage() {
        final CharSequence[] options;

        options = new CharSequence[]{"From Gallery", "From Camera"};

        AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this);
        builder.setTitle("Please pick the image");
        builder.setItems(options, (dialog, item) -> {

            if (item == 0) {
                Util.openImagePicker(SignUpActivity.this, IMAGE_REQUEST_CODE);
            } else {
                // The camera writes into the returned file, and its path is kept because the
                // camera result may carry no Uri.
                currentPhotoPath = Util.pickImageFromCamera(SignUpActivity.this, IMAGE_REQUEST_CODE).getAbsolutePath();
            }

        });

        builder.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.dismiss();
        });

        builder.show();

    }

    private boolean isValidEmail(String email) {
        String EMAIL_PATTERN =
                "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        return pattern.matcher(email).matches();
    }

    /**
     * Checks fields in a fixed order and stops at the first failure with a snackbar: name, email
     * present, email format, date, password length, confirm length, then match.
     */
    private void registerManually() {

        // When offline, nothing is validated and a network alert is shown instead.
        if (Util.isConnected(SignUpActivity.this)) {

            String email = et_remail.getText().toString().trim();
            // Passwords are trimmed before both the length check and sending, so surrounding
            // spaces never count.
            String pass = et_rpassword.getText().toString().trim();
            String username = et_rname.getText().toString().trim();
            String con_pass = et_confirmPassword.getText().toString().trim();
            String dob = et_rdob.getText().toString().trim();

            if (username.length() == 0) {
                Util.showSnackbar(rootLayout, getResources().getString(R.string.nameerror));
                return;

            }

            if (email.length() == 0) {
                Util.showSnackbar(rootLayout, getResources().getString(R.string.emptyemail));
                return;
            }

            if (!isValidEmail(email)) {
                Util.showSnackbar(rootLayout, getResources().getString(R.string.emailerror));
                return;
            }

            // Both are required: newDate proves a date was picked and dob is the formatted text
            // that gets sent.
            if (newDate == null || dob.isEmpty()) {
                Util.showSnackbar(rootLayout, getResources().getString(R.string.dateerror));
                return;
            }

            // A length of 5 or less is rejected, so at least six characters are needed: abc12
            // fails and abc123 passes.
            if (pass.length() <= 5) {
                Util.showSnackbar(rootLayout, getResources().getString(R.string.passworderror));
                return;
            }

            if (con_pass.length() <= 5) {
                Util.showSnackbar(rootLayout, getResources().getString(R.string.confirmpassworderror));
                return;
            }

            // Runs only after both lengths pass, so a mismatch message never hides a length error.
            if (!con_pass.equals(pass)) {
                Util.showSnackbar(rootLayout, "Password and confirm password did not match");
                return;
            }

            //send to register
            register("https://api.app.example/userApi/register", email, username, pass, dob, "", imagePath, "", "manual");

        } else
            Util.showNetworkAlert(this, R.string.nointernet);
    }

    /**
     * Sends one request for all sign-up paths. The referral value always comes from the refCode
     * field, and the picture is a local path for manual sign-up or a URL for social sign-up.
     */
    private void register(String url, String email, String username, String pass, String dob, String ref_code, String picture, String unique_id, String loginType) {
        // The progress dialog shown here is removed in onTaskCompleted once the reply arrives.
        Util.showDialog(this, false);

        HashMap<String, String> map = new HashMap<>();
        map.put("url", url);
        map.put("email", email);
        map.put("name", username);
        map.put("login_by", loginType);
        map.put("device_type", "android");
        map.put("device_token", "device_token");
        map.put("ref", refCode.getText().toString());

        // An empty unique_id marks manual sign-up, which sends dob and password. A non-empty id
        // marks social sign-up, which sends the provider id and picture URL instead, and keeps
        // the id for the session.
        if (unique_id.equals("")) {
            map.put("dob", dob);
            map.put("password", pass);
        } else {
            socialId = unique_id;
            map.put("social_unique_id", unique_id);
            map.put("picture", picture);
        }

        // Multipart is used only for manual sign-up with a non-null picture. For example, manual
        // sign-up with imagePath null goes as a plain POST, manual sign-up after picking a photo
        // goes multipart, and every social sign-up goes as a plain POST.
        if (picture != null && unique_id.equals("")) {
            map.put("picture", picture);
            // Request code 1 is the code onTaskCompleted checks before reading the reply.
            new MultiPartRequester(SignUpActivity.this, map, 1, SignUpActivity.this);
        } else
            new HttpRequester(SignUpActivity.this, Util.POST, map, 1, SignUpActivity.this);

    }

    private void showDatePickerDialog() {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard of the focused view before the dialog opens.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        today = Calendar.getInstance();
        final SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        // DatePicker months are zero-based like Calendar's, so no adjustment is needed; a picked
        // day 5, month index 2, year Y is shown as 05-03-Y.
        pickerDialog = new DatePickerDialog(SignUpActivity.this, (view, year, month, dayOfMonth) -> {
            newDate = Calendar.getInstance();
            newDate.set(year, month, dayOfMonth);
            et_rdob.setText(format.format(newDate.getTime()));
        }, today.get(Calendar.YEAR) - 13, today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        // Min 13 year old
        today.add(Calendar.YEAR, -13);
        // The latest selectable day is today's date thirteen years back, and the dialog opens on
        // that same day.
        pickerDialog.getDatePicker().setMaxDate(today.getTimeInMillis());
        pickerDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (client != null) {
            // Every result reaches the Twitter client first, so its authorize flow completes
            // whatever the switch below does.
            client.onActivityResult(requestCode, resultCode, data);
        }

        switch (requestCode) {
            // Matches RC_SIGN_IN; nothing is done beyond the Twitter client call above.
            case 0:
                break;
            case IMAGE_REQUEST_CODE:
                // From R on, a camera capture comes back RESULT_OK with null data or an intent
                // without a Uri, so the path saved in loadImage() is used, while a gallery pick
                // carries a Uri. Below R a null intent does nothing, and an intent without a Uri
                // falls back to the camera path. Only RESULT_OK is read.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (resultCode == RESULT_OK && (data == null || data.getData() == null)) {
                        setProfileImage(currentPhotoPath);
                    } else if (resultCode == RESULT_OK) {
                        setProfileImage(UploadVideo.getPath(getApplicationContext(), data.getData()));
                    }
                } else if (resultCode == RESULT_OK && data != null) {
                    if (data.getData() != null) {
                        setProfileImage(UploadVideo.getPath(getApplicationContext(), data.getData()));
                    } else {
                        setProfileImage(currentPhotoPath);
                    }
                }
                break;
            default:
                // Any other code, including the Facebook login result, goes to callbackManager,
                // which fires the callback registered in onCreate.
                callbackManager.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Stores the path that register sends as the picture, clears the view's background and loads
     * the image with Glide.
     */
    private void setProfileImage(String path) {

        imagePath = path;
        profile_image.setBackground(null);
        Glide.with(this).load(imagePath).into(profile_image);

    }

    /**
     * Asks for Util.permissions under request code 500, which onRequestPermissionsResult checks.
     */
    private void requestPermissions() {
        if (Util.hasPermissions(SignUpActivity.this))
            ActivityCompat.requestPermissions(SignUpActivity.this, Util.permissions, 500);
        else
            ActivityCompat.requestPermissions(SignUpActivity.this, Util.permissions, 500);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // One denied entry is enough to show the error dialog, and break keeps it to one dialog;
        // an empty result array shows nothing.
        if (requestCode == 500) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    showErrorDialog();
                    break;
                }
            }
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * GRANT asks for the permissions again, so each new denial brings this dialog back, while
     * IGNORE only closes it.
     */
    private void showErrorDialog() {

        new AlertDialog.Builder(SignUpActivity.this, R.style.AppTheme_Dialog).setMessage("Can't work the application without granting the permissions")
                .setPositiveButton("GRANT", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions();
                    }
                })
                .setNegativeButton("IGNORE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create().show();
    }

    @Override
    public void onTaskCompleted(String response, int requestCode) {
        // Clears the dialog shown in register whatever the outcome.
        Util.removeDialog();
        if (requestCode == 1) {
            try {
                JSONObject jsonObject = new JSONObject(response);

                String success = jsonObject.optString("success");
                // A missing "success" key reads as "" and is treated as a failure. A boolean true
                // reads as "true": the session is kept and the app moves on as after sign-in.
                if (!success.equals("true")) {

                    // Clearing both social sessions makes the next social attempt log in again
                    // instead of reusing a rejected session.
                    if (TwitterCore.getInstance() != null) {
                        TwitterCore.getInstance().getSessionManager().clearActiveSession();
                    }

                    if (LoginManager.getInstance() != null) {
                        LoginManager.getInstance().logOut();
                    }

                    // optString turns a numeric code into text, so 101 sent as a number or a
                    // string both match. Code 101 clears every field and the picture, 503 opens
                    // the email verification dialog, and any other code shows error_messages.
                    if (jsonObject.optString("error_code").equalsIgnoreCase("101")) {
                        et_rname.setText("");
                        et_rpassword.setText("");
                        et_confirmPassword.setText("");
                        et_rdob.setText("");
                        et_remail.setText("");
                        refCode.setText("");
                        imagePath = "";
                        Util.showSnackbar(findViewById(R.id.rootLayout),jsonObject.optString("error_messages"));
                    } else if (jsonObject.optString("error_code").equalsIgnoreCase("503")) {
                        emailVerifyDialog();
                    } else {
                        Util.showSnackbar(findViewById(R.id.rootLayout),jsonObject.optString("error_messages"));
                    }
                } else {
                    // socialId holds the id from the last social register call and is passed along
                    // with the reply.
                    signedIn(jsonObject, socialId);
                }
            } catch (JSONException e) {
                // A reply that is not valid JSON lands here and shows the try-again message.
                e.printStackTrace();
                Util.showSnackbar(findViewById(R.id.rootLayout), getString(R.string.try_again));
            }
        }
    }
}

/*
 * Lets a signed-in user change their password. The three fields are checked for length and a
 * confirmation dialog is shown. Only on OK does a progress dialog open and the request go out with
 * the stored user id and token. The reply arrives in onTaskCompleted under service code 4. A
 * success, or one of the listed error codes, leads to logout, which clears the stored session and
 * restarts at SignInActivity with the task cleared, revoking Facebook permissions first when the
 * stored login type is "facebook".
 */
package com.app.earneo.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.app.earneo.AppController;
import com.app.earneo.R;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity implements AsyncTaskCompleteListener , GoogleApiClient.OnConnectionFailedListener{
    private EditText confirmPasswordField,newPasswordField,oldPasswordField;
    private Button change;
    private CoordinatorLayout rootLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppEventsLogger.activateApp(AppController.getInstance());
        setContentView(R.layout.activity_change_password);
        SpannableString ss = new SpannableString(getString(R.string.changepassword));
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent));
        ss.setSpan(foregroundColorSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        oldPasswordField = findViewById(R.id.oldpassword);
        newPasswordField = findViewById(R.id.newpassword);
        confirmPasswordField = findViewById(R.id.confirmpassword);
        rootLayout = findViewById(R.id.rootLayout);
        change = findViewById(R.id.button_change);
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePassword();
            }
        });
    }

    /**
     * Runs only when Util.isConnected reports a connection; otherwise it returns without any
     * message. Each field is trimmed and must hold at least 6 characters. The checks run old, new,
     * confirm in that order, so only the first short field produces a snackbar. For example "
     * abc12 " trims to "abc12", length 5, and is rejected. The values are captured as finals so
     * the dialog's OK handler can send them later.
     */
    private void changePassword() {
        if (Util.isConnected(this)) {
            Boolean cancel = false;
            final String oldpass = oldPasswordField.getText().toString().trim();
            final String newpassword = newPasswordField.getText().toString().trim();
            final String confirmpass = confirmPasswordField.getText().toString().trim();
            if (oldpass.length() < 6 ) {
                Util.showSnackbar(rootLayout, getResources().getString(R.string.passworderror));
                cancel = true;
            } else if (newpassword.length() < 6 ) {
                Util.showSnackbar(rootLayout, getResources().getString(R.string.passworderror));
                cancel = true;
            } else if (confirmpass.length() < 6 ) {
                Util.showSnackbar(rootLayout, getResources().getString(R.string.passworderror));
                cancel = true;
            }
            // Nothing is sent until the user confirms; NO only cancels the dialog and leaves the
            // fields as they are.
            if (!cancel) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this,R.style.AppTheme_Dialog)
                        .setMessage("Are you sure to change password?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // The progress dialog opened here is closed by Util.removeDialog
                                // at the start of onTaskCompleted.
                                Util.showDialog(ChangePasswordActivity.this,false);
                                updateCall("https://api.videohub.example/userApi/changePassword", oldpass, newpassword, confirmpass);
                            }
                        })
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        });
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow closes this screen; the item is still passed to the superclass afterwards.
        if (id == android.R.id.home) {
            // app icon in action bar clicked
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Every request carries the id and token from PrefHelper alongside the three passwords, and
     * the endpoint rides in the same map under "url". The 4 passed to HttpRequester comes back as
     * serviceCode so onTaskCompleted can tell this reply apart.
     */
    private void updateCall(String url,String oldPass, String newPass, String confirmNew) {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", url);
        params.put("id",PrefHelper.getInstance().getID());
        params.put("token", PrefHelper.getInstance().getToken());
        params.put("old_password", oldPass);
        params.put("password", newPass);
        params.put("password_confirmation", confirmNew);

        new HttpRequester(this, Util.POST, params, 4, this);
    }

    @Override
    public void onTaskCompleted(String response, int serviceCode) {
        // Dismisses the progress dialog before parsing, so it closes even when the reply is not
        // valid JSON; in that case only a stack trace is printed and the user sees no message.
        Util.removeDialog();
        switch (serviceCode) {
            case 4:
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // success is compared as the string "true", so a JSON boolean true also
                    // matches through optString. A missing key yields an empty string and falls
                    // through to the error-code checks.
                    if (jsonObject.optString("success").equals("true")) {
                        Util.showSnackbar(rootLayout, jsonObject.optString("message"));
                        // After a successful change the session is ended and the user is sent back
                        // to sign in.
                        logout();
                    } else if (jsonObject.optInt("error_code") == 103 || jsonObject.optInt("error_code") == 104 || jsonObject.optInt("error_code") == 9001) {
                        // The backend no longer accepts this session.
                        logout();
                    } else {
                        // Any other failure shows the server's error_messages text and keeps the
                        // user on this screen.
                        Util.showSnackbar(rootLayout, jsonObject.optString("error_messages"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }


    @Override
    public void logoutfromFacebook() {
        if (AccessToken.getCurrentAccessToken() == null) {
            return; // already logged out
        }

        // Deletes the app's permissions through the Graph API. The local LoginManager logout
        // happens only in the callback, after that request completes. The call is asynchronous, so
        // logout() carries on without waiting for it.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        LoginManager.getInstance().logOut();
                    }
                }).executeAsync();
    }

    @Override
    public void logout() {
        // Facebook is logged out only when the stored login type equals "facebook".
        if (!PrefHelper.getInstance().getLoginBy().equals("twitter")
                && PrefHelper.getInstance().getLoginBy().equals("facebook")) {
            logoutfromFacebook();
        }
        // Stored session data is cleared before the sign-in screen is started.
        PrefHelper.getInstance().logout();

        Intent intent = new Intent(ChangePasswordActivity.this,SignInActivity.class);
        // CLEAR_TASK together with NEW_TASK drops every activity in the current task, so Back
        // cannot return to a signed-in screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}

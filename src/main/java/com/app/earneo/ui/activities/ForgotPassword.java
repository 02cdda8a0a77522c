/*
 * Asks for an account email and posts it to the password-reset endpoint. A tap hides the keyboard,
 * rejects an empty field and checks the trimmed address with isValidEmail. It then shows a
 * progress dialog and sends the request with service code 3. Whatever the server answers is shown
 * in a snackbar from onTaskCompleted.
 */
package com.app.earneo.ui.activities;

import android.os.Bundle;
import android.widget.EditText;

import com.app.earneo.R;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.utils.Util;
import com.blure.complexview.ComplexView;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword extends BaseActivity implements AsyncTaskCompleteListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_forgot_password);

        final EditText email = findViewById(R.id.femail);
        ComplexView resetpass = findViewById(R.id.button_proceed);
        resetpass.setOnClickListener(view -> {
            Util.hideSoftKeyboard(view, ForgotPassword.this);
            // Emptiness is tested on the untrimmed text, so an all-space entry gets past this
            // check and is then rejected by the pattern with the email error.
            if (email.getText().toString().length()>0){
                if (isValidEmail(email.getText().toString().trim())){
                    Util.showDialog(ForgotPassword.this,false);
                    HashMap<String, String> params = new HashMap<>();
                    params.put("url", "https://api.videohub.example/api/v1/auth/forgot-password");
                    params.put("email", email.getText().toString().trim());
                    forgotPasswordCall(params);
                }else {
                    Util.showSnackbar(ForgotPassword.this,getResources().getString(R.string.emailerror));
                }
            }else {
                Util.showSnackbar(ForgotPassword.this,getResources().getString(R.string.validationerror));
            }
        });
    }

    private void forgotPasswordCall(HashMap<String, String> params) {
        new HttpRequester(this, Util.POST, params, 3, this);
    }

    private boolean isValidEmail(String strEmail) {
        Pattern emailPattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

        Matcher matcher = emailPattern.matcher(strEmail);
        return matcher.matches();
    }

    @Override
    public void onTaskCompleted(String response, int serviceCode) {
        // The service code is not checked, so any reply reaching this listener is parsed the same
        // way.
        Util.removeDialog();
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Both branches show the first entry of data.message. A reply without "data" or
            // "message" is handled like one that is not JSON.
            if (jsonObject.optString("success").equals("true")) {
                Util.showSnackbar(ForgotPassword.this,jsonObject.getJSONObject("data").getJSONArray("message").get(0).toString());
            } else {
                Util.showSnackbar(ForgotPassword.this,jsonObject.getJSONObject("data").getJSONArray("message").get(0).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Util.showSnackbar(ForgotPassword.this, getString(R.string.try_again));
        }
    }
}

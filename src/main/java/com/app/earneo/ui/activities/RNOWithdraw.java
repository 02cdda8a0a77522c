/*
 * Withdraws the user's RNO balance to an address the user types in. On create it shows the cached
 * coin balance and its dollar value, and wires two views that open external pages through
 * ACTION_VIEW. The withdraw button checks the address length, then posts a multipart form with
 * OkHttp. The reply is handled on the UI thread: success, or a reply whose message begins with a
 * set sentence, ends the screen with RESULT_OK, and any other error message is shown in a dialog.
 */
package com.app.earneo.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.app.earneo.R;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class RNOWithdraw extends BaseActivity {
    TextView rnoPoints, rnoUSD;
    EditText rnoAddress;
    LinearLayout rootLayout;
    Button createBep;
    ConstraintLayout stakeLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rno_withdraw);
        rnoPoints = findViewById(R.id.rno_points);
        rnoUSD = findViewById(R.id.rno_usd);
        rnoAddress = findViewById(R.id.rno_address);
        rootLayout = findViewById(R.id.rootLayout);
        createBep = findViewById(R.id.btn_create_bep);
        stakeLayout = findViewById(R.id.stake_constraint);
        // Both values come from PrefHelper's cache, so they show whatever was last stored there
        // rather than a fresh balance.
        rnoPoints.setText(PrefHelper.getInstance().getCoins() + " RNO");
        rnoUSD.setText("$ " + PrefHelper.getInstance().getCoinsUsd());
        clickListeners();
    }

    private void clickListeners() {
        createBep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("https://docs.videoapp.example/the-basics/wallet-creation");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        stakeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("https://staking.videoapp.example");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    public void onBackClick(View view) {
        finish();
    }

    public void onWithDrawClick(View view) {
        // An empty field and a field under 42 characters get different messages. At 42 or more
        // characters the request goes out, with no further check on the text here: 41 characters
        // is rejected and 42 is sent.
        if (rnoAddress.length() == 0) {
            Util.showSnackbar(rootLayout, "Please fill the 'Receiving address' field with correct BNB address!");
        } else if (rnoAddress.length() < 42) {
            Util.showSnackbar(rootLayout, "Please add the valid RNO Address");
        } else {
            walletWithDraw();
        }
    }

    private void walletWithDraw() {
        // The dialog stays up until the failure callback or the response handler calls
        // removeDialog.
        Util.showDialog(this, false);
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
        multipartBodyBuilder.setType(MultipartBody.FORM);
        multipartBodyBuilder.addFormDataPart("id", PrefHelper.getInstance().getID());
        multipartBodyBuilder.addFormDataPart("token", PrefHelper.getInstance().getToken());
        multipartBodyBuilder.addFormDataPart("withdrawalEmail", PrefHelper.getInstance().getEmail());
        multipartBodyBuilder.addFormDataPart("withdrawalAddress", rnoAddress.getText().toString());
        // The memo is always sent empty.
        multipartBodyBuilder.addFormDataPart("withdrawalMemo", "");
        // Authenticates with the stored JWT as a bearer header, while the form also carries the id
        // and token.
        Request request = new Request.Builder()
                .url("https://api.videoapp.example/userApi/wallets/withdrawals")
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + PrefHelper.getInstance().getJwtToken())
                .post(multipartBodyBuilder.build())
                .build();

        // enqueue runs the call on OkHttp's own threads, so each callback below posts its view
        // work to the UI thread with runOnUiThread.
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Falls back to toString() because an IOException's message can be null.
                final String failure_response = e.getMessage() != null ? e.getMessage() : e.toString();
                Log.e("failure Response", failure_response);
                runOnUiThread(() ->
                        Util.showSnackbar(rootLayout, failure_response)
                );
                Util.removeDialog();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body can be read only once, so it is read here on the callback thread and
                // handed to the UI-thread block as a string.
                final String body = response.body().string();
                Log.i("rno", "-->" + body);
                runOnUiThread(() -> {
                            Util.removeDialog();
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                // A success flag of true shows a confirmation dialog before the
                                // screen closes.
                                if (jsonObject.optBoolean("success")) {
                                    new AlertDialog.Builder(RNOWithdraw.this, R.style.AppTheme_Dialog)
                                            .setMessage("Withdrawal under process, please check your email to confirm.")
                                            .setPositiveButton("OK", (dialog, which) -> {
                                                Intent intent = new Intent();
                                                // Lets the caller know a withdrawal went in.
                                                setResult(RESULT_OK, intent);
                                                finish();
                                            }).create().show();
                                } else {
                                    // If "error" is missing, the resulting exception lands in the
                                    // catch below, which shows a general message.
                                    warningDialog(jsonObject.optJSONObject("error").optString("message").trim());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Util.showSnackbar(rootLayout, getString(R.string.try_again));
                            }
                        }
                );
            }
        });
    }

    /**
     * Overrides the base dialog so that its OK button also decides the outcome. A message starting
     * with the thank-you sentence counts as a completed request and ends the screen with
     * RESULT_OK; any other message only closes the dialog.
     */
    @Override
    public void warningDialog(String message) {
        new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                .setMessage(message)
                .setPositiveButton("OK", (dialog, which) -> {
                    if (message.startsWith("Thank you for submitting your withdrawal request.")) {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }).create().show();
    }

}

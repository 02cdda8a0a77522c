/*
 * Shows the signed-in user's referral link and lets them copy it or email it to a friend. It also
 * turns part of an info text into a link to the FAQ page. onCreate binds the views first and only
 * then fills them, since every later step reads those view fields. Emailing posts to the server
 * with service code 92, and onTaskCompleted handles only that code by showing the server's message
 * and hiding the progress indicator.
 */
package com.app.earneo.ui.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.app.earneo.R;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;
import com.bumptech.glide.Glide;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralActivity extends AppCompatActivity implements AsyncTaskCompleteListener {

    TextView info;
    ImageView sendEmail;
    EditText etLink;
    AVLoadingIndicatorView progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral);


        initializeViews();
        setLoggedInUserInfo();
        pasteReferralCode();


        convertToSpannableText();
    }

    /**
     * Builds the share link by appending the stored referral code as the ref query parameter; the
     * same EditText is later read by onCopyClipBoard.
     */
    private void pasteReferralCode() {

        etLink.setText("https://app.example/register?ref="+PrefHelper.getInstance().getReferralCode());

    }

    private void initializeViews() {

        info = findViewById(R.id.tv_info);
        sendEmail = findViewById(R.id.iv_email);
        etLink = findViewById(R.id.et_link);
        progress = findViewById(R.id.progress);
    }

    public void setLoggedInUserInfo() {

        // When no user is logged in the avatar keeps its layout image; otherwise Glide loads the
        // stored picture URL, falling back to ic_user_round if that load fails.
        if (PrefHelper.getInstance().getLoggedInUser()) {

            CircularImageView userIcon = findViewById(R.id.user_icon);
            String url = PrefHelper.getInstance().getPicture();
            Glide.with(this)
                    .load(url)
                    .centerCrop()
                    .error(R.drawable.ic_user_round)
                    .into(userIcon);
        }
    }

    public void onBackClick(View v) {
        finish();
    }

    public void userIconClick(View v) {
        if (PrefHelper.getInstance().getLoggedInUser())
            startActivity(new Intent(ReferralActivity.this, ProfileActivity.class));
        else
            startActivity(new Intent(ReferralActivity.this, SignInActivity.class));
    }

    @Override
    public void onTaskCompleted(String response, int serviceCode) {
        // 92 is the code sendEmail passes to HttpRequester, so completions with any other code are
        // ignored.
        if (serviceCode == 92) {

            try {

                JSONObject jsonObject = new JSONObject(response);
                // Expects a body shaped like {"data":{"message":["..."]}} and shows only the first
                // message; any other shape throws JSONException, which is only logged.
                Toast.makeText(this, jsonObject.getJSONObject("data").getJSONArray("message").get(0).toString(), Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Sits after the catch so the indicator is hidden whether or not parsing succeeded.
            progress.setVisibility(View.GONE);
        }
    }

    public void convertToSpannableText() {
        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void updateDrawState(TextPaint ds) {
                //here you can customize your TextView
                ds.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));

                ds.setUnderlineText(true); //set to false to remove underline
            }

            @Override
            public void onClick(View view) {
                WebViewActivity.start(ReferralActivity.this, "FAQ", "https://docs.app.example/");
            }
        };
        // Only characters 221 to 223 become clickable because the end index 224 is exclusive, so
        // the info string must be at least 224 characters long or setSpan throws
        // IndexOutOfBoundsException.
        SpannableString spannableString = new SpannableString(info.getText().toString());

        // fixed character range of the info text that acts as the link
        spannableString.setSpan(clickableSpan, 221, 224, 0);
        info.setText(spannableString);
        // LinkMovementMethod routes touches on the TextView to the span's onClick; without it the
        // text is styled but not clickable.
        info.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void onCopyClipBoard(View v) {

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The link text is used as both the clip label and its content.
        ClipData clip = ClipData.newPlainText(etLink.getText().toString(), etLink.getText().toString());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(ReferralActivity.this, "Copied", Toast.LENGTH_SHORT).show();
    }

    public void sendEmail(View v) {

        EditText etFriendEmail = findViewById(R.id.et_friend_email);

        // Only emptiness is checked here; any non-empty text is sent to the server as typed.
        if (!etFriendEmail.getText().toString().isEmpty()) {

            progress.setVisibility(View.VISIBLE);

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("url", "https://api.app.example/userApi/referral/email");
            map.put("token", PrefHelper.getInstance().getJwtToken());
            map.put("email", etFriendEmail.getText().toString());
            // Service code 92 ties the response back to onTaskCompleted, and the progress
            // indicator made visible above stays until that callback hides it.
            new HttpRequester(ReferralActivity.this, Util.POST, map, 92, this);

        } else {

            Toast.makeText(ReferralActivity.this, "Please Enter email", Toast.LENGTH_SHORT).show();
        }

    }
}

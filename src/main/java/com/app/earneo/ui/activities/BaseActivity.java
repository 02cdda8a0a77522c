/*
 * Base activity that other screens extend, combining per-activity language switching through
 * LocalizationActivityDelegate, ViewPump view inflation, Vungle rewarded ads and a set of backend
 * calls. Each request method builds a parameter map whose "url" entry names the endpoint, then
 * sends it through HttpRequester with a numeric code. onTaskCompleted switches on that code to
 * store the reply through PrefHelper, open the next screen, or log out. The token-refresh reply
 * chains into the experience request, whose result reaches the UserExperienceCallback set by
 * callback(). The reward flow runs from a repeating timer prompt to loadRewardAd and then addXP,
 * whose reply closes the progress dialog opened when the ad ends.
 */
package com.app.earneo.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;
import com.app.earneo.R;
import com.app.earneo.interfaces.UserExperienceCallback;
import com.app.earneo.models.Category;
import com.app.earneo.models.UserExperience;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.twitter.sdk.android.core.TwitterCore;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.VungleSettings;
import com.vungle.warren.error.VungleException;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity implements OnLocaleChangedListener {

    /**
     * Lifecycle, context and resource calls are forwarded to this delegate, so the activity uses
     * the language chosen through setLanguage.
     */
    private LocalizationActivityDelegate localizationDelegate = new LocalizationActivityDelegate(this);
    private UserExperienceCallback userExperienceCallback;
    /**
     * Set only by rewardAdsTimer and cancelled in onDestroy; it stays null when no timer was
     * started.
     */
    private Timer rewardTimer;
    /**
     * Filled by the category reply (code 84) and then handed to PrefHelper.setCategories.
     */
    List<Category> categoryList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity is registered as listener and the delegate is set up before super.onCreate
        // runs, so the locale hooks below reach this activity.
        localizationDelegate.addOnLocaleChangedListener(this);
        localizationDelegate.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * Must succeed before loadRewardAd does anything, because that method checks
     * Vungle.isInitialized first. An init failure is only logged.
     */
    void initVungle() {
        // Build the SDK settings: 20 MB minimum free space for ads, 21 MB for initialization.
        VungleSettings settings = new VungleSettings.Builder()
                .setMinimumSpaceForAd(20 *1024 * 1024)
                .setMinimumSpaceForInit(21 * 1024 * 1024)
                .setAndroidIdOptOut(false)
                .build();

        // Initialize the Vungle Ads SDK using the Application ID and SDK Settings
        Vungle.init(getString(R.string.app_id), getApplicationContext(), new InitCallback() {
            @Override
            public void onSuccess() {
                // Initialization has succeeded and the SDK is ready to load an ad.
                Log.d("Vungle", "SDK - onSuccess");
            }

            @Override
            public void onError(VungleException e) {
                // Initialization error occurred - exception contains a VungleError.
                Log.d("Vungle", "SDK - onError");
                e.printStackTrace();
            }

            @Override
            public void onAutoCacheAdAvailable(String placementID) {
                // Callback to notify when an ad becomes available for the specified `placementId`.
                Log.d("Vungle", "InitCallback - onAutoCacheAdAvailable\n\t" +
                        "Placement Reference ID = " + placementID);
            }
        }, settings);
    }

    @Override
    public void onResume() {
        super.onResume();
        localizationDelegate.onResume(this);
    }

    @Override
    protected void onDestroy() {
        // Stops the repeating ad prompt so its task no longer posts dialogs once the activity is
        // gone.
        if (rewardTimer != null)
            rewardTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation for every screen that
        // extends this class.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public Context getApplicationContext() {
        // Both overrides go through the delegate, so strings and configuration follow the selected
        // language rather than the system one.
        return localizationDelegate.getApplicationContext(super.getApplicationContext());
    }

    @Override
    public Resources getResources() {
        return localizationDelegate.getResources(super.getResources());
    }

    public final void setLanguage(String language) {
        localizationDelegate.setLanguage(this, language);
    }

    @Override
    public void onBeforeLocaleChanged() {
    }

    @Override
    public void onAfterLocaleChanged() {
    }

    /**
     * The argument is shown as the dialog message. OK opens SignInActivity on top of the current
     * stack without finishing this screen, and Cancel only closes the dialog.
     */
    public void warningDialog(String title) {
        new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                .setMessage(title)
                .setPositiveButton("Ok", (dialog, which) -> {
                    startActivity(new Intent(BaseActivity.this, SignInActivity.class));
                })
                .setNegativeButton("Cancel", (dialog, which) -> {
                    dialog.dismiss();
                })
                .create()
                .show();
    }

    /**
     * Back and outside touches cannot dismiss this dialog. The only way out is OK, which goes to
     * MainActivity with the task cleared.
     */
    public void emailVerifyDialog(){
        new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                .setMessage("We have sent an email with a confirmation link. \nCheck your email address and click on the link to continue.")
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, which) ->intentToMainActivity())
                .create()
                .show();
    }

    void loadCategories() {
        // CATEGORY LIST
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://api.videohub.example/userApi/categories/list");
        // Code 84 selects the category branch of onTaskCompleted when the reply arrives.
        new HttpRequester(getApplicationContext(), Util.POST, params, 84, this::onTaskCompleted);
        Log.i("GET_CATEGORY", "https://api.videohub.example/userApi/categories/list");
    }

    /**
     * Signs in again from stored credentials; the reply is handled under code 2, which saves the
     * returned profile or logs out.
     */
    void loginOnBackground() {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", PrefHelper.getInstance().getEmail());

        // Manual users send email and password to the login endpoint, while Facebook and Twitter
        // users send name and social id to the register endpoint. For any other stored login type,
        // none of these branches runs.
        if (PrefHelper.getInstance().getLoginBy().equalsIgnoreCase("manual")) {
            params.put("url", "https://api.videohub.example/userApi/login");
            params.put("password", PrefHelper.getInstance().getPassword());
            params.put("login_by", "manual");
        } else if (PrefHelper.getInstance().getLoginBy().equalsIgnoreCase("facebook")) {
            params.put("url", "https://api.videohub.example/userApi/register");
            params.put("login_by", "facebook");
            params.put("name", PrefHelper.getInstance().getName());
            params.put("social_unique_id", PrefHelper.getInstance().getSocialId());

        } else if (PrefHelper.getInstance().getLoginBy().equalsIgnoreCase("twitter")) {
            params.put("url", "https://api.videohub.example/userApi/register");
            params.put("login_by", "twitter");
            params.put("name", PrefHelper.getInstance().getName());
            params.put("social_unique_id", PrefHelper.getInstance().getSocialId());
        }
        params.put("device_token", "123456");
        params.put("device_type", "android");

        new HttpRequester(getApplicationContext(), Util.POST, params, 2, this::onTaskCompleted);
    }

    void refreshJwtToken() {
        // JWT TOKEN
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://api.videohub.example/userApi/auth/refresh");
        // Code 87: on success the new token is stored and the experience request follows.
        new HttpRequester(getApplicationContext(), Util.POST, params, 87, this::onTaskCompleted);
    }

    public void getDrawerProfileData() {
        // USER EXPERIENCE
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://api.videohub.example/userApi/userExperience");
        // Uses the activity as context rather than the application context. The reply is handled
        // under code 91.
        new HttpRequester(this, Util.GET, params, 91, this::onTaskCompleted);
    }


    // ====================================================================================
    //  ON API RESPONSE
    // ====================================================================================

    private void onTaskCompleted(String response, int apiCode) {
        // Dispatches each reply by the code its request was sent with, and codes without a case
        // are ignored. JSON that fails to parse is only logged, leaving stored state and the
        // current screen as they were.
        switch (apiCode) {
            // Code 1 has no statements of its own and falls through to code 2's handling.
            case 1:
                /*
                 * login
                 */
            case 2:
                /*
                 * login as background
                 */
                Log.i("onBackground", "-->" + response);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // optString turns a boolean true into "true", so both a boolean and a string
                    // success field pass. Any other value, including a missing field, logs the
                    // user out.
                    if (jsonObject.optString("success").equals("true")) {
                        PrefHelper.getInstance().setPreferences(jsonObject);
                    } else {
                        logout();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;


            case 84:
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    // An empty array skips everything below, so the activity neither navigates nor
                    // finishes.
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject categoryJson = jsonArray.optJSONObject(i);
                            // Each entry becomes a Category that starts unselected; missing keys
                            // give empty strings through optString.
                            Category category = new Category();
                            category.setCategory_id(categoryJson.optString("category_id"));
                            category.setCategory_name(categoryJson.optString("category_name"));
                            category.setSelected(false);

                            categoryList.add(category);
                        }

                        // SET CATEGORIES
                        PrefHelper.getInstance().setCategories(categoryList);

                        // Example: a logged-in user with categories saved but channels not fails
                        // the first test and the second, then opens InterestingChannel. A user who
                        // is not logged in always goes to OnBoarding.
                        if (PrefHelper.getInstance().getLoggedInUser()) {
                            if (PrefHelper.getInstance().isSavedCategories() && PrefHelper.getInstance().isSavedChannels())
                                startActivity(new Intent(BaseActivity.this, MainActivity.class));
                            else if (!PrefHelper.getInstance().isSavedCategories())
                                startActivity(new Intent(BaseActivity.this, InterestingCategory.class));
                            else if (!PrefHelper.getInstance().isSavedChannels())
                                startActivity(new Intent(BaseActivity.this, InterestingChannel.class));

                        } else {
                            startActivity(new Intent(BaseActivity.this, OnBoarding.class));
                        }

                        // Runs for every non-empty reply, after whichever screen was started, so
                        // this activity leaves the stack with a fade.
                        finish();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            case 87:
                // REFRESH JWT TOKEN
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // optBoolean is false when the field is missing, so a reply without success
                    // also logs the user out.
                    if (jsonObject.optBoolean("success")) {
                        PrefHelper.getInstance().setJwtToken(jsonObject.optString("jwt_token"));
                        // The experience request is sent only after the new token has been stored.
                        getDrawerProfileData();
                    } else {
                        logout();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;


            case 91:
                // GET DRAWER PROFILE DATA
                Log.d("USEREXPERIENCE", response);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getJSONObject and getString throw when a key is missing, so a partial reply
                    // skips the callback but still reaches removeDialog below.
                    JSONObject experienceJson = jsonObject.getJSONObject("experience");
                    UserExperience userExperience = new UserExperience();
                    userExperience.setLevel(experienceJson.getString("level"));
                    userExperience.setExperience(experienceJson.getString("experience"));
                    userExperience.setLevelUp(experienceJson.getString("levelUp"));

                    // Requires callback() to have been called before this reply arrives.
                    userExperienceCallback.getValues(userExperience);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs on every code-91 reply, parsed or not, closing any open progress dialog.
                Util.removeDialog();
                break;

            case 101:
                Log.d("XPPoints", response);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The 200 XP in the message is fixed text; no amount is read from the reply.
                    if (jsonObject.optBoolean("success")) {
                        Util.showSnackbar(this, "Congrats! 200XP points added into your account.");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Closes the dialog that the ad-end callback opened just before addXP.
                Util.removeDialog();
                break;
        }
    }

    /**
     * Holds one listener; a later call replaces the earlier one.
     */
    public void callback(UserExperienceCallback callback) {
        userExperienceCallback = callback;
    }

    // LOGOUT
    public void logout() {
        // The social session is cleared before the local preferences, while the stored login type
        // can still be read.
        if (PrefHelper.getInstance().getLoginBy().equals("twitter"))
            TwitterCore.getInstance().getSessionManager().clearActiveSession();
        else if (PrefHelper.getInstance().getLoginBy().equals("facebook"))
            logoutfromFacebook();

        PrefHelper.getInstance().logout();

        Intent intent = new Intent(BaseActivity.this, SignInActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so the user cannot go back to signed-in
        // screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    // LOGOUT FROM FACEBOOK
    public void logoutfromFacebook() {
        // Without a current token there is nothing to revoke.
        if (AccessToken.getCurrentAccessToken() == null) {
            return; // already logged out
        }

        // Revoking the app's permissions and the LoginManager logout run asynchronously, so logout
        // carries on without waiting for them.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                LoginManager.getInstance().logOut();
            }
        }).executeAsync();
    }

    /*
     * Move To Main Activity
     */
    public void intentToMainActivity(){
        Intent intent = new Intent(this, MainActivity.class);
        // These flags drop every activity in the task, leaving MainActivity as the only one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /*
     * Keeps the session of a successful sign-in or social sign-up, then asks for the
     * preferred categories and channels the user has not chosen yet
     */
    void signedIn(JSONObject json, String socialId) {
        // Profile data is stored before any navigation so the next screen can read it. An empty
        // socialId leaves the stored id unchanged.
        PrefHelper.getInstance().setReferralCode(json.optString("referral_code"));
        PrefHelper.getInstance().setPreferences(json);

        if (socialId.length() > 0)
            PrefHelper.getInstance().setSocialId(socialId);
        //Preferred cat and channels

        JSONArray preferredCategories = json.optJSONArray("preferred_categoires");
        JSONArray preferredChannels = json.optJSONArray("preferred_channels");
        // Example: categories holding one entry and an empty channels array fail the first test
        // and the second, then reach intentToInterestingChannels.
        if (preferredCategories.length() > 0 && preferredChannels.length() > 0)
            intentToMainActivity();
        else if (preferredCategories.length() == 0) {
            intentToInterestingCategory();
        } else if (preferredChannels.length() == 0) {
            intentToInterestingChannels();
        }
    }

    /**
     * Both helpers clear the task the same way intentToMainActivity does, so the chosen setup
     * screen starts a fresh stack.
     */
    private void intentToInterestingCategory() {
        Intent categoryIntent = new Intent(this, InterestingCategory.class);
        categoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        categoryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(categoryIntent);
        finish();
    }

    private void intentToInterestingChannels() {
        Intent channelIntent = new Intent(this, InterestingChannel.class);
        channelIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        channelIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(channelIntent);
        finish();
    }

    void rewardAdsTimer() {
        // The task runs on the Timer's own thread, so the dialog is posted through runOnUiThread.
        // The first prompt comes 900000 ms (15 minutes) after this call.
        rewardTimer = new Timer();
        rewardTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                //this repeats every 15 mins
                runOnUiThread(() -> {
                    new AlertDialog.Builder(BaseActivity.this, R.style.AppTheme_Dialog)
                            .setMessage("Hey there! \nWant to level up faster? \nWatch this short ad and score a quick 200 XP! \uD83D\uDE0E\uD83D\uDCA5")
                            .setPositiveButton("watch ads", (dialog, which) -> {
                                // Accepting starts the load-and-play chain; declining waits for
                                // the next timer tick.
                                loadRewardAd();
                            })
                            .setNegativeButton("dismiss", (dialog, which) -> {
                                dialog.dismiss();
                            })
                            .create()
                            .show();
                });
            }
        }, 900000, 900000);
    }

    public void loadRewardAd(){
        // Does nothing when the SDK is not initialised, so initVungle must have succeeded first.
        if(Vungle.isInitialized()){
            Vungle.loadAd(getString(R.string.reward_id), new LoadAdCallback() {
                @Override
                public void onAdLoad(String id) {
                    // Callback for when the ad is loaded successfully.
                    if(Vungle.canPlayAd(getString(R.string.reward_id))){
                        Vungle.playAd(getString(R.string.reward_id),null, new PlayAdCallback() {
                            @Override
                            public void onAdStart(String id) {
                                // Callback for "onAdStart" event
                            }

                            @Override
                            public void onAdEnd(String id, boolean completed, boolean isCTAClicked) {
                                Log.i("completed", "--->"+completed);
                                // Only a completed view earns XP. The progress dialog opened here
                                // is closed by the code-101 reply.
                                if(completed){
                                    Util.showDialog(BaseActivity.this, false);
                                    addXP();
                                }
                            }

                            @Override
                            public void onAdEnd(String id) {
                                // Callback for "onAdEnd" event
                            }

                            @Override
                            public void onAdClick(String id) {
                                // Callback for "onAdClick" event
                            }

                            @Override
                            public void onAdRewarded(String id) {
                                // Callback for "onAdRewarded" event
                            }

                            @Override
                            public void onAdLeftApplication(String id) {
                                // Callback for "onAdLeftApplication" event
                            }

                            @Override
                            public void creativeId(String id) {

                            }

                            @Override
                            public void onAdViewed(String id) {
                                // Callback for "onAdViewed" event
                            }

                            @Override
                            public void onError(String id, VungleException e) {
                                // Callback for "onError" event
                            }
                        });
                    }
                }

                @Override
                public void onError(String id, VungleException exception) {
                    // Callback for when the ad is not loaded correctly.
                }
            });
        }
    }

    // ADD XP
    void addXP() {
        // Sends only the endpoint entry; the reply is handled under code 101, which shows a
        // snackbar on success.
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://api.videohub.example/userApi/userExperience/appAdConsent");
        new HttpRequester(getApplicationContext(), Util.POST, params, 101, this::onTaskCompleted);
    }
}

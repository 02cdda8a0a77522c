/*
 * Wraps one private SharedPreferences file as a process-wide singleton holding the user's profile,
 * session tokens, wallet balances, category cache and app settings. initPrefHelper must run before
 * any getInstance call, which otherwise returns null. Each setter opens its own editor and writes
 * with apply, so readers see the value in memory at once while the disk write happens in the
 * background. setPreferences fills the store from a login response object and logout overwrites
 * most keys with empty or zero values. Getters fall back to their per-key defaults only when a key
 * has never been written.
 */
package com.app.earneo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.earneo.models.Category;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrefHelper {

    /**
     * Single backing store; the Context passed to the constructor is used only to open it and is
     * not kept.
     */
    private SharedPreferences shared_prefs;

    // AUTO PLAY
    private final String AUTO_PLAY            = "auto_play";

    /**
     * Key names inside the prefs file; changing a value here leaves the data stored under the old
     * key unreachable.
     */
    private final String USER_ID              = "user_id";
    private final String EMAIL                = "email";
    private final String PASSWORD             = "password";
    private final String AGE                  = "age";
    private final String DOB                  = "dob";
    private final String MOBILE               = "mobile";
    private final String PICTURE              = "picture";
    private final String CHAT_PICTURE         = "chat_picture";
    private final String ABOUT                = "about";

    private final String DEVICE_TOKEN         = "device_token";
    private final String USER_STATUS          = "user_status";
    private final String PUSH_STATUS          = "push_status";
    private final String SESSION_TOKEN        = "session_token";

    private final String LOGIN_BY             = "login_by";
    private final String NAME                 = "name";
    private final String REFERRAL_CODE        = "referral_code";
    private final String FIRST_TIME_LOGIN     = "first_time_login";

    // CURRENCY
    private final String CURRENCY             = "currency";
    private final String COINS                = "coins";
    private final String COINS_IN_USD         = "coins_in_usd";
    private final String CATEGORIES           = "categories";
    private final String WALLET_ADDRESS       = "walletAddress";
    private final String REFERRAL_BALANCE     = "referralBalance";
    private final String SAVED_CATEGORIES     = "savedCategories";
    private final String SAVED_CHANNELS       = "savedChannels";
    private final String JWT_TOKEN            = "jwtToken";
    private final String SOCIAL_ID            = "socialId";


    /**
     * Created once by initPrefHelper; later calls with another Context keep the first instance.
     */
    private static PrefHelper helper = null;

    private PrefHelper(Context context) {
        // Opens the file named "earneotube" in MODE_PRIVATE; every accessor reads and writes this
        // one file.
        shared_prefs = context.getSharedPreferences("earneotube", Context.MODE_PRIVATE);
    }

    public static void initPrefHelper(Context context) {
        if (helper == null) {
            helper = new PrefHelper(context);
        }
    }

    public static PrefHelper getInstance() {
        // Returns null if initPrefHelper has not run yet, so callers that chain a getter would
        // then throw.
        return helper;
    }

    public boolean getAUTO_PLAY()    { return shared_prefs.getBoolean(AUTO_PLAY, false); }
    public void setAUTO_PLAY(boolean autoPlay) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putBoolean(AUTO_PLAY, autoPlay);
        editor.apply();
    }

    public void putDeviceToken(String device_token) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(DEVICE_TOKEN, device_token);
        editor.apply();
    }

    public String getDeviceToken() {
        // The null default lets a caller tell a token that was never stored apart from one stored
        // as an empty string.
        return shared_prefs.getString(DEVICE_TOKEN, null);
    }
    
    public void putCoins(String coins) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(COINS, coins);
        editor.apply();
    }
    
    /**
     * Coins and referral balance default to "" and logout resets them to "", while coins in USD
     * uses "0" for both.
     */
    public String getCoins() { return shared_prefs.getString(COINS, ""); }

    public void putWalletAddress(String walletAddress) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(WALLET_ADDRESS, walletAddress);
        editor.apply();
    }

    public void putReferralBalance(String referralBalance) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(REFERRAL_BALANCE, referralBalance);
        editor.apply();
    }

    public String getReferralBalance() { return shared_prefs.getString(REFERRAL_BALANCE, ""); }

    public String getWalletAddress() { return shared_prefs.getString(WALLET_ADDRESS, ""); }

    public void putCoinsInUsd(String coinsInUsd) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(COINS_IN_USD, coinsInUsd);
        editor.apply();
    }
    
    /**
     * putCoinsInUsd accepts any string, so this can return "NaN" when the wallet response lacked a
     * number.
     */
    public String getCoinsUsd() { return shared_prefs.getString(COINS_IN_USD, "0"); }

    public void putLoggedIn(boolean loggedIn) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        // putLoggedIn and getLoggedInUser share the FIRST_TIME_LOGIN key: setPreferences writes
        // true, logout writes false, and an unset key reads as false.
        editor.putBoolean(FIRST_TIME_LOGIN, loggedIn);
        editor.apply();
    }

    public boolean getLoggedInUser() {
        return shared_prefs.getBoolean(FIRST_TIME_LOGIN, false);
    }

    public void setEmail(String email) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(EMAIL, email);
        editor.apply();
    }

    public String getEmail() {
        return shared_prefs.getString(EMAIL, null);
    }

    public void setReferralCode(String referral_code) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(REFERRAL_CODE, referral_code);
        editor.apply();
    }

    public String getReferralCode() {
        return shared_prefs.getString(REFERRAL_CODE, null);
    }

    public void setMobile(String mobile) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(MOBILE, mobile);
        editor.apply();
    }

    public String getMobile() {
        // The fallback text appears only if the key was never written; after logout, setMobile("")
        // makes this return "". getName's "No User" works the same way.
        return shared_prefs.getString(MOBILE, "Mobile Number Not Available");
    }

    public void setDob(String dob) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(DOB, dob);
        editor.apply();
    }

    public String getDob() {
        return shared_prefs.getString(DOB, "");
    }

    public void setName(String name) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(NAME, name);
        editor.apply();
    }

    public String getName() {
        return shared_prefs.getString(NAME, "No User");
    }

    public void setID(String id) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(USER_ID, id);
        editor.apply();
    }

    public String getID() {
        return shared_prefs.getString(USER_ID, "");
    }

    public void setPicture(String picture) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(PICTURE, picture);
        editor.apply();
    }

    public String getPicture() {
        return shared_prefs.getString(PICTURE, null);
    }

    public void setChatPicture(String chat_picture) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(CHAT_PICTURE, chat_picture);
        editor.apply();
    }

    public String getChatPicture() {
        return shared_prefs.getString(CHAT_PICTURE, null);
    }

    public void setAge(String age) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(AGE, age);
        editor.apply();
    }

    public String getAge() {
        return shared_prefs.getString(AGE, "0");
    }

    public void setUserStatus(int user_status) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putInt(USER_STATUS, user_status);
        editor.apply();
    }

    public int getUserStatus() {
        // -1 means no status was ever stored; setPreferences writes 0 when the response has no
        // user_type.
        return shared_prefs.getInt(USER_STATUS, -1);
    }

    public void setPushStatus(int push_status) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putInt(PUSH_STATUS, push_status);
        editor.apply();
    }

    public boolean getPushStatus() {
        // Only a stored 1 reads as true; 0, any other number and the unset default -1 all read as
        // false.
        return shared_prefs.getInt(PUSH_STATUS, -1) == 1;
    }

    public void setLoginBy(String login_by) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(LOGIN_BY, login_by);
        editor.apply();
    }

    public String getLoginBy() {
        return shared_prefs.getString(LOGIN_BY, null);
    }

    public void setToken(String token) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        // Both the remove and the put go into the same editor, and the later put wins, so the key
        // ends up holding the new token.
        editor.remove(SESSION_TOKEN);
        editor.putString(SESSION_TOKEN, token);
        editor.apply();
    }

    public String getToken() {
        return shared_prefs.getString(SESSION_TOKEN, "");
    }
    public void setJwtToken(String token) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(JWT_TOKEN, token);
        editor.apply();
    }

    public String getJwtToken() {
        return shared_prefs.getString(JWT_TOKEN, "");
    }

    public void setUserAbout(String about) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(ABOUT, about);
        editor.apply();
    }

    public String getUserAbout() {
        return shared_prefs.getString(ABOUT, "About Yourself");
    }

    public void setPassword(String password) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(PASSWORD, password);
        editor.apply();
    }

    public String getPassword() {
        return shared_prefs.getString(PASSWORD, "");
    }

    public void setSocialId(String socialId) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(SOCIAL_ID, socialId);
        editor.apply();
    }
    public String getSocialId() {
        return shared_prefs.getString(SOCIAL_ID, "");
    }

    /**
     * Each setter commits on its own, so the order of these calls does not matter. AUTO_PLAY,
     * DEVICE_TOKEN, USER_STATUS, PUSH_STATUS, CHAT_PICTURE, ABOUT, REFERRAL_CODE, CURRENCY and
     * CATEGORIES keep their values.
     */
    public void logout() {
        setID("");
        setName("");
        setEmail("");
        setPicture("");
        setToken("");
        setJwtToken("");
        setPassword("");
        setMobile("");
        setLoginBy("");
        setAge("0");
        setDob("");
        putLoggedIn(false);
        setSavedChannels(false);
        setSavedCategories(false);
        putWalletAddress("");
        putCoins("");
        putCoinsInUsd("0");
        putReferralBalance("");
        setSocialId("");
    }

    public void setPreferences(JSONObject data) {
        // optString returns "" for a missing key, so absent fields overwrite any stored value with
        // an empty string.
        setID(data.optString("id"));
        setName(data.optString("name"));
        setEmail(data.optString("email"));
        setPicture(data.optString("picture"));
        setToken(data.optString("token"));
        setJwtToken(data.optString("jwt_token"));
        setMobile(data.optString("mobile"));
        setLoginBy(data.optString("login_by"));
        setAge(data.optString("age"));
        setDob(data.optString("dob"));
        putLoggedIn(true);

        // A missing or empty user_type becomes "0", and "2" is stored as 2. A non-numeric value
        // makes parseInt throw out of this method after the keys above are already written, so
        // setPushStatus and the saved flags are skipped.
        String userType = !data.optString("user_type").equals("") ? data.optString("user_type") : "0";
        setUserStatus(Integer.parseInt(userType));

        String pushStatus = !data.optString("push_status").equals("") ? data.optString("push_status") : "0";
        setPushStatus(Integer.parseInt(pushStatus));


        // These flags are only ever raised here; an absent or empty array leaves the earlier
        // value, and logout is what resets them to false.
        JSONArray preferredCategories = data.optJSONArray("preferred_categoires");
        JSONArray preferredChannels = data.optJSONArray("preferred_channels");

        if (preferredCategories != null && preferredCategories.length() > 0)
            setSavedCategories(true);

        if (preferredChannels != null && preferredChannels.length() > 0)
            setSavedChannels(true);

    }

    public String getCurrency() {
        return shared_prefs.getString(CURRENCY, "");
    }

    public void setCurrency(String currency) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(CURRENCY, currency);
        editor.apply();
    }


    public void setCategories(List<Category> categories) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        // A null list is stored as "", which getCategoriesList reads back as an empty list.
        editor.putString(CATEGORIES, categories != null ? new Gson().toJson(categories) : "");
        editor.apply();
    }

    public List<Category> getCategoriesList() {
        List<Category> listCategories = new ArrayList<>();
        String categoriesJson = shared_prefs.getString(CATEGORIES, "");

        // An empty string yields a fresh empty list. Otherwise Gson uses the TypeToken to rebuild
        // Category elements, and malformed JSON makes Gson throw.
        if(!categoriesJson.isEmpty()) {
            listCategories = new Gson().fromJson(categoriesJson, new TypeToken<List<Category>>(){}.getType());
        }

        return listCategories;
    }

    public boolean isSavedCategories() {
        return shared_prefs.getBoolean(SAVED_CATEGORIES, false);
    }

    public void setSavedCategories(boolean savedCategories) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putBoolean(SAVED_CATEGORIES, savedCategories);
        editor.apply();
    }

    public boolean isSavedChannels() {
        return shared_prefs.getBoolean(SAVED_CHANNELS, false);
    }

    public void setSavedChannels(boolean savedChannels) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putBoolean(SAVED_CHANNELS, savedChannels);
        editor.apply();
    }

}

package com.app.earneo;

import android.content.Context;

import androidx.core.content.FileProvider;

import com.app.earneo.models.Category;
import com.app.earneo.utils.PrefHelper;
import com.twitter.sdk.android.core.TwitterCore;
import com.vungle.warren.Vungle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/**
 * Base of the tests: the backend replacement runs and is re-seeded before each test, and the app's
 * session store starts empty, as on a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

    @Before
    public void freshInstall() throws Exception {
        Backend.start();
        // Re-seeds the backend data so no test sees another's changes.
        Backend.reset();
        // PrefHelper keeps the first Context it is given for the whole JVM: hand it this test's application.
        Field helper = PrefHelper.class.getDeclaredField("helper");
        helper.setAccessible(true);
        // Clearing the static field makes initPrefHelper build a new helper.
        helper.set(null, null);
        Context app = RuntimeEnvironment.getApplication();
        // commit, not apply, so the clear is written before PrefHelper is created again.
        app.getSharedPreferences("earneotube", Context.MODE_PRIVATE).edit().clear().commit();
        PrefHelper.initPrefHelper(app);
        // FileProvider caches each authority's roots, which hold the first test's cache folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Material's snackbar queue is JVM-wide: an earlier test's snackbar would hold back this test's.
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
        // The ads and Twitter stand-ins answer "no ad" / "no session" unless a test says otherwise.
        Vungle.setAdAvailableForTest(false);
        TwitterCore.setSessionForTest(null, null);
    }

    /** A form POST to the backend, as the app sends it; the answer as text. */
    protected static String post(String path, Map<String, String> form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            // Pairs are joined as key=value with '&'. URLEncoder turns a space into '+'. An empty
            // form sends an empty body.
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://api.videohub.example" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A non-2xx answer makes getInputStream throw instead of returning the error body.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString("UTF-8");
        }
    }

    /** Stores the categories and a signed-in user the way Splash and SignIn do. */
    protected static void signIn(String email, String password) throws Exception {
        // Categories are stored before the login, in the same order the app's own screens follow.
        JSONArray array = new JSONArray(post("/userApi/categories/list", Map.of()));
        List<Category> categories = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Category category = new Category();
            category.setCategory_id(array.getJSONObject(i).optString("category_id"));
            category.setCategory_name(array.getJSONObject(i).optString("category_name"));
            categories.add(category);
        }
        PrefHelper.getInstance().setCategories(categories);
        JSONObject login = new JSONObject(post("/userApi/login",
                Map.of("email", email, "password", password, "login_by", "manual", "device_type", "android", "device_token", "123456")));
        PrefHelper.getInstance().setPassword(password);
        PrefHelper.getInstance().setReferralCode(login.optString("referral_code"));
        PrefHelper.getInstance().setPreferences(login);
    }
}

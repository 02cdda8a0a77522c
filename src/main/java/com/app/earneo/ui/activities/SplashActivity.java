/*
 * Sets up the splash screen. It shows the splash layout drawn with no window limits and sets a
 * permit-all StrictMode thread policy on the main thread. It starts a background login when the
 * stored user is marked as logged in, then calls loadCategories. It also logs two environment
 * checks. loadConfigData posts a configuration request with the stored id and token, then calls
 * loadCategories once the reply parses as JSON.
 */
package com.app.earneo.ui.activities;

import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.WindowManager;

import com.app.earneo.R;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.utils.ConfigParser;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  The Splash screen of the application.
 */
public class SplashActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // permitAll turns off every thread policy check for this thread, so network or disk work
        // on the main thread raises no StrictMode penalty.
        StrictMode.setThreadPolicy(policy);
        if(PrefHelper.getInstance().getLoggedInUser()) {
            loginOnBackground();
        }

        loadCategories();

        Log.e("isProbablyRunning","-->"+ Util.isEmulator());
        Log.e(".onBlueStacks","-->"+ onBlueStacks());
    }

    // Detects BlueStacks by its shared folder on external storage
    Boolean onBlueStacks() {
        // Builds the path external storage root/windows/BstSharedFolder; the method returns only
        // whether that path exists.
        String filename = Environment.getExternalStorageDirectory().toString() + File.separatorChar + "windows" + File.separatorChar + "BstSharedFolder";
        File file = new File(filename);
        if (file.exists())
            return true;
        else
            return false;
    }

    void loadConfigData(){

        String id = PrefHelper.getInstance().getID();
        String token = PrefHelper.getInstance().getToken();
        if(!id.equals("") && id!=null && !token.equals("") && token!=null){
            HashMap<String, String> params = new HashMap<>();
            params.put("url", "https://api.videoapp.example/project/configurations");
            params.put("id", id);
            params.put("token", token);
            // Code 74 is passed, but this lambda receives only this reply and never reads
            // requestCode.
            new HttpRequester(getApplicationContext(), Util.POST, params, 74, (result, requestCode) -> {
                try {
                    JSONObject config = new JSONObject(result);
                    if (config.optString("success").equals("true")) {
                        // The data object goes through ConfigParser only on success, and the
                        // result is only logged.
                        Log.d("CONFIG", String.valueOf(ConfigParser.getConfig(config.optJSONObject("data"))));
                    }
                    // Runs after any reply that parses, whether it succeeded or not; a
                    // JSONException skips it.
                    loadCategories();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        }

    }

}

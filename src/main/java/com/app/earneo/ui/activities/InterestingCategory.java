/*
 * Lets the user mark categories from the list stored in preferences and sends the chosen ids with
 * the stored id and token. Save checks connectivity, collects the selected ids, opens a dialog and
 * sends them; the reply closes the dialog and, on success, marks categories saved in preferences
 * before routing on. Failure codes 103, 104 and 9001 log the user out; other failures show the
 * server's message.
 */
package com.app.earneo.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.R;
import com.app.earneo.adapters.CategoryAdapter;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.models.Category;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First-login picker of the categories the user likes. Saving (request 85) stores them on the
 * server, then goes on to the channel picker unless channels are saved already.
 */
public class InterestingCategory extends BaseActivity implements AsyncTaskCompleteListener {

    private CoordinatorLayout rootLayout;
    private CategoryAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interesting_category);

        rootLayout = findViewById(R.id.rootLayout);
        RecyclerView categoryView = findViewById(R.id.category_list);
        // Two columns of category tiles.
        categoryView.setLayoutManager(new GridLayoutManager(this, 2));
        // Selection mode: a tap toggles the category's selected flag.
        adapter = new CategoryAdapter(this, PrefHelper.getInstance().getCategoriesList(), false);
        categoryView.setAdapter(adapter);

        findViewById(R.id.button_save).setOnClickListener(v -> saveCategories());
    }

    /**
     * Offline, only the network alert is shown and nothing is sent.
     */
    private void saveCategories() {
        if (Util.isConnected(this)) {
            List<String> ids = new ArrayList<>();
            // The adapter's list carries the selected flags toggled on screen; only flagged
            // categories are sent.
            for (Category category : adapter.getCategoryList()) {
                if (category.isSelected())
                    ids.add(category.getCategory_id());
            }

            // An empty selection stops here, before any dialog opens or request is sent.
            if (ids.isEmpty())
                Util.showSnackbar(rootLayout, "Please select at least one category");
            else {
                // This dialog is closed by Util.removeDialog at the start of onTaskCompleted.
                Util.showDialog(this, false);
                HashMap<String, String> params = new HashMap<>();
                params.put("url", "https://api.videohub.example/userApi/preferred_categories/save");
                params.put("id", PrefHelper.getInstance().getID());
                params.put("token", PrefHelper.getInstance().getToken());
                // Example: selected ids 3 and 7 are sent as "3,7", in list order.
                params.put("category_ids", TextUtils.join(",", ids));
                new HttpRequester(this, Util.POST, params, 85, this);
            }
        } else
            Util.showNetworkAlert(this, R.string.nointernet);
    }

    @Override
    public void onTaskCompleted(String response, int serviceCode) {
        // Closes the dialog for every reply before the request code is checked, so even a
        // malformed reply does not leave it open.
        Util.removeDialog();
        switch (serviceCode) {
            case 85:
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optString("success").equals("true")) {
                        // The saved flag is written before navigating, whichever screen comes
                        // next.
                        PrefHelper.getInstance().setSavedCategories(true);
                        // Goes on as BaseActivity routes a signed-in user.
                        if (!PrefHelper.getInstance().isSavedChannels()) {
                            startActivity(new Intent(this, InterestingChannel.class));
                            // finish removes this picker, so Back from the channel picker does not
                            // return here.
                            finish();
                        } else
                            intentToMainActivity();
                    } else if (jsonObject.optInt("error_code") == 103 || jsonObject.optInt("error_code") == 104 || jsonObject.optInt("error_code") == 9001) {
                        // Codes 103, 104 and 9001 log out instead of showing a message.
                        logout();
                    } else {
                        Util.showSnackbar(rootLayout, jsonObject.optString("error_messages"));
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged; the user stays here and can save again.
                    e.printStackTrace();
                }
                break;
        }
    }
}

/*
 * Shows one channel's page. The channel id comes from a view link or an intent extra, the channel
 * details are requested, and three tab helpers plus an about page are placed in a ViewFlipper that
 * a RadioGroup switches. Every request carries an integer call code, and its response comes back
 * to onTaskCompleted, which dispatches on that code. The code 20 response fills channelObj and the
 * copied fields that updateUI draws. Subscribe and unsubscribe responses then adjust isSubscribed
 * and subCount, and the block-list response sets userBlock and commentatorId for the report menu.
 * The block list is requested only after the channel details arrive, because matching needs the
 * owner's user id.
 */
package com.app.earneo.ui.fragments.channel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.app.earneo.R;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.models.Channel;
import com.app.earneo.networking.HttpDeleteRequester;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.ui.activities.BaseActivity;
import com.app.earneo.ui.activities.CreateChannel;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;
import com.bumptech.glide.Glide;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Call codes used here are 20 for channel details, 43 for subscribe, 44 for unsubscribe, 46 for
 * report or block, 63 for delete, 99 for the blocked list and 100 for unblock.
 */
public class ChannelView extends BaseActivity implements RadioGroup.OnCheckedChangeListener, AsyncTaskCompleteListener {
    TextView channelName;
    CircularImageView channelImage;
    ImageView channelCover;
    Button subscribe;
    TextView subscriberCount, videoCount;
    TextView descriptionText;
    ViewFlipper viewFlipper;
    /**
     * Starts empty and is replaced by the channel description from the code 20 response, which
     * updateUI renders as HTML.
     */
    private String description = "";
    /**
     * Set by handleIntent and used in every channel-specific request, including the three tab
     * loads in onCreate.
     */
    private String channel_id = "";
    CoordinatorLayout rootLayout;
    ImageButton delete, edit;
    /**
     * Stays null until a successful code 20 response, so the link handlers check for null before
     * using it.
     */
    Channel channelObj;
    private int vidCount = 0;
    /**
     * Holds the id of the blocked-list entry that matches this channel's owner, not the owner's
     * user id; unblockUser sends it as report_id, and it is reset to 0 after a successful unblock.
     */
    private int commentatorId = 0;

    /**
     * Taken from is_subscribed in the code 20 response and flipped by the 43 and 44 responses; it
     * decides whether tapping subscribe asks to unsubscribe.
     */
    boolean isSubscribed = false;
    /**
     * Set to true when the blocked list contains this channel's owner; the report menu then offers
     * "Unblock user" instead of a block confirmation.
     */
    boolean userBlock = false;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.channel_view);

        // Must run before getChannelData and the tab loads, since every request URL or call here
        // uses channel_id.
        handleIntent(getIntent());
        // The request starts before the views are looked up. This works only because its
        // response arrives later through onTaskCompleted, after onCreate has finished.
        getChannelData();

        channelName = findViewById(R.id.channel_name);
        channelImage = findViewById(R.id.channelImage);
        channelCover = findViewById(R.id.cover);

        subscribe = findViewById(R.id.subscribe_button);
        subscriberCount = findViewById(R.id.subscriber_count);
        delete = findViewById(R.id.delete);
        edit = findViewById(R.id.edit);
        videoCount = findViewById(R.id.videos_count);
        descriptionText = findViewById(R.id.description);
        viewFlipper = findViewById(R.id.view_flipper);
        rootLayout = findViewById(R.id.rootLayout);

        // Each helper gets its own layout inside the flipper and loads data for the same
        // channel_id; the flipper's child order must match the indices used in onCheckedChanged.
        ChannelHome homeTab = new ChannelHome();
        homeTab.initializeVariable(findViewById(R.id.channel_home), this, getSupportFragmentManager());
        homeTab.getChannelHome(channel_id);

        ChannelVideos videosTab = new ChannelVideos();
        videosTab.initializeVariable(findViewById(R.id.channel_videos), this, getSupportFragmentManager());
        videosTab.getChannelVideos(channel_id);

        ChannelPlaylist playlistTab = new ChannelPlaylist();
        playlistTab.initializeVariable(findViewById(R.id.channel_playlist), this);
        playlistTab.getPlaylist(channel_id);

        RadioGroup group = findViewById(R.id.radio_group);
        group.setOnCheckedChangeListener(this);

        delete.setOnClickListener((View v) -> {
            makeDeleteDialog();
        });

        edit.setOnClickListener((v) -> {
            Intent intent = new Intent(this, CreateChannel.class);
            intent.putExtra("channel", channelObj);
            // Request code 1002 is matched in onActivityResult, which closes this screen when the
            // editor returns RESULT_OK.
            startActivityForResult(intent, 1002);
        });

        subscribe.setOnClickListener((v) -> {
            // Unsubscribing asks for confirmation first and then sends call code 44; subscribing
            // sends call code 43 at once with no dialog.
            if (isSubscribed) {
                new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                        .setMessage("Are you sure to unsubscribe from " + title)
                        .setPositiveButton("YES", (dialog, id) -> {
                            dialog.dismiss();
                            unSubscribeThisChannel();
                        })
                        .setNegativeButton("NO", (dialog, id) -> {
                            dialog.cancel();
                        }).create().show();
            } else {
                subscribeThisChannel();
            }
        });

        rootLayout = findViewById(R.id.rootLayout);
    }

    public void onReportClick(View view) {
        // Reuses the single-video menu, hiding the share-embed item and showing the block item.
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.menu_single_video, popupMenu.getMenu());
        popupMenu.getMenu().findItem(R.id.shareembed).setVisible(false);
        popupMenu.getMenu().findItem(R.id.block).setVisible(true);
        if (userBlock) {
            popupMenu.getMenu().findItem(R.id.block).setTitle("Unblock user");

        }
        popupMenu.setOnMenuItemClickListener((MenuItem item) -> {
            if (item.getItemId() == R.id.report) {
                final CharSequence[] itemChar = getResources().getStringArray(R.array.channel_report_list);
                // A mutable holder is needed because the dialog lambdas cannot reassign a captured
                // local; -1 means no reason is chosen, so the list opens with nothing checked.
                AtomicInteger selectedIndex = new AtomicInteger(-1);
                new android.app.AlertDialog.Builder(this)
                        .setTitle("Report this Channel?")
                        .setSingleChoiceItems(itemChar, selectedIndex.get(), (dialog, which) -> {
                            selectedIndex.set(which);
                        })
                        .setNegativeButton("Submit", (dialog, which) -> {
                            if (selectedIndex.get() >= 0) {
                                markAsSpam(itemChar[selectedIndex.get()].toString(), false);
                            } else {
                                Util.showSnackbar(this, "you have to select at least one reason.");
                            }
                        })
                        .setPositiveButton("Cancel", (dialog, which) -> {

                        })
                        .create()
                        .show();
            } else if (item.getItemId() == R.id.block) {
                // An already blocked owner is unblocked directly through call code 100; otherwise
                // the user confirms, and the owner is blocked with the reason "Block".
                if (userBlock) {
                    unblockUser();
                } else {
                    new android.app.AlertDialog.Builder(this)
                            .setTitle("Block this Channel?")
                            .setMessage("Are you sure you want to block this channel?")
                            .setNegativeButton("Yes", (dialog, which) -> {
                                markAsSpam("Block", true);
                            })
                            .setPositiveButton("No", (dialog, which) -> {

                            })
                            .create()
                            .show();

                }
            }
            // Returning false tells the popup the click was not consumed; the handlers above have
            // already run by then.
            return false;
        });
        popupMenu.show();
    }


    /**
     * One endpoint serves both reports and blocks. isUserBlock decides whether the target is the
     * owner's user id, sent as commentator_id, or this channel's id; the response comes back as
     * call code 46.
     */
    private void markAsSpam(String reason, boolean isUserBlock) {
        try {
            // The progress dialog is removed in onTaskCompleted, which calls Util.removeDialog
            // first for every call code.
            Util.showDialog(this, false);
            HashMap<String, String> params = new HashMap<String, String>();
            // As in every request here, the address travels in the params map under the key url,
            // alongside the form fields.
            params.put("url", "https://api.channelhub.example/userApi/spam");
            params.put("id", PrefHelper.getInstance().getID());
            params.put("token", PrefHelper.getInstance().getToken());
            if (isUserBlock) {
                // Needs channelObj from the code 20 response. Any exception, including a null
                // channelObj, is caught below, where the progress dialog shown above is removed.
                params.put("commentator_id", channelObj.getUserId());

            } else {
                params.put("channel_id", channel_id);
            }
            params.put("reason", reason);
            new HttpRequester(this, Util.POST, params, 46, this);
        } catch (Exception e) {
            Util.removeDialog();
            e.printStackTrace();
        }
    }

    /**
     * The code 20 handler stores an empty link as null, so a channel without a Facebook link also
     * reaches the snackbar branch.
     */
    public void onFbClick(View v) {
        // Until the channel has loaded, channelObj is null and no link is offered.
        if (channelObj != null && channelObj.getFbLink() != null) {
            openBrowser(channelObj.getFbLink());
        } else {
            Util.showSnackbar(rootLayout, "No Facebook link added");
        }
    }

    public void onTwitterClick(View v) {
        // Same rule as the Facebook link: an empty or not-yet-loaded Twitter link shows the
        // snackbar instead of opening anything.
        if (channelObj != null && channelObj.getTwitterLink() != null) {
            openBrowser(channelObj.getTwitterLink());
        } else {
            Util.showSnackbar(rootLayout, "No Twitter link added");
        }
    }

    public void onInstaClick(View v) {
        // Same rule again for the Instagram link.
        if (channelObj != null && channelObj.getInstaLink() != null) {
            openBrowser(channelObj.getInstaLink());
        } else {
            Util.showSnackbar(rootLayout, "No Instagram link added");
        }
    }


    public void openBrowser(String link) {
        // Hands the link to the system as an ACTION_VIEW intent for the parsed URI.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /**
     * Copies taken from channelObj in the code 20 response and read by updateUI and the dialog
     * messages; all are null until then.
     */
    private String image, title, cover;

    /**
     * Changed locally by one on a successful subscribe or unsubscribe instead of being fetched
     * again; for example, 12 becomes 13 after code 43.
     */
    private int subCount;

    @Override
    protected void onNewIntent(Intent intent) {
        // Only channel_id is updated here; no request is sent, so the data already shown and the
        // loaded tabs stay as they are.
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String appLinkAction = intent.getAction();
        Uri appLinkData = intent.getData();
        // A view link supplies the id as its last path segment: for ".../channels/57", lastIndexOf
        // finds the final slash and substring returns "57". A link ending in a slash yields an
        // empty id.
        if (Intent.ACTION_VIEW.equals(appLinkAction) && appLinkData != null) {
            String link = appLinkData.toString();
            channel_id = link.substring(link.lastIndexOf("/") + 1);
        } else {
            // getStringExtra returns null when the extra is absent.
            channel_id = intent.getStringExtra("channel_id");
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        // Maps the radio buttons to flipper children 0 to 3 (home, videos, playlist, about); any
        // other id leaves the shown page unchanged.
        if (id == R.id.home) {
            viewFlipper.setDisplayedChild(0);
        } else if (id == R.id.video) {
            viewFlipper.setDisplayedChild(1);
        } else if (id == R.id.playlist) {
            viewFlipper.setDisplayedChild(2);
        } else if (id == R.id.about) {
            viewFlipper.setDisplayedChild(3);
        }
    }

    private void updateUI() {
        // Both images show the cover thumbnail while loading and on error, so a missing picture or
        // cover URL still leaves a drawable in place.
        Glide.with(this).load(image).dontAnimate().centerCrop().placeholder(R.drawable.cover_thumbnail).error(R.drawable.cover_thumbnail).into(channelImage);
        Glide.with(this).load(cover).centerCrop().error(R.drawable.cover_thumbnail).placeholder(R.drawable.cover_thumbnail).into(channelCover);

        channelName.setText(title);
        descriptionText.setText(Html.fromHtml(description));

        // For a signed-out viewer the button keeps the text it already has; the label reflects
        // isSubscribed only when someone is logged in.
        if (PrefHelper.getInstance().getLoggedInUser())
            subscribe.setText(getResources().getString(isSubscribed ? R.string.subscribed : R.string.subscribe));

        // Counts are turned into text by string concatenation, so 12 is shown as "12".
        subscriberCount.setText(subCount + "");
        videoCount.setText(vidCount + "");
        Log.i("PrefHelper.getInstance().getID()", PrefHelper.getInstance().getID());
        Log.i("channelObj.getChannelId()", channelObj.getUserId());
        // Dereferences channelObj, so updateUI may only run after code 20 has set it. The owner's
        // id is built as optInt plus an empty string (7 becomes "7"), so it matches only if the
        // stored login id has the same text form; on a match, reporting your own channel is
        // disabled.
        if (channelObj.getUserId().equals(PrefHelper.getInstance().getID())) {
            findViewById(R.id.report_button).setEnabled(false);
        }
    }

    /**
     * Sends the GET request to the server to get the channel details
     */
    private void getChannelData() {
        HashMap<String, String> params = new HashMap<>();
        // The channel id is appended as the final path segment, and the response is handled as
        // call code 20.
        params.put("url", "https://api.channelhub.example/userApi/channels/" + channel_id);
        new HttpRequester(this, Util.GET, params, 20, this);
    }

    private void loadBlockedCommentators() {
        HashMap<String, String> params = new HashMap<String, String>();
        // Only page 1 of the blocked commentators is fetched, so case 99 scans just the entries in
        // that page.
        params.put("url", "https://api.channelhub.example/userApi/spam/commentators?page=1");
        new HttpRequester(this, Util.GET, params, 99, this);
    }

    private void unblockUser() {
        Util.showDialog(this, false);
        // Uses the blocked-list entry id found in case 99, which is 0 if no entry matched; the
        // DELETE response returns as call code 100.
        String url = "https://api.channelhub.example/userApi/spam?report_id=" + commentatorId;
        new HttpDeleteRequester(url, 100, this);
    }

    /**
     * Handles the responses of the requests, by call code
     */
    @Override
    public void onTaskCompleted(String result, int call_code) {
        // Runs for every call code, including requests that never showed a dialog.
        Util.removeDialog();

        switch (call_code) {
            case 20:
                try {
                    JSONObject o = new JSONObject(result);

                    // When success is false, no fields change and the views keep their layout
                    // defaults.
                    if (o.optBoolean("success")) {
                        JSONObject channel = o.optJSONObject("channel");
                        // Numeric ids are read with optInt and turned into strings, and the
                        // subscribed flag is passed as false; the real subscription state is kept
                        // in isSubscribed below.
                        channelObj = new Channel(channel.optInt("id") + "",
                                channel.optInt("user_id") + "",
                                channel.optString("name"),
                                channel.optString("picture"),
                                channel.optString("cover"),
                                channel.optString("description"),
                                channel.optInt("videos_count"),
                                false,
                                channel.optInt("subscribers_count"));
                        // optString returns an empty string for a missing key, and that is stored
                        // as null, which the link click handlers treat as "no link".
                        channelObj.setFbLink(channel.optString("facebook_link").isEmpty() ? null : channel.optString("facebook_link"));
                        channelObj.setTwitterLink(channel.optString("twitter_link").isEmpty() ? null : channel.optString("twitter_link"));
                        channelObj.setInstaLink(channel.optString("instagram_link").isEmpty() ? null : channel.optString("instagram_link"));

                        title = channelObj.getTitle();
                        image = channelObj.getPicture();
                        cover = channelObj.getCover();
                        description = channelObj.getDescription();
                        subCount = channelObj.getNoofsubscribers();
                        vidCount = channelObj.getNoofvideos();

                        // Owners get edit and delete and no subscribe button; other viewers get
                        // the reverse.
                        edit.setVisibility(o.optBoolean("is_owner") ? View.VISIBLE : View.GONE);
                        delete.setVisibility(o.optBoolean("is_owner") ? View.VISIBLE : View.GONE);
                        subscribe.setVisibility(o.optBoolean("is_owner") ? View.GONE : View.VISIBLE);
                        isSubscribed = o.optBoolean("is_subscribed");
                        updateUI();
                        // Sent only now because case 99 compares entries against channelObj's user
                        // id.
                        loadBlockedCommentators();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 43:
                try {
                    JSONObject resultObj = new JSONObject(result);

                    // success is compared as text; optString turns a JSON boolean true into
                    // "true", so both the boolean and the string form pass.
                    if (resultObj.optString("success").equals("true")) {
                        Util.showSnackbar(rootLayout, resultObj.optString("message"));
                        isSubscribed = true;
                        subCount++;
                        updateUI();
                    } else {
                        // Any response without success set to "true" shows the login message,
                        // whatever the actual cause was.
                        Util.showSnackbar(rootLayout, "You need to Login");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 44:
                try {
                    JSONObject resultObj = new JSONObject(result);

                    if (resultObj.optString("success").equals("true")) {
                        Util.showSnackbar(rootLayout, resultObj.optString("message"));
                        isSubscribed = false;
                        // Mirrors case 43: the count drops by one locally and the label switches
                        // back to subscribe.
                        subCount--;
                        updateUI();
                    } else {
                        Util.showSnackbar(rootLayout, "You need to Login");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // The same dialog closes the screen for both reports and blocks; it cannot be
            // cancelled, so the activity finishes only through OK.
            case 46:
                try {
                    Util.removeDialog();
                    JSONObject resultObj = new JSONObject(result);

                    if (resultObj.optString("success").equals("true")) {
                        String message;
                        // The server message is matched exactly, ignoring case; any other text
                        // gets the channel-report wording.
                        if (resultObj.optString("message").equalsIgnoreCase("successfully, blocked the user")) {
                            message = "Thanks, you reported this users. Our team is looking into it";
                        } else {
                            message = "Thank you for the report. The channel will not appear the next time you restart the app.";
                        }
                        new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                                .setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton("OK", (dialog, which) -> {
                                    dialog.cancel();
                                    finish();
                                })
                                .create().show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Delete result: on success the screen is left through onBackPressed, otherwise the
            // server's error_messages text is shown.
            case 63:
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.optString("success").equals("true")) {
                        Util.showSnackbar(rootLayout, object.optString("message"));
                        onBackPressed();
                    } else {
                        Util.showSnackbar(rootLayout, object.optString("error_messages"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Call code 99 fills in the block state. It compares against channelObj.getUserId(),
            // so the request is sent once the channel (code 20) has arrived.
            case 99:
                try {
                    Util.removeDialog();
                    JSONObject userBlockObj = new JSONObject(result);
                    // The channelObj check skips matching if the channel details never loaded.
                    if (userBlockObj.optString("success").equals("true") && channelObj != null) {
                        JSONArray blockArray = userBlockObj.optJSONObject("data").optJSONArray("spamCommentators");
                        for (int i = 0; i < blockArray.length(); i++) {
                            JSONObject entry = blockArray.getJSONObject(i);
                            JSONObject commentator = entry.optJSONObject("commentator");
                            int id = commentator.optInt("id");
                            // Compares the nested commentator id with the owner's id parsed back
                            // from text; the first match stops the scan, and no match leaves
                            // userBlock and commentatorId unchanged.
                            if (id == Integer.parseInt(channelObj.getUserId())) {
                                // Stores the outer entry's id, not the commentator's, because the
                                // unblock request addresses the report entry.
                                commentatorId = entry.optInt("id");
                                userBlock = true;
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 100:
                try {
                    Util.removeDialog();
                    JSONObject jsonObject = new JSONObject(result);
                    // After a successful unblock, the next menu shows the block confirmation
                    // again, since userBlock is false.
                    if (jsonObject.optBoolean("success")) {
                        userBlock = false;
                        commentatorId = 0;
                        Util.showSnackbar(this, "User successfully Unblock");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private void makeDeleteDialog() {
        // The message uses title, which is filled only once the code 20 response has arrived;
        // confirming sends call code 63.
        new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                .setMessage("Are you sure to delete the " + title + " channel?")
                .setPositiveButton("YES", (dialog, id) -> {
                    dialog.dismiss();
                    deleteChannel();
                })
                .setNegativeButton("NO", (dialog, id) -> {
                    dialog.cancel();
                }).create().show();
    }

    /**
     * Shows no progress dialog; the user id and token identify the requester, and the result comes
     * back as call code 63.
     */
    private void deleteChannel() {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("url", "https://api.channelhub.example/userApi/channel/delete");
        params.put("id", PrefHelper.getInstance().getID());
        params.put("token", PrefHelper.getInstance().getToken());
        params.put("channel_id", channel_id);

        new HttpRequester(this, Util.POST, params, 63, this);
    }

    /**
     * Call for the subscribe the channel
     */

    private void subscribeThisChannel() {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("url", "https://api.channelhub.example/userApi/subscribe_channel");
            params.put("id", PrefHelper.getInstance().getID());
            params.put("token", PrefHelper.getInstance().getToken());
            params.put("channel_id", channel_id);

            // Any exception while building or sending is only printed, so isSubscribed and
            // subCount stay unchanged until a code 43 response arrives.
            new HttpRequester(this, Util.POST, params, 43, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of subscribeThisChannel, sending the same fields to the unsubscribe address as
     * call code 44.
     */
    private void unSubscribeThisChannel() {
        try {
            HashMap<String, String> params = new HashMap<String, String>();

            params.put("url", "https://api.channelhub.example/userApi/unsubscribe_channel");
            params.put("id", PrefHelper.getInstance().getID());
            params.put("token", PrefHelper.getInstance().getToken());
            params.put("channel_id", channel_id);

            new HttpRequester(this, Util.POST, params, 44, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful edit closes this screen instead of reloading it, so fresh data appears only
        // when the channel is opened again.
        if (requestCode == 1002 && resultCode == RESULT_OK) {
            finish();
        }
    }
}

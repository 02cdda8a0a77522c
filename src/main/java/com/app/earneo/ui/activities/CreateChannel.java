/*
 * Serves one form for both creating a channel and editing one passed in the intent's "channel"
 * extra; a null channel means create mode. Images come from the gallery or camera through
 * loadImage and onActivityResult, and beginCrop stores their paths and previews them. On submit,
 * makeCreateCall or makeUpdateCall validates the form, and both hand off to createChannel, which
 * sends a plain POST or a multipart upload tagged with service code 61. onTaskCompleted then
 * closes the screen after a create, or after an edit shows updateAlert, which returns RESULT_OK.
 */
package com.app.earneo.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.app.earneo.R;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.models.Category;
import com.app.earneo.models.Channel;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.networking.MultiPartRequester;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;
import com.bumptech.glide.Glide;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.zeeshan.material.multiselectionspinner.MultiSelectionSpinner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateChannel extends BaseActivity implements AsyncTaskCompleteListener {
    /**
     * These request codes are passed to the picker intents and also decide which preview and which
     * path a result fills.
     */
    private final static int IMAGE_REQUEST_CODE = 100;
    private final static int COVER_REQUEST_CODE = 101;
    private EditText channelName, channelDescription, fbLink, twitterLink, instaLink;
    private ImageButton pickCover, pickThumbnail;
    /**
     * Paths of the images chosen for upload. An empty string means none has been chosen, which
     * keeps that image out of the request.
     */
    private String imagePath = "", coverPath = "";
    /**
     * Holds the file path created for a camera capture until the result arrives, because a camera
     * result may carry no URI.
     */
    private String currentImagePath = "", currentCoverPath = "";
    ImageView channelCover;
    CircularImageView channelImage;
    Button createAccount;
    CoordinatorLayout rootLayout;
    MultiSelectionSpinner multiSelectionSpinner;
    private ArrayList<Integer> selectedCategoryIds;

    /**
     * Null while creating and set from the intent extra when editing. It is read at click time to
     * choose between create and update.
     */
    Channel channel = null;
    /**
     * Read once when the activity object is built. The spinner shows this same list, so a spinner
     * position indexes straight into it to find the category id.
     */
    List<Category> categoryList = PrefHelper.getInstance().getCategoriesList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_channel);

        selectedCategoryIds = new ArrayList<>();

        channelCover = findViewById(R.id.cover);
        pickCover = findViewById(R.id.pick_cover);
        pickThumbnail = findViewById(R.id.pick_thumbnail);

        channelImage = findViewById(R.id.channelImage);
        channelName = findViewById(R.id.channel_name);
        fbLink = findViewById(R.id.fb_link);
        instaLink = findViewById(R.id.insta_link);
        twitterLink = findViewById(R.id.twitter_link);
        channelDescription = findViewById(R.id.description);
        createAccount = findViewById(R.id.create_account);
        rootLayout = findViewById(R.id.rootLayout);
        multiSelectionSpinner = findViewById(R.id.categories);

        pickCover.setOnClickListener(view -> loadImage(COVER_REQUEST_CODE));
        pickThumbnail.setOnClickListener(view -> loadImage(IMAGE_REQUEST_CODE));

        // A JSONException from building the request is only printed; the user gets no message.
        createAccount.setOnClickListener(view -> {
            if (channel == null) {
                try {
                    makeCreateCall();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    makeUpdateCall();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The title, description, links and images are filled in; the categories start empty even
        // when editing.
        channel = (Channel) getIntent().getSerializableExtra("channel");

        if (channel != null) {
            Glide.with(this).load(channel.getPicture()).into(channelImage);
            Glide.with(this).load(channel.getCover()).into(channelCover);
            channelName.setText(channel.getTitle());
            channelDescription.setText(channel.getDescription());
            fbLink.setText(channel.getFbLink());
            twitterLink.setText(channel.getTwitterLink());
            instaLink.setText(channel.getInstaLink());
            createAccount.setText("Update Channel");
        }

        categoryPopulate();
    }

    private void categoryPopulate() {
        multiSelectionSpinner.setItems(categoryList);
        multiSelectionSpinner.setPadding(10, 10, 10, 10);
        multiSelectionSpinner.setOnItemSelectedListener(new MultiSelectionSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(View view, boolean isSelected, int position) {
                // Selection toggles keep selectedCategoryIds in step. The id is boxed with
                // Integer.valueOf so that remove(Object) deletes that value rather than the
                // element at that index: deselecting category 7 removes 7 from [3, 7], not
                // whatever sits at index 7.
                if (isSelected)
                    selectedCategoryIds.add(Integer.valueOf(categoryList.get(position).getCategory_id()));
                else
                    selectedCategoryIds.remove(Integer.valueOf(categoryList.get(position).getCategory_id()));
            }

            @Override
            public void onSelectionCleared() {
                // Clearing the spinner empties the list of ids to send.
                selectedCategoryIds.clear();
            }
        });
    }

    /**
     * Create mode requires everything: a trimmed name of at least 6 characters, a description of
     * at least 20, at least one category and both images. Links are optional but must pass
     * Util.isValidUrl when not empty. Checks run in order and only the first failure is shown; for
     * example, a 4-character name reports title_small even if the images are also missing. Without
     * a connection a network alert is shown instead.
     */
    private void makeCreateCall() throws JSONException {
        if (Util.isConnected(this)) {
            final String name = channelName.getText().toString().trim();
            final String description = channelDescription.getText().toString().trim();
            String fb = fbLink.getText().toString();
            String twitter = twitterLink.getText().toString();
            String insta = instaLink.getText().toString();

            if (name.length() <= 0)
                Util.showSnackbar(rootLayout, getResources().getString(R.string.titleerror));
            else if (name.length() < 6)
                Util.showSnackbar(rootLayout, getResources().getString(R.string.title_small));
            else if (description.length() <= 0)
                Util.showSnackbar(rootLayout, getResources().getString(R.string.descError));
            else if (description.length() < 20)
                Util.showSnackbar(rootLayout, getResources().getString(R.string.desc_small));
            else if (selectedCategoryIds.size() == 0)
                Util.showSnackbar(rootLayout, getResources().getString(R.string.select_cat));
            else if (imagePath.length() <= 0)
                Util.showSnackbar(rootLayout, "Channel Image Required");
            else if (coverPath.length() <= 0)
                Util.showSnackbar(rootLayout, "Channel Cover Required");
            else if (twitter.length() > 0 && !Util.isValidUrl(twitter))
                Util.showSnackbar(rootLayout, getResources().getString(R.string.twitter_error));
            else if (fb.length() > 0 && !Util.isValidUrl(fb))
                Util.showSnackbar(rootLayout, getResources().getString(R.string.fb_error));
            else if (insta.length() > 0 && !Util.isValidUrl(insta))
                Util.showSnackbar(rootLayout, getResources().getString(R.string.insta_error));
            else {
                // The progress dialog shown here is removed at the start of onTaskCompleted.
                Util.showDialog(CreateChannel.this, false);
                createChannel(name, description, imagePath, coverPath);
            }
        } else
            Util.showNetworkAlert(this, R.string.nointernet);
    }

    /**
     * Update mode is looser. The name needs only 5 characters, and categories and images are
     * optional, since an empty image path is simply left out of the request. A name like "Music"
     * passes here but would fail on creation.
     */
    private void makeUpdateCall() throws JSONException {
        if (Util.isConnected(this)) {
            final String name = channelName.getText().toString().trim();
            final String description = channelDescription.getText().toString().trim();
            String fb = fbLink.getText().toString();
            String twitter = twitterLink.getText().toString();
            String insta = instaLink.getText().toString();

            if (name.length() <= 0)
                Util.showSnackbar(rootLayout, getResources().getString(R.string.titleerror));
            else if (name.length() < 5)
                Util.showSnackbar(rootLayout, getResources().getString(R.string.title_small));
            else if (description.length() <= 0)
                Util.showSnackbar(rootLayout, getResources().getString(R.string.descError));
            else if (description.length() < 20)
                Util.showSnackbar(rootLayout, getResources().getString(R.string.desc_small));
            else if (twitter.length() > 0 && !Util.isValidUrl(twitter))
                Util.showSnackbar(rootLayout, getResources().getString(R.string.twitter_error));
            else if (fb.length() > 0 && !Util.isValidUrl(fb))
                Util.showSnackbar(rootLayout, getResources().getString(R.string.fb_error));
            else if (insta.length() > 0 && !Util.isValidUrl(insta))
                Util.showSnackbar(rootLayout, getResources().getString(R.string.insta_error));
            else {
                Util.showDialog(CreateChannel.this, false);
                createChannel(name, description, imagePath, coverPath);
            }
        } else
            Util.showNetworkAlert(this, R.string.nointernet);
    }

    /**
     * Builds the request for both modes. The selected ids pass through a JSONArray and come back
     * as strings under indexed keys, so [3, 8] becomes channel_categories[0]="3" and
     * channel_categories[1]="8". A link is included only when its untrimmed text is non-empty, and
     * its trimmed text is what gets sent. The endpoint travels in the map under "url".
     */
    private void createChannel(String name, String desc,
                               String imagePath, String coverPath) throws JSONException {

        HashMap<String, String> params = new HashMap<>();
        JSONArray array = new JSONArray();
        for (int i = 0; i < selectedCategoryIds.size(); i++) {
            array.put(selectedCategoryIds.get(i));
        }

        params.put("name", name);
        params.put("description", desc);

        if (twitterLink.getText().toString().length() != 0)
            params.put("twitter_link", twitterLink.getText().toString().trim());
        if (fbLink.getText().toString().length() != 0)
            params.put("facebook_link", fbLink.getText().toString().trim());
        if (instaLink.getText().toString().length() != 0)
            params.put("instagram_link", instaLink.getText().toString().trim());

        params.put("url", "https://api.videohub.example/userApi/channels");
        for (int i = 0; i < array.length(); i++) {
            params.put("channel_categories[" + i + "]", array.getString(i));
        }

        // In edit mode the channel id is added and the "url" entry is overwritten with the id
        // appended, so the same map targets that channel.
        if (channel != null) {
            params.put("channel_id", channel.getChannelId());
            params.put("url", "https://api.videohub.example/userApi/channels/" + channel.getChannelId());
        }

        // without new images a plain POST is enough, otherwise upload as multipart
        if (imagePath.equals("") && coverPath.equals("")) {
            Log.e("without image ", params.toString());
            // Both requesters report back with service code 61, which onTaskCompleted matches.
            new HttpRequester(this, Util.POST, params, 61, this);
        } else {
            // Only the images actually picked are attached, and their values are local file paths.
            if (!imagePath.equals("")) {
                params.put("picture", imagePath);
            }
            if (!coverPath.equals("")) {
                params.put("cover", coverPath);
            }
            Log.e("with image", params.toString());
            new MultiPartRequester( this, params, 61, this);
        }
    }

    @Override
    public void onTaskCompleted(String response, int serviceCode) {
        Util.removeDialog();
        switch (serviceCode) {
            case 61:
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // success is compared as the string "true"; anything else shows error_messages
                    // and keeps the form open.
                    if (jsonObject.optString("success").equals("true")) {
                        if (channel != null) {
                            updateAlert();
                        } else {
                            // After a create, the chosen paths are reset and the screen closes
                            // without setting a result.
                            this.imagePath = "";
                            this.coverPath = "";
                            finish();
                        }
                    } else {
                        Util.showSnackbar(rootLayout, jsonObject.optString("error_messages"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not valid JSON asks the user to try again.
                    Util.showSnackbar(rootLayout, getString(R.string.try_again));
                }
                break;
        }
    }

    /**
     * The dialog is not cancelable, so OK is the only way out. OK returns RESULT_OK with an empty
     * intent and closes the screen.
     */
    private void updateAlert() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                .setMessage("« Your channel have been updated successfully »")
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> {
                    setResult(Activity.RESULT_OK, new Intent());
                    finish();
                });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * One chooser serves both images. requestCode picks the title and is passed on unchanged to
     * the picker, so the result reaches the matching branch of onActivityResult. Item 0 is the
     * gallery; any other item is the camera.
     */
    private void loadImage(int requestCode) {
        final CharSequence[] items = {"From Gallery", "From Camera"};

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        if (requestCode == IMAGE_REQUEST_CODE) {
            dialogBuilder.setTitle("Please pick the user image");
        } else {
            dialogBuilder.setTitle("Please pick the cover photo");
        }

        dialogBuilder.setItems(items, (dialog, which) -> {
            if (which == 0) {
                if (requestCode == IMAGE_REQUEST_CODE) {
                    Util.openImagePicker(CreateChannel.this, IMAGE_REQUEST_CODE);
                } else {
                    Util.openImagePicker(CreateChannel.this, COVER_REQUEST_CODE);
                }
            } else {
                if (requestCode == IMAGE_REQUEST_CODE) {
                    // The camera writes to a file created here. Its path is kept because the
                    // result may come back without a URI.
                    File imageFile = Util.pickImageFromCamera(CreateChannel.this, IMAGE_REQUEST_CODE);
                    currentImagePath = imageFile.getAbsolutePath();
                } else {
                    File imageFile = Util.pickImageFromCamera(CreateChannel.this, COVER_REQUEST_CODE);
                    currentCoverPath = imageFile.getAbsolutePath();
                }
            }
        });
        dialogBuilder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        dialogBuilder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IMAGE_REQUEST_CODE) {
            // Only OK results are read. From Android R on, OK with no data or with data but no URI
            // is treated as a camera capture; below R only data without a URI is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (resultCode == Activity.RESULT_OK && (data == null || data.getData() == null)) {
                    beginCrop(currentImagePath, IMAGE_REQUEST_CODE);
                } else if (resultCode == Activity.RESULT_OK) {
                    // A gallery result's URI is handed to UploadVideo.getPath, and the returned
                    // path is what gets stored.
                    beginCrop(UploadVideo.getPath(getApplicationContext(), data.getData()), IMAGE_REQUEST_CODE);
                }
            } else {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    if (data.getData() == null) {
                        beginCrop(currentImagePath, IMAGE_REQUEST_CODE);
                    } else {
                        beginCrop(UploadVideo.getPath(getApplicationContext(), data.getData()), IMAGE_REQUEST_CODE);
                    }
                }
            }

        } else if (requestCode == COVER_REQUEST_CODE) {
            // Same rules as the image branch, using the pending cover path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (resultCode == Activity.RESULT_OK && (data == null || data.getData() == null)) {
                    beginCrop(currentCoverPath, COVER_REQUEST_CODE);
                } else if (resultCode == Activity.RESULT_OK) {
                    beginCrop(UploadVideo.getPath(getApplicationContext(), data.getData()), COVER_REQUEST_CODE);
                }
            } else {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    if (data.getData() == null) {
                        beginCrop(currentCoverPath, COVER_REQUEST_CODE);
                    } else {
                        beginCrop(UploadVideo.getPath(getApplicationContext(), data.getData()), COVER_REQUEST_CODE);
                    }
                }
            }
        }
    }

    /**
     * No cropping happens here. The path is stored as the one to upload, the view's background is
     * removed, and Glide loads the image into that view as a preview.
     */
    private void beginCrop(String src, int requestCode) {
        if (requestCode == IMAGE_REQUEST_CODE) {
            this.imagePath = src;
            channelImage.setBackground(null);
            Glide.with(this).load(imagePath).into(channelImage);
        } else {
            this.coverPath = src;
            channelCover.setBackground(null);
            Glide.with(this).load(coverPath).into(channelCover);
        }
    }
}

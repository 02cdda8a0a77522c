/*
 * Static helpers shared across screens: debug logging, a single tracked loading dialog, snackbars
 * and alerts, connectivity and permission checks, keyboard hiding, image pick, camera, share and
 * channel intents, date reformatting, URL matching and emulator detection. The progressDialog
 * field is the state the helpers share: showDialog replaces it and removeDialog clears it, so only
 * one loading dialog is tracked at a time. Most other helpers build an intent or a dialog and
 * start it from the Activity or Context they are given.
 */
package com.app.earneo.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.app.earneo.BuildConfig;
import com.app.earneo.R;
import com.app.earneo.ui.fragments.channel.ChannelView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Util {

    public static final int GET = 0;
    public static final int POST = 1;

    /**
     * Camera and storage read access must both be granted for hasPermissions to return true.
     */
    public static String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};

    public static Dialog progressDialog;

    public static void appLog(String tag, String msg) {
        // Messages are logged only in debug builds; in release builds this does nothing.
        if (BuildConfig.DEBUG) Log.d(tag, msg);
    }

    // PROGRESS DIALOG
    public static void showDialog(Context context, boolean cancelable) {
        // Any earlier dialog is dismissed first, so the static field never loses its reference to
        // a dialog still on screen.
        removeDialog();
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.loading));
        dialog.setCancelable(cancelable);
        dialog.show();
        // Kept after show so that a later removeDialog call can dismiss it.
        progressDialog = dialog;
    }

    public static void removeDialog() {
        // Dialog.dismiss may be called from any thread.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // SNACKBAR
    public static void showSnackbar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    public static void showSnackbar(Activity activity, String message) {
        // The snackbar is anchored on the activity's content view, the root of its own layout.
        showSnackbar(activity.findViewById(android.R.id.content), message);
    }

    // NETWORK
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, and that case counts
        // as not connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * message is a string resource id, not literal text.
     */
    public static void showNetworkAlert(Activity activity, int message) {
        new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                .setMessage(message)
                .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    public static void showSuccessAlertMessage(Context context, String message) {
        new AlertDialog.Builder(context, R.style.AppTheme_Dialog)
                .setMessage(message)
                .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    // KEYBOARD
    public static void hideSoftKeyboard(Activity activity) {
        // Without a focused view there is no window token to close the keyboard from, so the call
        // does nothing.
        if (activity != null && activity.getCurrentFocus() != null) {
            hideSoftKeyboard(activity.getCurrentFocus(), activity);
        }
    }

    public static void hideSoftKeyboard(View view, Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // PERMISSIONS
    public static boolean hasPermissions(Activity activity) {
        for (String permission : permissions) {
            // Returns false at the first permission that is not granted; if the array were empty,
            // the result would be true.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasPermissionGranted(Activity activity) {
        return hasPermissions(activity);
    }

    // IMAGES
    public static void openImagePicker(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    public static File pickImageFromCamera(Activity activity, int requestCode) {
        // A new file in the app cache, named by the current time; the caller keeps the returned
        // File to read the photo once the request completes.
        File file = new File(activity.getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
        // The authority is the application id plus ".provider". It must match a declared
        // FileProvider whose paths cover the cache directory, or getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity, BuildConfig.APPLICATION_ID + ".provider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write the photo through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
        return file;
    }

    // SHARE
    public static Intent share(Context context, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Wrapped in a chooser titled with the share string, so the user picks the target app each
        // time.
        return Intent.createChooser(intent, context.getString(R.string.share));
    }

    // OPEN CHANNEL
    public static void openChannel(Context context, String channelId, String channelName) {
        Intent intent = new Intent(context, ChannelView.class);
        intent.putExtra("channel_id", channelId);
        context.startActivity(intent);
    }

    public static String parseDateFormat(String date) {
        try {
            // Turns a "yyyy-MM-dd HH:mm:ss" timestamp into day, short month name and year.
            // Locale.US keeps the month names in English whatever the device language is, and any
            // text after the seconds is ignored.
            return new SimpleDateFormat("dd MMM yyyy", Locale.US)
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date));
        } catch (ParseException e) {
            // Text that cannot be parsed is returned unchanged.
            return date;
        }
    }

    public static boolean isValidUrl(String url) {
        // matches requires the whole string to fit Android's WEB_URL pattern; a URL embedded in
        // other text is rejected.
        return Patterns.WEB_URL.matcher(url).matches();
    }

    public static boolean isEmulator() {
        // True when any one of these build properties carries a known emulator marker.
        return Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for") || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu") || Build.PRODUCT.contains("sdk");
    }
}

/*
 * Turns a parameter map into a multipart POST and queues it, passing the response string and the
 * caller's service code to the listener. The URL travels in the map under "url" and is taken out
 * before the rest is handed to MultipartRequest, which reads "picture" and "cover" as file paths.
 * On failure it clears the shared dialog and shows the error text in a snackbar.
 */
package com.app.earneo.networking;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.app.earneo.AppController;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.utils.Util;

import java.util.Map;

public class MultiPartRequester {
    /**
     * The error handler casts this to AppCompatActivity, so a Context of another type makes that
     * cast throw.
     */
    Context activity;
    int service_code;
    private AsyncTaskCompleteListener asyncTaskCompleteListener;

    public MultiPartRequester(Context activity, Map<String, String> map, int service_code,
                              AsyncTaskCompleteListener asyncTaskCompleteListener) {
        this.activity = activity;
        this.service_code = service_code;
        this.asyncTaskCompleteListener = asyncTaskCompleteListener;
        String url = map.get("url");
        // The key is removed before the map reaches MultipartRequest; otherwise it would become a
        // text part of the body.
        map.remove("url");
        multipart_volley_requester(url, map);
    }


    // MultipartRequest method call for http post image volley request
    void multipart_volley_requester(final String url, final Map<String, String> map) {
        MultipartRequest multipartRequest = new MultipartRequest(url,
                error -> {
                    Util.removeDialog();
                    Log.d("StreamNowError", error.toString());
                    String message = error.toString();

                    Util.showSnackbar((AppCompatActivity)activity, message);
                }, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Util.appLog("StreamNow", "MultipartRequesterResponse" + response);
                asyncTaskCompleteListener.onTaskCompleted(response, service_code);

            }
        }, map);
        // The 20 s first timeout doubles on each of up to 3 retries.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(multipartRequest);
    }

}

/*
 * Issues a DELETE to the given URL as soon as it is constructed and hands the raw string response,
 * with the caller's service code, to the listener. The request carries no body, and authorization
 * comes from the stored token. On failure it only logs the error and dismisses the shared dialog.
 */
package com.app.earneo.networking;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.app.earneo.AppController;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;

import java.util.HashMap;
import java.util.Map;

public class HttpDeleteRequester {
    String URL;
    int servicecode;
    private AsyncTaskCompleteListener asyncTaskCompleteListener;

    public HttpDeleteRequester(String url, int servicecode, AsyncTaskCompleteListener asyncTaskCompleteListener) {

        this.asyncTaskCompleteListener = asyncTaskCompleteListener;
        this.URL = url;
        this.servicecode = servicecode;
        volley_requester(Request.Method.DELETE, url);
    }

    public void volley_requester(int type, String url) {
        Util.appLog("delete request Url", "--->" + url);

        StringRequest
                stringRequest = new StringRequest(type, url, response -> {
            // A null body is dropped silently, so the listener is called only for non-null
            // responses.
            if (response != null) {
                Util.appLog("post Response", response);
                asyncTaskCompleteListener.onTaskCompleted(response, servicecode);
            }
        }, error -> {
            Util.appLog("HttpRequester Error", error.toString());
            // This closes the progress dialog the caller may have opened, since on error no
            // callback reaches the listener.
            Util.removeDialog();
            error.printStackTrace();
            if (error instanceof NoConnectionError) {
                Log.d("Error", "volley requester 1"+ error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {

                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                // The header is sent only when a token is stored, so an empty token means an
                // unauthenticated request.
                if (PrefHelper.getInstance().getJwtToken().length() > 0) {
                    headers.put("Authorization", "Bearer " + PrefHelper.getInstance().getJwtToken());
                }
                return headers;
            }
        };
        // The 20 s first timeout doubles on each of up to 3 retries, because the default
        // multiplier is 1.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(stringRequest);
    }
}

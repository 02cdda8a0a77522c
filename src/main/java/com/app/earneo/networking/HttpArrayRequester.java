/*
 * Sends one JSON object as a POST body with a bearer token, and passes the response, as a string,
 * to the listener along with the service code given at construction. The constructor does all the
 * work: it stores the listener and code, then queues the request on the app-wide request queue, so
 * the result arrives later and asynchronously.
 */
package com.app.earneo.networking;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.app.earneo.AppController;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpArrayRequester {
    private AsyncTaskCompleteListener asyncTaskCompleteListener;
    int servicecode;

    public HttpArrayRequester(Context context, String url, int type,
                              JSONObject body, int code, AsyncTaskCompleteListener asyncTaskCompleteListener) {
        this.asyncTaskCompleteListener = asyncTaskCompleteListener;
        servicecode = code;

        // Only POST sends anything; any other value builds the object and leaves it idle.
        if (type == Util.POST) {
            volley_requester(url, body);
        }
    }


    /**
     * Errors are only logged here, so the listener gets no call at all when the request fails.
     */
    public void volley_requester(String url, JSONObject body) {
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Response", response.toString());
                asyncTaskCompleteListener.onTaskCompleted(response.toString(), servicecode);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Response", String.valueOf(error.getMessage()));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                // The Authorization header is added even when the stored token is empty, which
                // gives just "Bearer ".
                headers.put("Authorization", "Bearer " + PrefHelper.getInstance().getJwtToken());
                return headers;
            }
        };
        // The first timeout is 20 s and up to 3 retries follow; with the default multiplier of 1
        // each retry doubles the timeout, so attempts wait 20, 40, 80 and 160 s.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsObjRequest);
    }
}

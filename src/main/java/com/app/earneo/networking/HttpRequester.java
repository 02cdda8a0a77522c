/*
 * Sends either a form-encoded POST or a JSON GET, chosen by the type passed in, and delivers the
 * response string with the caller's service code to the listener. The caller packs the target URL
 * into the parameter map under "url", and the constructor pulls it out and removes it, so only the
 * remaining entries travel as form fields. Each request reads the stored token when its headers
 * are built and sends it as a bearer header if one is present. Errors never reach the listener:
 * they clear the shared dialog and are logged, and the GET path also shows the message in a
 * snackbar.
 */
package com.app.earneo.networking;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.app.earneo.AppController;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequester {
    /**
     * This is kept for the GET error snackbar, which casts it to AppCompatActivity, so any other
     * Context type makes that cast throw.
     */
    private Context activity;
    private AsyncTaskCompleteListener asyncTaskCompleteListener;
    private Map<String, String> map;
    int servicecode;

    public HttpRequester(Context context, int type, Map<String, String> map,
                         int code, AsyncTaskCompleteListener asyncTaskCompleteListener) {
        activity = context;
        this.asyncTaskCompleteListener = asyncTaskCompleteListener;
        this.map = map;
        servicecode = code;
        int requestType;

        // Any value other than Util.GET, including unknown ones, becomes POST.
        if (type == Util.GET) {
            requestType = Request.Method.GET;
        } else {
            requestType = Request.Method.POST;
        }
        String url = map.get("url");
        // This removes the key from the caller's own map, so "url" is not sent as a form field,
        // but the same map reused for a second request no longer holds its URL.
        map.remove("url");
        Log.i("map", "-->" + map.toString());

        if (requestType == Request.Method.POST) {
            volley_requester(requestType, url, map);
        } else {
            volley_requester(url);
        }
    }

    // http post volley request
    public void volley_requester(int type, String url, Map<String, String> map) {
        Util.appLog("post request Url", "--->" + url);

        // The map is returned from getParams, so Volley url-encodes its entries as the body under
        // the content type below; a null or empty map sends no body.
        StringRequest
                stringRequest = new StringRequest(type, url, response -> {
            if (response != null) {
                Util.appLog("post Response", response);
                asyncTaskCompleteListener.onTaskCompleted(response, servicecode);
            }
        }, error -> {
            Util.appLog("HttpRequester Error", error.toString());
            Util.removeDialog();
            error.printStackTrace();
            if (error instanceof NoConnectionError) {
                Log.d("Error", "volley requester 1"+ error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Util.appLog("HttpRequester", " GetParams");
                return map;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                if (PrefHelper.getInstance().getJwtToken().length() > 0) {
                    headers.put("Authorization", "Bearer " + PrefHelper.getInstance().getJwtToken());
                }
                return headers;
            }
        };
        // The 20 s first timeout doubles on each of up to 3 retries, giving waits of 20, 40, 80
        // and 160 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    // http get volley request
    public void volley_requester(String url) {
        Util.appLog("get request Url", "--->" + url);
        // An empty JSON object is built as the request body; the try only satisfies the checked
        // JSONException, which "{}" does not raise.
        JSONObject param = null;
        try {
            param = new JSONObject("{}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, param, response -> {
            if (response != null) {
                Util.appLog("get Response", String.valueOf(response));
                asyncTaskCompleteListener.onTaskCompleted(response.toString(), servicecode);
            }
        }, error -> {
            Log.d("Earneo", "volley requester 2"+ error.toString());
            String message = error.toString();
            Util.removeDialog();
            Util.showSnackbar((AppCompatActivity) activity, message);

        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                // Only this GET path puts Content-Type among the headers; the POST path sets it
                // through getBodyContentType instead.
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                if (PrefHelper.getInstance().getJwtToken().length() > 0) {
                    headers.put("Authorization", "Bearer " + PrefHelper.getInstance().getJwtToken());
                }
                return headers;
            }
        };
        // No retry policy is set here, so Volley's default policy applies to GET requests.
        AppController.getInstance().addToRequestQueue(jsObjRequest);
    }
}

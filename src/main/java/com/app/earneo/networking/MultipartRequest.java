/*
 * A Volley request that posts a multipart form body with up to two file parts and any number of
 * text parts, and returns the response decoded as a string. The constructor splits the caller's
 * map: the "picture" and "cover" values name files and everything else becomes text fields. The
 * whole body is assembled once, before the request is queued. Volley later asks for the content
 * type, which carries the entity's boundary, and for the body bytes, then decodes the reply in
 * parseNetworkResponse and hands it to the listener.
 */
package com.app.earneo.networking;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class MultipartRequest extends Request<String> {
    /**
     * Built in the constructor and read by both getBodyContentType and getBody, so the boundary in
     * the header matches the one in the written body.
     */
    private MultipartEntity entity = new MultipartEntity();
    private final Response.Listener<String> mListener;
    private final File mFilePicture;
    private final File mFileCover;
    private final Map<String, String> mStringPart;

    public MultipartRequest(String url, Response.ErrorListener errorListener,
                            Response.Listener<String> listener, Map<String, String> params) {
        super(Method.POST, url, errorListener);
        Util.appLog("MultiPartRequestUrl", "-->?" + url);
        mListener = listener;

        // A missing or empty path means no file part; for example, "cover" set to "" leaves
        // mFileCover null.
        if (params.get("picture") != null && !params.get("picture").equals("")) {
            mFilePicture = new File(params.get("picture"));
        } else {
            mFilePicture = null;
        }
        if (params.get("cover") != null && !params.get("cover").equals("")) {
            mFileCover = new File(params.get("cover"));
        } else {
            mFileCover = null;
        }

        // These keys are taken out of the caller's map after reading, so the paths are not also
        // sent as text parts; mStringPart is that same map.
        params.remove("picture");
        params.remove("cover");
        mStringPart = params;

        buildMultipartEntity();
    }

    private void buildMultipartEntity() {
        if (mFilePicture != null) {
            entity.addPart("picture", new FileBody(mFilePicture));
        }
        if (mFileCover != null) {
            entity.addPart("cover", new FileBody(mFileCover));
        }
        try {
            for (String key : mStringPart.keySet()) {
                // One UnsupportedEncodingException stops the loop, so any text parts after it are
                // left out of the body.
                entity.addPart(key, new StringBody(mStringPart.get(key)));
            }
        } catch (UnsupportedEncodingException e) {
            VolleyLog.e("UnsupportedEncodingException");
        }
    }

    @Override
    public String getBodyContentType() {
        // The value includes the multipart boundary that the entity generated.
        return entity.getContentType().getValue();
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        if (PrefHelper.getInstance().getJwtToken().length() > 0) {
            headers.put("Authorization", "Bearer " + PrefHelper.getInstance().getJwtToken());
        }
        return headers;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // A file part that can't be read fails the request (its error listener hears it)
            // rather than sending a cut-off body.
            entity.writeTo(bos);
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
            throw new RuntimeException(e);
        }
        return bos.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // Decodes with the charset named in the response's Content-Type, which Volley defaults
            // to ISO-8859-1 when none is given; the catch falls back to the platform's default
            // charset.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        mListener.onResponse(response);
    }

}

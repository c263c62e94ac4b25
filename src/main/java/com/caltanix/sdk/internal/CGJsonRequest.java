/*
 * A Volley POST that sends params as a form body and parses the reply into a JSONObject. Headers
 * are rebuilt on each getHeaders call from the SDK header map, with Authorization added once
 * setAuth has been given a value. A body that is not valid JSON reaches the error listener as a
 * ParseError.
 */
package com.caltanix.sdk.internal;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.caltanix.sdk.ContextConstantUtils;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A form POST whose answer is a JSON object. It carries the SDK's request headers and the
 * request signature.
 */
public class CGJsonRequest extends Request<JSONObject> {
    private final Map<String, String> params;
    private final Response.Listener<JSONObject> listener;
    private String auth;

    public CGJsonRequest(String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.params = params;
        this.listener = listener;
        // Responses are kept out of Volley's cache, so every request goes to the network.
        setShouldCache(false);
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    public Map<String, String> getHeaders() {
        // Copied into a new map so that adding Authorization leaves the shared header map
        // unchanged.
        Map<String, String> headers = new HashMap<>(ContextConstantUtils.getRequestHeader());
        if (auth != null) {
            headers.put("Authorization", auth);
        }
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, falling back to UTF-8 when none is
            // given.
            String body = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
            return Response.success(new JSONObject(body), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            // Bodies that are not JSON, including an empty one, end up here.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}

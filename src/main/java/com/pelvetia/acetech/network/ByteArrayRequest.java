/*
 * Volley request that yields the raw response body as bytes, stores the response headers in a
 * public field and lets Volley cache the reply according to its HTTP cache headers.
 */
package com.pelvetia.acetech.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

class ByteArrayRequest extends Request<byte[]> {
    private final Response.Listener<byte[]> listener;
    private Map<String, String> requestHeaders;
    public Map<String, String> responseHeaders;

    public ByteArrayRequest(int method, String url,
                            Response.Listener<byte[]> listener, Response.ErrorListener errorListener, HashMap<String, String> headers) {
        super(method, url, errorListener);
        this.setShouldCache(true);
        this.listener = listener;
        this.requestHeaders = headers;
        // 5 s timeout, 2 retries, backoff multiplier 1
        this.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 1.0F));
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // Set during parsing, before deliverResponse runs, so the field is filled by the time the
        // listener gets the bytes.
        responseHeaders = response.headers;
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }

    @Override
    protected Map<String, String> getParams() {
        // The constructor's map is returned as request parameters, which Volley only encodes into
        // a body, e.g. for POST; null means none.
        return requestHeaders;
    }
}

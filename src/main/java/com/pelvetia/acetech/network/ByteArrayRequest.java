package com.pelvetia.acetech.network;

import e.a.a.e_2;
import e.a.a.k;
import e.a.a.m;
import e.a.a.o;
import e.a.a.w.g_2;

import java.util.HashMap;
import java.util.Map;

class ByteArrayRequest extends m<byte[]> {
    private final o.b_2<byte[]> listener;
    private Map<String, String> requestHeaders;
    public Map<String, String> responseHeaders;

    public ByteArrayRequest(int method, String url,
                            o.b_2<byte[]> listener, o.a errorListener, HashMap<String, String> headers) {
        super(method, url, errorListener);
        this.P(true);
        this.listener = listener;
        // May be null, as HttpFetcher passes it; r returns it unchanged.
        this.requestHeaders = headers;
        // 5 s timeout, 2 retries, backoff multiplier 1
        final e_2 retryPolicy = new e_2(5000, 2, 1.0F);
        this.N(retryPolicy);
    }

    @Override
    protected o<byte[]> I(k response) {
        responseHeaders = response.c;
        return o.c(response.b, g_2.e(response));
    }

    @Override
    protected void f(byte[] response) {
        // Hands the body unchanged to the listener given at construction.
        listener.a(response);
    }

    @Override
    protected Map<String, String> r() {
        return requestHeaders;
    }
}

package com.pelvetia.acetech.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public class HttpFetcher {

    private static final String TAG = "a";

    /**
     * System property that points the file server's URLs at another server (a stand-in in runs
     * and tests): its scheme, host and port, such as "http://127.0.0.1:8080". Unset, URLs are
     * fetched as given.
     */
    public static final String FILE_SERVER = "acetech.fileServer";

    /** The URL, with its scheme, host and port replaced by FILE_SERVER when that is set. */
    static String resolve(String urlSpec) {
        String server = System.getProperty(FILE_SERVER);
        return server == null || server.isEmpty() ? urlSpec : urlSpec.replaceFirst("^[A-Za-z]+://[^/]+", server);
    }

    /**
     * Downloads the resource at the given URL and returns its body.
     *
     * @param urlSpec URL of the resource to fetch
     * @return the response body, or null if the request failed or timed out
     */
    public static byte[] fetchBytes(Context context, String urlSpec) {
        urlSpec = resolve(urlSpec);
        Log.d(TAG, "getFileAsByte:" + urlSpec);
        final RequestFuture<byte[]> future = RequestFuture.newFuture();
        // method 0 is GET
        final ByteArrayRequest byteArrayRequest = new ByteArrayRequest(0, urlSpec, future, future, null);
        RequestQueue queue = Volley.newRequestQueue(context.getApplicationContext(),
                new HurlStack());
        queue.add(byteArrayRequest);
        byte[] body = null;
        try {
            // Waits up to 10 seconds on the calling thread. Any exception here, a timeout
            // included, leaves body null.
            body = (byte[]) future.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // One queue per call: stop its threads once the call is over.
        queue.stop();

        return body;
    }

    public static String fetchString(Context context, String urlSpec) {
        byte[] data = HttpFetcher.fetchBytes(context, urlSpec);
        // A failed fetch becomes an empty string, so callers cannot tell it apart from an empty
        // body.
        String body = data != null ? new String(data, StandardCharsets.UTF_8) : "";
        return body;
    }
}

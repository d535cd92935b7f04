/*
 * Runs a GET on a new thread started by the constructor and reports exactly one outcome to the
 * listener: the body for a 2xx answer, otherwise an error. There is no handle to cancel or wait
 * for the request; the timeouts are the only bound on it.
 */
package com.taltator.zalvelin.http;

import android.util.Log;

import com.taltator.zalvelin.module.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * An HTTP GET on its own thread. The listener is called on that thread.
 */
public class GetRequest {

    public interface GetRequestListener {
        void onGetRequestResponse(String body);

        void onGetRequestError();
    }

    public GetRequest(final String url, final Map<String, String> headers, final GetRequestListener listener,
                      final int connectTimeout, final int readTimeout) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(connectTimeout);
                    connection.setReadTimeout(readTimeout);
                    // A null map means no extra headers.
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    int status = connection.getResponseCode();
                    // Any status outside 200-299 leaves body null, so it is reported as an error
                    // without reading the answer.
                    if (status >= 200 && status < 300) {
                        InputStream in = connection.getInputStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        for (int read; (read = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, read);
                        }
                        in.close();
                        // The body is decoded as UTF-8 whatever charset the server names; an empty
                        // 2xx body is "" and still counts as a response.
                        body = out.toString("UTF-8");
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    if (Logger.isLoggable(Log.VERBOSE)) {
                        Logger.v(GetRequest.this, "GET " + url + " failed: " + e);
                    }
                }
                // Outside the try, so that an exception thrown by the listener is not taken for
                // a failed request.
                if (body != null) {
                    listener.onGetRequestResponse(body);
                } else {
                    listener.onGetRequestError();
                }
            }
        }).start();
    }
}

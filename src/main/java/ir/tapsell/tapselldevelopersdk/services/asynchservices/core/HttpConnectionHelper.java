/*
 * Runs each HttpConnection on a new thread: it opens the URL, posts the params form-encoded when
 * the type is POST_BODY, reads the body, then posts a task to the main looper that calls onSuccess
 * for a 2xx status and onFailure for anything else. The single instance holds no state, so calls
 * share nothing.
 */
package ir.tapsell.tapselldevelopersdk.services.asynchservices.core;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Runs an HttpConnection off the main thread and calls it back on the main thread.
 */
public class HttpConnectionHelper {
    private static final HttpConnectionHelper instance = new HttpConnectionHelper();

    public static HttpConnectionHelper getInstance() {
        return instance;
    }

    public void makeHttpConnection(final HttpConnection connection, Context context) {
        // Built on the calling thread from the context's main looper, so callbacks run on the main
        // thread whichever thread called.
        final Handler mainHandler = new Handler(context.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays -1 if an IOException comes before a status is read; onFailure then gets -1
                // and the exception's text.
                int status = -1;
                String response;
                try {
                    HttpURLConnection http = (HttpURLConnection) new URL(connection.url).openConnection();
                    if ("POST_BODY".equals(connection.type)) {
                        // Output makes HttpURLConnection send a POST; any other type sends a GET
                        // with no params.
                        http.setDoOutput(true);
                        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        try (OutputStream out = http.getOutputStream()) {
                            out.write(encode(connection.params).getBytes("UTF-8"));
                        }
                    }
                    status = http.getResponseCode();
                    // Statuses of 400 and up carry their body on the error stream, which may be
                    // null; read turns null into an empty string.
                    response = read(status < 400 ? http.getInputStream() : http.getErrorStream());
                } catch (IOException e) {
                    response = e.toString();
                }
                final int finalStatus = status;
                final String finalResponse = response;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalStatus >= 200 && finalStatus < 300)
                            connection.onSuccess(finalStatus, finalResponse);
                        else
                            connection.onFailure(finalStatus, finalResponse);
                    }
                });
            }
        }).start();
    }

    private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        if (params != null)
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Pairs join with '&' in the map's iteration order; {sku=gold} encodes as
                // sku=gold, and a null value becomes the text null.
                if (query.length() > 0)
                    query.append('&');
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
        return query.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null)
            return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toString("UTF-8");
        }
    }
}

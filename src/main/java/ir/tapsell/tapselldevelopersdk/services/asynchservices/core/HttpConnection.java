package ir.tapsell.tapselldevelopersdk.services.asynchservices.core;

import android.content.Context;

import java.util.Map;

/**
 * One request and what to do with its answer; HttpConnectionHelper runs it.
 */
public abstract class HttpConnection {
    final String url;
    final Map<String, String> params;
    /**
     * Any type other than "POST_BODY" sends no body, and HttpURLConnection then makes a GET.
     */
    final String type;
    final Context context;

    /**
     * @param type "POST_BODY" posts the params form-encoded in the body, the only type the callers use
     */
    public HttpConnection(String url, Map<String, String> params, String type, Context context) {
        this.url = url;
        this.params = params;
        this.type = type;
        this.context = context;
    }

    /** A 2xx answer. */
    public abstract void onSuccess(int status, String response);

    /** Any other answer, or -1 when no answer came. */
    public abstract void onFailure(int status, String response);
}

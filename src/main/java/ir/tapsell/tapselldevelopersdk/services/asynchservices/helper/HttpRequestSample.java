package ir.tapsell.tapselldevelopersdk.services.asynchservices.helper;

import android.content.Context;

import ir.tapsell.tapselldevelopersdk.services.asynchservices.core.HttpConnection;
import ir.tapsell.tapselldevelopersdk.services.asynchservices.core.HttpConnectionHelper;

import java.util.Map;

/**
 * A request whose answer is turned into an output of type O: successfull for a 2xx answer, failed for any
 * other outcome, then postPorcess on the main thread.
 *
 * @param <I> what the caller hands to execute, passed on to successfull and failed
 */
public abstract class HttpRequestSample<I, O> {
    protected final Context context;
    private final String url;
    private final Map params;

    /**
     * @param body unused: the params are posted form-encoded, and both callers pass null
     */
    public HttpRequestSample(String url, Map params, String body, Context context) {
        this.url = url;
        this.params = params;
        this.context = context;
    }

    /**
     * Called on the main thread with the body of a 2xx answer.
     */
    public abstract O successfull(String output, I input);

    /**
     * returnCode is -1 when no answer came. The response body is not passed on.
     */
    public abstract O failed(int returnCode, I input);

    /**
     * Does nothing unless overridden. It receives whatever successfull or failed returned.
     */
    public void postPorcess(boolean success, O output) {
    }

    @SuppressWarnings("unchecked")
    public void execute(final I input) {
        // The params go on to be posted form-encoded. Every request made here is a POST.
        HttpConnection connection = new HttpConnection(url, params, "POST_BODY", context) {
            @Override
            public void onSuccess(int status, String response) {
                postPorcess(true, successfull(response, input));
            }

            @Override
            public void onFailure(int status, String response) {
                postPorcess(false, failed(status, input));
            }
        };
        HttpConnectionHelper.getInstance().makeHttpConnection(connection, context);
    }
}

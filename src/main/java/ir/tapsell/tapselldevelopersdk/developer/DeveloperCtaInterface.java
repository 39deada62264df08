package ir.tapsell.tapselldevelopersdk.developer;

import android.content.Context;

import ir.tapsell.tapselldevelopersdk.services.ServerConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The class Unity calls to ask for call-to-action suggestions; the answer comes back through UnitySendMessage.
 */
public class DeveloperCtaInterface {

    /**
     * @param doneSuggestions ids of the suggestions Unity has already rewarded, separated by commas
     */
    public void getSuggestions(Context context, String doneSuggestions, int minimumAward, int type) {
        Map<String, String> params = new HashMap<>();
        // A null list is posted as the text "null", because encode uses String.valueOf.
        params.put("doneSuggestions", doneSuggestions);
        new DeveloperCtaSuggestionsRequest(this, ServerConfig.getSuggestionsUrl(), params, null, context, params, minimumAward, type).execute(null);
    }

    /** The message's prefix: whether the request succeeded and whether any suggestion is left. */
    public String setString(boolean success, boolean available) {
        // Example: (true, false) gives "true:false:". The rest of the message follows the trailing
        // colon.
        return success + ":" + available + ":";
    }
}

package ir.tapsell.tapselldevelopersdk.services.asynchservices.helper;

import com.google.gson.Gson;

/**
 * The one Gson that reads the server's answers.
 */
public class GsonHelper {
    /**
     * Plain Gson: fields map by their Java names, and unknown JSON fields are ignored.
     */
    private static final Gson gson = new Gson();

    public static Gson getCustomGson() {
        return gson;
    }
}

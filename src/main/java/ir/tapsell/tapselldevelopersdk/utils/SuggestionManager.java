package ir.tapsell.tapselldevelopersdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import java.util.HashSet;
import java.util.Set;

/**
 * What is kept of the suggestions on the device: the done set, the pending package checks and the volume.
 */
public class SuggestionManager {
    private static final String DONE = "doneSuggestions";
    private static SuggestionManager instance;
    private final Context context;
    private final SharedPreferences preferences;

    private SuggestionManager(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("suggestions", Context.MODE_PRIVATE);
    }

    public static synchronized SuggestionManager getInstance(Context context) {
        // Rebuilt when a different application context arrives, so a new Application gets its own
        // preferences.
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new SuggestionManager(context.getApplicationContext());
        return instance;
    }

    public Set<String> getDoneSuggestions() {
        // Copied because the set returned by getStringSet must not be modified.
        return new HashSet<>(preferences.getStringSet(DONE, new HashSet<String>()));
    }

    public void markSuggestionDone(String suggestionId) {
        Set<String> done = getDoneSuggestions();
        done.add(suggestionId);
        // Stores the copy, never the set that getStringSet returned.
        preferences.edit().putStringSet(DONE, done).apply();
    }

    /** Adds each id of a comma-separated list to the done set. */
    public void saveDoneSuggestions(String suggestionIds) {
        // Example: "a, b,,c" adds "a", "b" and "c". Blank entries are skipped, and each id is a
        // separate write.
        for (String id : suggestionIds.split(","))
            if (!id.trim().isEmpty())
                markSuggestionDone(id.trim());
    }

    /** Remembers that the suggestion is done once packageName is installed. */
    public void addPendingPackageCheck(String suggestionId, String packageName) {
        // One key per suggestion, so a second call for the same id replaces the package.
        preferences.edit().putString("pendingPackage:" + suggestionId, packageName).apply();
    }

    /** The music volume to come back to after muting: the last one above zero. */
    public int getSavedVolume() {
        int volume = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
        if (volume > 0)
            preferences.edit().putInt("volume", volume).apply();
        // Example: volume 5 saves and returns 5. After muting to 0 it returns the saved 5, or 0 if
        // nothing was ever saved.
        return preferences.getInt("volume", volume);
    }
}

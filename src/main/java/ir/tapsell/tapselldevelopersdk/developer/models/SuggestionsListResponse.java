package ir.tapsell.tapselldevelopersdk.developer.models;

import android.content.Context;

import ir.tapsell.tapselldevelopersdk.utils.SuggestionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The answer of the suggestions URL: {"suggestions": [...]}.
 */
public class SuggestionsListResponse {
    private List<SuggestedCallToActionsItem> suggestions;

    /** An answer without a list holds an empty one. */
    public void initSuggestions() {
        // Gson leaves the list null when "suggestions" is absent. This must run before filter.
        if (suggestions == null)
            suggestions = new ArrayList<>();
    }

    /** Drops the suggestions that are already done. */
    public void filter(Context context) {
        Set<String> done = SuggestionManager.getInstance(context).getDoneSuggestions();
        // Ids are compared as text, so every suggestion must carry a suggestionId.
        suggestions.removeIf(item -> done.contains(item.getSuggestionId().toString()));
    }

    public List<SuggestedCallToActionsItem> getSuggestions() {
        return suggestions;
    }
}

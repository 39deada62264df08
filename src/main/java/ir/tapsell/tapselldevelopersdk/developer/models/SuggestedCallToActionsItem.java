/*
 * Holds one suggestion read-only: it has no setters, so Gson fills it from JSON whose keys match
 * the field names, and it is Serializable so it can travel as an Intent extra.
 */
package ir.tapsell.tapselldevelopersdk.developer.models;

import java.io.Serializable;
import java.util.UUID;

/**
 * One suggestion as the suggestions URL answers it; ShowVideoPage plays it.
 */
public class SuggestedCallToActionsItem implements Serializable {
    /**
     * Gson parses the JSON id text into a UUID.
     */
    private UUID suggestionId;
    private String title;
    private String iconUrl;
    private String imageUrl;
    private String actionOnClick;
    private String completionStrategy;

    public UUID getSuggestionId() {
        return suggestionId;
    }

    public String getTitle() {
        return title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getActionOnClick() {
        return actionOnClick;
    }

    public String getCompletionStrategy() {
        return completionStrategy;
    }
}

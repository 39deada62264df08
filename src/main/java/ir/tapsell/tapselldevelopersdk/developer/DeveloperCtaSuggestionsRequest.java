/*
 * Fetches a list of suggestions and parses it with the shared custom Gson. It then initialises the
 * list, filters it against the context and stores the map's doneSuggestions value through
 * SuggestionManager. On completion it sends a message to a Unity game object. The message is the
 * CTA's status string followed by a number that packs the minimum award and the type. The status
 * records whether the request succeeded and whether any suggestions remain.
 */
package ir.tapsell.tapselldevelopersdk.developer;

import android.content.Context;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import ir.tapsell.tapselldevelopersdk.UnityBridgeConstants;
import ir.tapsell.tapselldevelopersdk.developer.models.SuggestionsListResponse;
import ir.tapsell.tapselldevelopersdk.services.asynchservices.helper.GsonHelper;
import ir.tapsell.tapselldevelopersdk.services.asynchservices.helper.HttpRequestSample;
import ir.tapsell.tapselldevelopersdk.utils.SuggestionManager;

import java.util.Map;

class DeveloperCtaSuggestionsRequest extends HttpRequestSample<Void, SuggestionsListResponse> {

    final Map doneSuggestions;
    final int minimumAward;
    final DeveloperCtaInterface cta;
    final int type;

    DeveloperCtaSuggestionsRequest(final DeveloperCtaInterface cta, String url, Map params, String body, Context context, final Map doneSuggestions, final int minimumAward, final int type) {
        this.cta = cta;
        this.doneSuggestions = doneSuggestions;
        this.minimumAward = minimumAward;
        this.type = type;
        super(url, params, body, context);
    }

    @Override
    public SuggestionsListResponse failed(int returnCode, Void input) {
        return null;
    }

    @Override
    public void postPorcess(boolean success, SuggestionsListResponse output) {
        super.postPorcess(success, output);
        // the minimum award and the type are packed into one number for the Unity side
        if (!success) {
            try {
                // Example: minimumAward 5 and type 2 give 5 * 100 + 2 = 502, appended as text. The
                // two parts can be split apart again only while type stays between 0 and 99.
                UnityPlayer.UnitySendMessage(UnityBridgeConstants.gameObjectName, UnityBridgeConstants.callbackMethodName, cta.setString(false, false) + (minimumAward * 100 + type));
            } catch (Exception ex) {
                Log.e("Unity", "UnitySendMessage failed: " + ex.getMessage());
            }
        } else {
            // The list is filtered again before its size sets the second flag, so a list that
            // filters down to empty reports success with no suggestions.
            output.filter(context);
            try {
                UnityPlayer.UnitySendMessage(UnityBridgeConstants.gameObjectName, UnityBridgeConstants.callbackMethodName,
                        cta.setString(true, output.getSuggestions().size() > 0) + (minimumAward * 100 + type));
            } catch (Exception ex) {
                Log.e("Unity", "UnitySendMessage failed" + ex.getMessage());
            }
        }

    }

    @Override
    public SuggestionsListResponse successfull(String output, Void input) {
        SuggestionsListResponse listResponse = GsonHelper.getCustomGson().fromJson(output, SuggestionsListResponse.class);
        listResponse.initSuggestions();
        listResponse.filter(context);
        // The map must hold a non-null "doneSuggestions" entry, or toString throws a
        // NullPointerException here.
        SuggestionManager.getInstance(context).saveDoneSuggestions(doneSuggestions.get("doneSuggestions").toString());
        return listResponse;
    }
}

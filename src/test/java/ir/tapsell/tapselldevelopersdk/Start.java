/*
 * Runs the whole flow once under Robolectric against a loopback AdServer loaded with the
 * suggestions JSON. It then drives the suggestions request, the video page and the purchase page
 * in turn, printing each step's state. ServerConfig must point at the server before the first
 * request, and the server is stopped only after the purchase page has settled.
 */
package ir.tapsell.tapselldevelopersdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import ir.tapsell.tapselldevelopersdk.developer.DeveloperCtaInterface;
import ir.tapsell.tapselldevelopersdk.developer.TapsellDeveloperInfo;
import ir.tapsell.tapselldevelopersdk.developer.models.MarketItem;
import ir.tapsell.tapselldevelopersdk.developer.models.SuggestedCallToActionsItem;
import ir.tapsell.tapselldevelopersdk.developer.models.SuggestionsListResponse;
import ir.tapsell.tapselldevelopersdk.services.ServerConfig;
import ir.tapsell.tapselldevelopersdk.services.asynchservices.helper.GsonHelper;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import standin.AdServer;

/**
 * The start: plays Unity's, Android's and the device's parts against the server stand-in, serving the
 * suggestions of the file named by -Dsuggestions, and prints what a user would see.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // If the suggestions property is unset, Path.of gets null and the run fails before any
        // server starts.
        String json = Files.readString(Path.of(System.getProperty("suggestions")));
        AdServer server = new AdServer(json);
        // This must come before getSuggestions so the plug-in's requests reach the loopback server
        // rather than a remote one.
        ServerConfig.setBaseUrl(server.url());
        Application app = RuntimeEnvironment.getApplication();

        System.out.println("== Unity hands in a purchase notifier and asks for suggestions (minimum award 5, type 3)");
        TapsellDeveloperInfo.getInstance().setPurchaseNotifier((sku, purchaseId) -> System.out.println("Unity is told of the purchase of " + sku + ": " + purchaseId));
        // Recording starts before the request so the UnitySendMessage line printed by the
        // UnityPlayer stub, which may come later from another thread, is caught by the wait below.
        ByteArrayOutputStream out = Hosts.recordOut();
        new DeveloperCtaInterface().getSuggestions(app, "", 5, 3);
        Hosts.waitFor(() -> out.toString().contains("UnitySendMessage"));

        // The first suggestion comes from parsing the same file again, so an empty suggestions
        // list fails here with an index error.
        SuggestedCallToActionsItem first = GsonHelper.getCustomGson().fromJson(json, SuggestionsListResponse.class).getSuggestions().get(0);
        System.out.println("== Android opens the video page for the file's first suggestion");
        ShowVideoPage page = Robolectric.buildActivity(ShowVideoPage.class, new Intent(app, ShowVideoPage.class).putExtra("suggestion", first)).setup().get();
        System.out.println("title: " + ((TextView) Hosts.view(page, "title")).getText());
        show(page);
        ShadowVideoView video = shadowOf((VideoView) Hosts.view(page, "video"));
        System.out.println("== The device reports the video ready");
        // The device events are simulated by calling the registered listeners directly with a null
        // player, so the listeners must not use their argument.
        video.getOnPreparedListener().onPrepared(null);
        show(page);
        System.out.println("== The device reports the video finished");
        video.getOnCompletionListener().onCompletion(null);
        show(page);

        System.out.println("== Android opens the purchase page for the item gold_pack");
        Activity purchase = Robolectric.buildActivity(PurchaseActivity.class, new Intent(app, PurchaseActivity.class).putExtra("item", new MarketItem("gold_pack"))).setup().get();
        // Nothing here calls setPaid, so the server answers the purchase with 402 unpaid; the wait
        // ends when the page finishes or a second dialog has been shown.
        Hosts.waitFor(() -> purchase.isFinishing() || ShadowDialog.getShownDialogs().size() > 1);
        if (ShadowDialog.getShownDialogs().size() > 1) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
        }
        show(purchase);
        server.stop();
    }

    /**
     * Prints which of six named views are present and shown, then the latest toast and whether the
     * activity is finishing.
     */
    private static void show(Activity activity) {
        List<String> visible = new ArrayList<>();
        for (String name : new String[] {"video_layout", "donut_progress", "player_background_layout", "goto_url_layout", "web_view", "click_to_play_image"}) {
            View view = Hosts.view(activity, name);
            // A view can be null when the activity's layout lacks that name, as the purchase page
            // may.
            if (view != null && view.isShown())
                visible.add(name);
        }
        if (activity instanceof ShowVideoPage)
            System.out.println("visible: " + visible);
        // The latest toast is kept across the whole run, so one shown earlier is printed again on
        // later calls.
        if (ShadowToast.getLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println(activity.getClass().getSimpleName() + " finished: " + activity.isFinishing());
    }
}

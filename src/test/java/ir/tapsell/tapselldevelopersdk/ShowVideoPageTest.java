/*
 * Specifies ShowVideoPage's behaviour under Robolectric: each test builds a
 * SuggestedCallToActionsItem from JSON, starts the page with it as the "suggestion" extra, and
 * then drives by hand what a device would do, firing the VideoView's listeners, clicking views
 * found by resource name and advancing the main looper's clock. The actionOnClick text carries the
 * video URL and, in the WITH_IMAGE form, an image and an action link; the completion strategy
 * decides the action URL and when the suggestion counts as done. A fresh AdServer per test
 * receives the completion reports.
 */
package ir.tapsell.tapselldevelopersdk;

import static ir.tapsell.tapselldevelopersdk.Hosts.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonObject;

import ir.tapsell.tapselldevelopersdk.developer.models.SuggestedCallToActionsItem;
import ir.tapsell.tapselldevelopersdk.services.ServerConfig;
import ir.tapsell.tapselldevelopersdk.services.asynchservices.helper.GsonHelper;
import ir.tapsell.tapselldevelopersdk.utils.SuggestionManager;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class ShowVideoPageTest {
    private static final String ID = "6f1c2a3e-8d4b-4f7a-9c21-0e5b7d9a1f42";
    private static final String VIDEO = "PlayVideo:::http://videos.test/1.mp4";
    /**
     * A file URI to a drawable in the source tree, so the icon and image load without a network;
     * the relative path needs the tests to run from the module directory.
     */
    private static final String IMAGE = new File("src/main/res/drawable/sound_on.png").toURI().toString();
    private static final String WITH_IMAGE = VIDEO + ":::#:::" + IMAGE + ":::#:::";
    /**
     * After the strategy name, a space-separated link and the call-to-action, app and suggestion
     * ids; the expected action below puts them into query parameters.
     */
    private static final String TELEGRAM = "Telegram-Follow::: https://t.me/chan cta-1 app-2 sug-3";
    private AdServer server;

    @Before
    public void startServer() throws Exception {
        server = new AdServer("{}");
        ServerConfig.setBaseUrl(server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private ShowVideoPage open(String title, String actionOnClick, String strategy) {
        return start(title, actionOnClick, strategy).get();
    }

    /**
     * Keeps the controller so a test can recreate the activity; open just returns the started
     * page.
     */
    private ActivityController<ShowVideoPage> start(String title, String actionOnClick, String strategy) {
        JsonObject json = new JsonObject();
        json.addProperty("suggestionId", ID);
        json.addProperty("title", title);
        json.addProperty("iconUrl", IMAGE);
        json.addProperty("actionOnClick", actionOnClick);
        json.addProperty("completionStrategy", strategy);
        SuggestedCallToActionsItem item = GsonHelper.getCustomGson().fromJson(json, SuggestedCallToActionsItem.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowVideoPage.class).putExtra("suggestion", item);
        return Robolectric.buildActivity(ShowVideoPage.class, intent).setup();
    }

    private static ShadowVideoView video(ShowVideoPage page) {
        return shadowOf((VideoView) view(page, "video"));
    }

    /**
     * Advances the paused looper's clock, running delayed tasks such as the load timeout and
     * progress redraws.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** As the device would: the video gets ready, then plays to its end. */
    private static void playToEnd(ShowVideoPage page) {
        // Robolectric prepares no media, so the listeners are fired directly with a null player.
        video(page).getOnPreparedListener().onPrepared(null);
        video(page).getOnCompletionListener().onCompletion(null);
    }

    @Test
    public void opensWithHeaderAndPlaysTheVideo() throws Exception {
        // "[promo]" is a seven-character leading tag, so the shown title drops it.
        ShowVideoPage page = open("[promo]Watch and win", VIDEO, "AskServer");
        TextView title = (TextView) view(page, "title");
        assertEquals("Watch and win", title.getText().toString());
        assertNotNull(title.getTypeface());
        assertEquals("http://videos.test/1.mp4", video(page).getVideoURIString());
        assertTrue(((VideoView) view(page, "video")).isPlaying());
        ImageView icon = (ImageView) view(page, "cta_icon");
        // The icon is decoded on a background thread and set through the main looper, so the test
        // polls.
        Hosts.waitFor(() -> icon.getDrawable() != null);
        assertNotNull(icon.getDrawable());
        idleFor(1000);
        // Progress is expected to climb while waiting for the video: at least 9 after one second
        // of looper time.
        assertTrue(page.donutProgress.progress >= 9);
    }

    @Test
    public void titleLosesOnlyALeadingTagOfSevenCharacters() {
        // "[12345]" has seven characters and is dropped; "[1234]" has six and stays.
        assertEquals("Win", ((TextView) view(open("[12345]Win", VIDEO, "AskServer"), "title")).getText().toString());
        assertEquals("[1234]Win", ((TextView) view(open("[1234]Win", VIDEO, "AskServer"), "title")).getText().toString());
    }

    @Test
    public void readyVideoCancelsTheTimeoutAndTogglesOnTap() {
        ShowVideoPage page = open("Ad", VIDEO, "AskServer");
        VideoView videoView = (VideoView) view(page, "video");
        // Before onPrepared, a tap must not pause the video.
        view(page, "video_layout").performClick();
        assertTrue("taps are ignored before the video is ready", videoView.isPlaying());
        video(page).getOnPreparedListener().onPrepared(null);
        // Six seconds pass the five-second load timeout; because the video was ready, the page
        // stays and the donut is hidden.
        idleFor(6000);
        assertFalse(page.isFinishing());
        assertEquals(View.GONE, page.donutProgress.getVisibility());
        view(page, "video_layout").performClick();
        assertFalse(videoView.isPlaying());
        assertEquals(View.VISIBLE, view(page, "player_background_layout").getVisibility());
        // A second tap resumes and hides the paused background again.
        view(page, "video_layout").performClick();
        assertTrue(videoView.isPlaying());
        assertEquals(View.GONE, view(page, "player_background_layout").getVisibility());
    }

    @Test
    public void finishedVideoMarksTheSuggestionDoneAndCloses() {
        // With this strategy, playing to the end alone marks the suggestion done and closes the
        // page.
        ShowVideoPage page = open("Ad", VIDEO, "VideoPlayedOrInstantLinkClicked x");
        playToEnd(page);
        assertTrue(SuggestionManager.getInstance(page).getDoneSuggestions().contains(ID));
        assertTrue(page.isFinishing());
    }

    @Test
    public void completionStrategiesBuildTheAction() {
        String[] strategies = {"AskServer", TELEGRAM, "CheckPackageExists::: https://app.test:::com.app cta-1 app-2 sug-3",
                "Instagram-Follow::: https://insta.test/me cta-1 app-2 sug-3"};
        // Paired by index with strategies: AskServer keeps the raw action link, the
        // CheckPackageExists and TELEGRAM strategies wrap their link and ids into a fixed template
        // URL, and the last appends the {{show_web_view}} marker.
        String[] actions = {"http://act.test", "http://np.com?developerAppId=app-2&callToActionId=cta-1&link=https://t.me/chan&suggestionId=sug-3",
                "http://np.com?developerAppId=app-2&callToActionId=cta-1&link=https://app.test&suggestionId=sug-3",
                "https://insta.test/me{{show_web_view}}"};
        // Every page shares ID, so the done set and the pending package check built up across the
        // loop are checked after it.
        for (int i = 0; i < strategies.length; i++) {
            ShowVideoPage page = open("Ad", WITH_IMAGE + "http://act.test", strategies[i]);
            video(page).getOnPreparedListener().onPrepared(null);
            // Once the video is ready, this button shows the action layout without closing the
            // page.
            view(page, "instant_done_btn").performClick();
            assertEquals(actions[i], page.actionUrl);
            assertEquals(View.VISIBLE, view(page, "goto_url_layout").getVisibility());
            assertFalse(page.isFinishing());
        }
        SuggestionManager manager = SuggestionManager.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(manager.getDoneSuggestions().contains(ID));
        // Mode 0 is MODE_PRIVATE; the key matches what SuggestionManager.addPendingPackageCheck
        // writes for the CheckPackageExists strategy.
        assertEquals("com.app", RuntimeEnvironment.getApplication().getSharedPreferences("suggestions", 0).getString("pendingPackage:" + ID, null));
    }

    @Test
    public void followUpOpensTheLinkAndReportsTheFollow() throws Exception {
        ShowVideoPage page = open("Ad", WITH_IMAGE + "http://act.test", TELEGRAM);
        playToEnd(page);
        // Tapping the image opens the link taken from the action's "link" parameter, started for a
        // result.
        view(page, "image").performClick();
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals("https://t.me/chan", started.intent.getDataString());
        // Returning from the link is what sends the completion report with the three ids and
        // closes the page.
        shadowOf(page).receiveResult(started.intent, 0, null);
        Hosts.waitFor(() -> !server.completions.isEmpty());
        assertEquals(1, server.completions.size());
        String report = server.completions.get(0);
        assertTrue(report, report.contains("callToActionId=cta-1") && report.contains("developerAppId=app-2") && report.contains("suggestionId=sug-3"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void closeButtonGoesBackToTheVideoUntilCompletion() {
        ShowVideoPage page = open("Ad", WITH_IMAGE + "http://act.test", "AskServer");
        // Before completion, close leads back to the video; after it, close finishes the page.
        view(page, "close").performClick();
        assertEquals(View.VISIBLE, view(page, "video_layout").getVisibility());
        assertFalse(page.isFinishing());
        playToEnd(page);
        view(page, "close").performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void webViewActionShowsThePage() {
        // The marker selects the web view over the extra image, and is stripped from the URL it
        // loads.
        ShowVideoPage page = open("Ad", WITH_IMAGE + "http://act.test/page{{show_web_view}}", "AskServer");
        WebView webView = (WebView) view(page, "web_view");
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, view(page, "extra_image_layout").getVisibility());
        assertEquals("http://act.test/page", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backAsksBeforeLeavingTheReward() {
        ShowVideoPage page = open("Ad", VIDEO, "AskServer");
        // Back while the reward is pending asks first: Keep watching dismisses the dialog, and
        // Leave on a second try finishes.
        page.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Leave the video?", ((TextView) dialog.findViewById(com.EvvoZo.HajiFirooz.R.id.txt_title)).getText().toString());
        assertEquals("If you leave now you will not get the reward.", ((TextView) dialog.findViewById(com.EvvoZo.HajiFirooz.R.id.txt_reader_description)).getText().toString());
        assertEquals("Keep watching", ((TextView) dialog.findViewById(com.EvvoZo.HajiFirooz.R.id.btn_cancel)).getText().toString());
        dialog.findViewById(com.EvvoZo.HajiFirooz.R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        Dialog second = ShadowDialog.getLatestDialog();
        assertEquals("Leave", ((TextView) second.findViewById(com.EvvoZo.HajiFirooz.R.id.btn_ok)).getText().toString());
        second.findViewById(com.EvvoZo.HajiFirooz.R.id.btn_ok).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void disabledBackDoesNothing() {
        // A {{disable_back}} suffix makes back do nothing at all, not even the dialog.
        ShowVideoPage page = open("Ad", VIDEO + "{{disable_back}}", "AskServer");
        page.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(page.isFinishing());
    }

    @Test
    public void soundButtonMutesAndRestoresAndRestartPlaysFromTheStart() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Set before opening, so 5 is the level the page restores after muting to 0, with the icon
        // switching drawables each time.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ShowVideoPage page = open("Ad", VIDEO, "AskServer");
        ImageView sound = (ImageView) view(page, "sound_btn");
        sound.performClick();
        assertEquals(0, page.getVolume());
        assertEquals(com.EvvoZo.HajiFirooz.R.drawable.sound_off, shadowOf(sound.getDrawable()).getCreatedFromResId());
        sound.performClick();
        assertEquals(5, page.getVolume());
        assertEquals(com.EvvoZo.HajiFirooz.R.drawable.sound_on, shadowOf(sound.getDrawable()).getCreatedFromResId());

        VideoView videoView = (VideoView) view(page, "video");
        // Restart is expected to seek back to 0 from 3000 ms and keep playing.
        videoView.seekTo(3000);
        view(page, "restart_video").performClick();
        assertEquals(0, videoView.getCurrentPosition());
        assertTrue(videoView.isPlaying());
    }

    @Test
    public void videoNotReadyInFiveSecondsClosesUnrewarded() {
        ShowVideoPage page = open("Ad", VIDEO, "AskServer");
        // Exactly five seconds without onPrepared: a toast, the page closes, and the suggestion is
        // not marked done.
        idleFor(5000);
        assertEquals("The video could not be loaded.", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
        assertFalse(SuggestionManager.getInstance(page).getDoneSuggestions().contains(ID));
    }

    @Test
    public void finishedPageComesBackShowingTheAction() {
        ActivityController<ShowVideoPage> controller = start("Ad", WITH_IMAGE + "http://act.test", "AskServer");
        playToEnd(controller.get());
        // Recreating after completion comes back on the action layout, not the video, so the
        // finished state survives recreation.
        controller.recreate();
        assertEquals(View.VISIBLE, view(controller.get(), "goto_url_layout").getVisibility());
        assertEquals(View.GONE, view(controller.get(), "video_layout").getVisibility());
    }
}

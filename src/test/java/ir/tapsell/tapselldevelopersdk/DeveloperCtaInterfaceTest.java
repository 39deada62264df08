/*
 * Checks under Robolectric what the Unity side hears after a suggestions request: each test serves
 * a list of three suggestions from an AdServer, points ServerConfig at it and copies System.out,
 * where the answer is printed as a UnitySendMessage line. Ids count as done whether they were
 * stored on the device or passed in by Unity.
 */
package ir.tapsell.tapselldevelopersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import ir.tapsell.tapselldevelopersdk.developer.DeveloperCtaInterface;
import ir.tapsell.tapselldevelopersdk.developer.models.SuggestionsListResponse;
import ir.tapsell.tapselldevelopersdk.services.ServerConfig;
import ir.tapsell.tapselldevelopersdk.services.asynchservices.helper.GsonHelper;
import ir.tapsell.tapselldevelopersdk.utils.SuggestionManager;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class DeveloperCtaInterfaceTest {
    private static final String A = "11111111-1111-4111-8111-111111111111";
    private static final String B = "22222222-2222-4222-8222-222222222222";
    private static final String C = "33333333-3333-4333-8333-333333333333";
    private static final String JSON = "{\"suggestions\":[{\"suggestionId\":\"" + A + "\"},{\"suggestionId\":\"" + B
            + "\"},{\"suggestionId\":\"" + C + "\"}]}";
    private final Application app = RuntimeEnvironment.getApplication();
    private AdServer server;
    private ByteArrayOutputStream out;

    @Before
    public void startServer() throws Exception {
        server = new AdServer(JSON);
        ServerConfig.setBaseUrl(server.url());
        out = Hosts.recordOut();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String askUnity(String doneSuggestions) throws InterruptedException {
        new DeveloperCtaInterface().getSuggestions(app, doneSuggestions, 5, 3);
        // The answer is posted to the main looper, which Robolectric runs only when idled, so
        // waitFor polls it.
        Hosts.waitFor(() -> out.toString().contains("UnitySendMessage"));
        return out.toString().trim();
    }

    @Test
    public void unityHearsThatSuggestionsAreLeft() throws Exception {
        // A is stored and B is passed in, so only C is left: success and something available.
        SuggestionManager.getInstance(app).markSuggestionDone(A);
        assertEquals("UnitySendMessage DeveloperCta.OnSuggestions: true:true:503", askUnity(B));
        // Re-filtering the same JSON afterwards shows that B, passed in by Unity, was saved to the
        // done set.
        SuggestionsListResponse again = GsonHelper.getCustomGson().fromJson(JSON, SuggestionsListResponse.class);
        again.filter(app);
        assertEquals(1, again.getSuggestions().size());
        assertEquals(C, again.getSuggestions().get(0).getSuggestionId().toString());
    }

    @Test
    public void unityHearsWhenEverySuggestionIsDone() throws Exception {
        SuggestionManager.getInstance(app).markSuggestionDone(A);
        // All three are done, so the request succeeds with nothing available.
        assertTrue(askUnity(B + "," + C).endsWith("true:false:503"));
    }

    @Test
    public void unityHearsOfAFailureWhenNoServerAnswers() throws Exception {
        // With nothing listening, the connection fails and the prefix reports failure.
        server.stop();
        assertTrue(askUnity("").endsWith("false:false:503"));
    }
}

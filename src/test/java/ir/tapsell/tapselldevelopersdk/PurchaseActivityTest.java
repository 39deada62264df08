/*
 * Drives PurchaseActivity through both outcomes under Robolectric against an AdServer that answers
 * "{}", records the purchase ids it issues and accepts payment only after setPaid(true). The
 * PurchaseNotifier registered before each test collects "sku id" strings, so the tests can check
 * whether the app was told.
 */
package ir.tapsell.tapselldevelopersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import ir.tapsell.tapselldevelopersdk.developer.TapsellDeveloperInfo;
import ir.tapsell.tapselldevelopersdk.developer.models.MarketItem;
import ir.tapsell.tapselldevelopersdk.services.ServerConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    private final List<String> notified = new ArrayList<>();
    private AdServer server;

    @Before
    public void startServer() throws Exception {
        server = new AdServer("{}");
        ServerConfig.setBaseUrl(server.url());
        TapsellDeveloperInfo.getInstance().setPurchaseNotifier((sku, purchaseId) -> notified.add(sku + " " + purchaseId));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private PurchaseActivity buy(String sku) {
        // MarketItem is Serializable, so it travels as the "item" extra; setup runs onCreate,
        // which starts the request at once.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchaseActivity.class).putExtra("item", new MarketItem(sku));
        return Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
    }

    @Test
    public void unpaidPurchaseTellsTheUserItFailed() throws Exception {
        PurchaseActivity activity = buy("gold");
        // Two dialogs are expected: the progress dialog first, then the failure alert once the
        // answer has been posted to the main looper.
        Hosts.waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        assertFalse("the progress dialog is gone", ShadowDialog.getShownDialogs().get(0).isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(1);
        // Both texts come from the app's string resources, looked up by name.
        assertEquals("Purchase failed", shadowOf(dialog).getTitle().toString());
        assertEquals("The item could not be bought. Please try again later.", shadowOf(dialog).getMessage().toString());
        assertTrue(notified.isEmpty());
        // Finishing waits for this click; before it the activity stays open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Hosts.waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paidPurchaseNotifiesTheAppAndFinishes() throws Exception {
        server.setPaid(true);
        PurchaseActivity activity = buy("gold");
        Hosts.waitFor(activity::isFinishing);
        assertEquals("Purchase complete.", ShadowToast.getTextOfLatestToast());
        // Exactly one notification, carrying the id the server issued for this purchase.
        assertEquals(List.of("gold " + server.purchaseIds.get(0)), notified);
        // With no alert shown, the latest dialog is the progress dialog, now dismissed.
        assertFalse("only the progress dialog was shown, and it is gone", ShadowDialog.getLatestDialog().isShowing());
    }
}

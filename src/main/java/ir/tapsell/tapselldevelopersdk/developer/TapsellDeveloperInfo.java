package ir.tapsell.tapselldevelopersdk.developer;

import java.util.UUID;

/**
 * What the app hands in to this plug-in.
 */
public class TapsellDeveloperInfo {

    /** Told of each purchase that the server has accepted. */
    public interface PurchaseNotifier {
        void notifyPurchased(String sku, UUID purchaseId);
    }

    /**
     * One holder for the whole process. The notifier stays null until it is set, and each set
     * replaces the earlier one.
     */
    private static final TapsellDeveloperInfo instance = new TapsellDeveloperInfo();
    private PurchaseNotifier purchaseNotifier;

    public static TapsellDeveloperInfo getInstance() {
        return instance;
    }

    public PurchaseNotifier getPurchaseNotifier() {
        return purchaseNotifier;
    }

    public void setPurchaseNotifier(PurchaseNotifier purchaseNotifier) {
        this.purchaseNotifier = purchaseNotifier;
    }
}

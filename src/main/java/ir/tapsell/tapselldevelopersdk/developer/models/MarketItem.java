package ir.tapsell.tapselldevelopersdk.developer.models;

import java.io.Serializable;

/**
 * An item that can be bought through PurchaseActivity.
 */
public class MarketItem implements Serializable {
    /**
     * Serializable so that it can travel as the "item" Intent extra.
     */
    private final String sku;

    public MarketItem(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}

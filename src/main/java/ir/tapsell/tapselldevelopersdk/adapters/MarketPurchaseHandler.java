/*
 * Starts the purchase of one item: a progress dialog is shown, the item's sku is posted to the
 * purchase URL, and the activity and dialog go to MarketPurchaseRequest, which handles the answer.
 */
package ir.tapsell.tapselldevelopersdk.adapters;

import android.app.ProgressDialog;

import ir.tapsell.tapselldevelopersdk.PurchaseActivity;
import ir.tapsell.tapselldevelopersdk.developer.models.MarketItem;
import ir.tapsell.tapselldevelopersdk.services.ServerConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Buys one item for PurchaseActivity, with a progress dialog while the server answers.
 */
public class MarketPurchaseHandler {
    final PurchaseActivity activity;
    final MarketItem item;

    public MarketPurchaseHandler(PurchaseActivity activity, MarketItem item) {
        this.activity = activity;
        this.item = item;
    }

    public void purchase() {
        // Indeterminate and not cancelable, so the user cannot dismiss it while the request runs.
        ProgressDialog progressDialog = ProgressDialog.show(activity, null, null, true, false);
        Map<String, String> params = new HashMap<>();
        params.put("sku", item.getSku());
        new MarketPurchaseRequest(this, ServerConfig.getPurchaseUrl(), params, null, activity, progressDialog).execute(null);
    }
}

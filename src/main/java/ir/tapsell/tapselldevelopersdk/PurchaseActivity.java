/*
 * Opens straight into a purchase: onCreate hands the Intent's MarketItem to MarketPurchaseHandler,
 * and onPurchaseFinished later decides how the screen ends, at once on success or cancellation, or
 * after an alert the user must acknowledge on failure.
 */
package ir.tapsell.tapselldevelopersdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import ir.tapsell.tapselldevelopersdk.adapters.MarketPurchaseHandler;
import ir.tapsell.tapselldevelopersdk.developer.models.MarketItem;
import ir.tapsell.tapselldevelopersdk.utils.ResourceIdResolver;

/**
 * Buys the MarketItem of the Intent extra "item" as soon as it opens.
 */
public class PurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is not kept; the purchase starts during onCreate, before the activity is
        // shown.
        new MarketPurchaseHandler(this, (MarketItem) getIntent().getSerializableExtra("item")).purchase();
    }

    /** Ends the activity, after telling the user when the purchase failed unless they cancelled it. */
    public void onPurchaseFinished(boolean purchased, boolean cancelled) {
        // Cancellation is treated like success here: both close silently.
        if (purchased || cancelled) {
            finish();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(ResourceIdResolver.getResourceId(this, "string", "could_not_purchase_title"))
                .setMessage(ResourceIdResolver.getResourceId(this, "string", "could_not_purchase_message"))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The alert is not cancelable, so this button is the only path to finish.
                        finish();
                    }
                })
                .show();
    }
}

/*
 * Sends a purchase request and turns the server reply into a purchase UUID. When the request
 * completes, it closes the progress dialog. On failure it reports a failed purchase to the
 * handler's activity. On success it shows a "purchased" toast, passes the item's SKU and the UUID
 * to the purchase notifier, and finishes the activity.
 */
package ir.tapsell.tapselldevelopersdk.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import ir.tapsell.tapselldevelopersdk.developer.TapsellDeveloperInfo;
import ir.tapsell.tapselldevelopersdk.services.asynchservices.helper.HttpRequestSample;
import ir.tapsell.tapselldevelopersdk.utils.ResourceIdResolver;

import java.util.Map;
import java.util.UUID;

class MarketPurchaseRequest extends HttpRequestSample<Void, UUID> {

    final MarketPurchaseHandler handler;
    final ProgressDialog progressDialog;

    MarketPurchaseRequest(final MarketPurchaseHandler handler, String url, Map params, String body, Context context, final ProgressDialog progressDialog) {
        this.handler = handler;
        this.progressDialog = progressDialog;
        super(url, params, body, context);
    }

    @Override
    public UUID failed(int returnCode, Void v) {
        // No UUID comes from a failed request; postPorcess reads the UUID only when success is
        // true.
        return null;
    }

    @Override
    public void postPorcess(boolean success, UUID uuid) {
        super.postPorcess(success, uuid);
        // The dialog is dismissed before the branch, so it closes on success and failure alike.
        progressDialog.dismiss();
        if (!success) {
            handler.activity.onPurchaseFinished(false, false);
            return;
        }
        Toast.makeText(handler.activity, handler.activity.getResources().getString(ResourceIdResolver.getResourceId(handler.activity, "string", "purchased")), Toast.LENGTH_LONG).show();
        TapsellDeveloperInfo.getInstance().getPurchaseNotifier().notifyPurchased(handler.item.getSku(), uuid);
        handler.activity.finish();
    }

    /**
     * UUID.fromString throws IllegalArgumentException if the text left after stripping quotes is
     * not a valid UUID.
     */
    @Override
    public UUID successfull(String output, Void v) {
        // the server returns the purchase id as a quoted JSON string
        return UUID.fromString(output.replace("\"", ""));
    }
}

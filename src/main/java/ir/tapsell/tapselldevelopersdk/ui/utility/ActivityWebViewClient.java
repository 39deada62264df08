package ir.tapsell.tapselldevelopersdk.ui.utility;

import android.app.Activity;
import android.webkit.WebViewClient;

/**
 * Keeps the pages that a web view opens inside it, instead of handing them to a browser.
 */
public class ActivityWebViewClient extends WebViewClient {
    /**
     * The activity is not stored, and nothing here overrides WebViewClient.
     */
    public ActivityWebViewClient(Activity activity) {
    }
}

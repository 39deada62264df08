package ir.tapsell.tapselldevelopersdk.ui.utility;

import android.app.Activity;

/**
 * The object a page shown in the web view sees as "JSInterface"; it offers the page no calls.
 */
public class WebViewDefaultInterface {
    /**
     * The activity is not stored, and the object has no methods.
     */
    public WebViewDefaultInterface(Activity activity) {
    }
}

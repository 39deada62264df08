package ir.tapsell.tapselldevelopersdk.styledview;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * A dialog without a title bar, whose content is the caller's layout.
 */
public class StyledDialog extends Dialog {
    public StyledDialog(Context context, boolean cancelable) {
        super(context);
        // This must come before the content is set, because a window feature cannot be requested
        // after that.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(cancelable);
    }
}

package ir.tapsell.tapselldevelopersdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.Toast;

import ir.tapsell.tapselldevelopersdk.developer.models.SuggestedCallToActionsItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * What the pages show besides their layouts: images from URLs, toasts, and the links of actions.
 */
public class UiProvider {
    /**
     * Built from the first context only. Later calls get the same instance, whatever context they
     * pass.
     */
    private static UiProvider instance;
    private final Handler mainHandler;

    private UiProvider(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public static synchronized UiProvider getInstance(Context context) {
        if (instance == null)
            instance = new UiProvider(context);
        return instance;
    }

    /** Loads the image at url off the main thread and shows it in view; a null url does nothing. */
    public void showLogo(final String url, final ImageView view) {
        if (url == null)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    // decodeStream gives null for data it cannot decode, and the view is then
                    // cleared.
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(bitmap);
                        }
                    });
                } catch (IOException e) {
                    // A failed load leaves the view as it was.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void showToast(int resId, Context context) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the action's link. A link built from ShowVideoPage's template carries the real one as its
     * "link" value; a {{show_web_view}} marker is not part of the link. With forResult, the page hears
     * through onActivityResult (request code 0, ShowVideoPage.finishRequestCode) when the user comes back.
     */
    public void handleActionOnClick(String actionUrl, SuggestedCallToActionsItem suggestion, Activity activity,
                                    String extraParam, boolean finishedBefore, boolean forResult) {
        Uri uri = Uri.parse(actionUrl.replace("{{show_web_view}}", ""));
        String link = uri.isHierarchical() ? uri.getQueryParameter("link") : null;
        Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? uri : Uri.parse(link));
        if (forResult)
            activity.startActivityForResult(intent, 0);
        else
            activity.startActivity(intent);
    }
}

package ir.tapsell.tapselldevelopersdk.utils;

import android.content.Context;

/**
 * Finds a resource of the app by its type and name.
 */
public class ResourceIdResolver {
    public static int getResourceId(Context context, String type, String name) {
        // Gives 0 when the app package has no such resource.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}

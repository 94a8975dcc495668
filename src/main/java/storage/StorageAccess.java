/*
 * Saves a tree URI as text under "tree" in the private "StorageAccess" preferences, overwriting
 * any earlier choice. A null URI throws on toString.
 */
package storage;

import android.content.Context;
import android.net.Uri;

/**
 * Keeps the storage tree the user picked, in the app's preferences.
 */
public class StorageAccess {
    public static void rememberTree(Context context, Uri treeUri) {
        context.getSharedPreferences("StorageAccess", Context.MODE_PRIVATE).edit()
                .putString("tree", treeUri.toString()).apply();
    }
}

/*
 * The short forms look up the file name again on every call and need DexUtil.context set first.
 * Each write is committed before it returns, so a read that follows sees the value.
 */
package lyn.com.sdklib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * String values in a private SharedPreferences file. Without a file name, the file named by the
 * APP_DATA_FILE meta-data is used with DexUtil.context.
 */
public class SDCard {

    public static String getString(String key, Context ctx, String dbName) {
        // A key that was never written gives the empty string, not null.
        return ctx.getSharedPreferences(dbName, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void putString(String key, String value, Context ctx, String dbName) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(dbName, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // commit writes on the calling thread and blocks until the value is saved.
        editor.commit();
    }

    public static String getString(String key) {
        return getString(key, DexUtil.context, appDataFile());
    }

    public static void putString(String key, String value) {
        putString(key, value, DexUtil.context, appDataFile());
    }

    private static String appDataFile() {
        try {
            // Reads the meta-data from the package manager on each call; nothing is cached here.
            return Metaes.getString(DexUtil.context.getPackageManager().getApplicationInfo(
                    DexUtil.context.getPackageName(), PackageManager.GET_META_DATA), "APP_DATA_FILE");
        } catch (PackageManager.NameNotFoundException e) {
            // Rethrown unchecked so that callers need not declare the lookup failure.
            throw new IllegalStateException(e);
        }
    }
}

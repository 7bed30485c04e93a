/*
 * Looks up one string in an application's manifest meta-data bundle.
 */
package lyn.com.sdklib;

import android.content.pm.ApplicationInfo;

/**
 * Reads the app's meta-data.
 */
public class Metaes {
    public static String getString(ApplicationInfo applicationInfo, String key) {
        return applicationInfo.metaData.getString(key);
    }
}

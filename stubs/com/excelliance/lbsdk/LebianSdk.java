/*
 * Stand-in for the update service (not part of this project): every query answers "no update".
 */
package com.excelliance.lbsdk;

import android.content.Context;

public class LebianSdk {
    public static final int NO_UPDATE = 0;

    public static void queryUpdate(Context context, IQueryUpdateCallback callback, String extra) {
        callback.onUpdateResult(NO_UPDATE);
    }
}

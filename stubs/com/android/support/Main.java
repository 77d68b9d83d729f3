/*
 * Stand-in for an outside class that the activity only calls; it reports the call and does
 * nothing else.
 */
package com.android.support;

import android.content.Context;
import android.util.Log;

public final class Main {
    public static void Start(Context context) {
        Log.i("stubs", "Main.Start");
    }
}

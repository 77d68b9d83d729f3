/*
 * Stand-in for an outside class that the activity only calls; it reports the call and does
 * nothing else.
 */
package io.avm.r7;

import android.content.Context;
import android.util.Log;

public final class s {
    public static void g(Context context) {
        Log.i("stubs", "s.g");
    }
}

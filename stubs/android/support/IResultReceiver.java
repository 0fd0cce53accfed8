/*
 * Stand-in for outside start-up code (android.support.IResultReceiver.v4) that the launcher calls; its purpose is
 * hidden, and this stand-in does nothing.
 */
package android.support;

import android.content.Context;

public final class IResultReceiver {
    public static void v4(Context context) {
    }
}

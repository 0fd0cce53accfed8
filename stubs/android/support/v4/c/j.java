/*
 * Stand-in for the support library's local broadcaster under its shrunk name (android.support.v4.c.j): hands on to
 * the real android.support.v4.content.LocalBroadcastManager.
 */
package android.support.v4.c;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public final class j {
    private final LocalBroadcastManager manager;

    private j(LocalBroadcastManager manager) {
        this.manager = manager;
    }

    public static j a(Context context) {
        return new j(LocalBroadcastManager.getInstance(context));
    }

    public boolean a(Intent intent) {
        return manager.sendBroadcast(intent);
    }
}

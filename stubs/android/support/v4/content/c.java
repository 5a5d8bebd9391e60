/*
 * Stand-in (outside code): the local broadcast manager that the app's code calls under the shrunk
 * name android.support.v4.content.c. It hands on to the support library's
 * LocalBroadcastManager.getInstance(context), the same instance the screens register on.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public final class c {
    private final LocalBroadcastManager manager;

    private c(LocalBroadcastManager manager) {
        this.manager = manager;
    }

    public static c a(Context context) {
        return new c(LocalBroadcastManager.getInstance(context));
    }

    /** Sends the broadcast. */
    public boolean a(Intent intent) {
        return manager.sendBroadcast(intent);
    }
}

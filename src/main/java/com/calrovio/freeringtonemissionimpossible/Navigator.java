/*
 * Starts a screen from the given activity by passing the intent straight to
 * Activity.startActivity.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.app.Activity;
import android.content.Intent;

/** Opens the app's screens. */
final class Navigator {
    private Navigator() {
    }

    static void startActivity(Activity from, Intent intent) {
        from.startActivity(intent);
    }
}

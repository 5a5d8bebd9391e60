/*
 * Stand-in for the ad network, which is not rebuilt here: it shows no ad. The ad containers are
 * hidden so the screens run and lay out as they would with no ad filled.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager {
    private AdManager() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
        hide(adLayout);
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
        hide(adLayout);
    }

    /** There is no ad to refresh. */
    static void refresh() {
    }

    private static void hide(LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }
}

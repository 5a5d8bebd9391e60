package com.calrovio.freeringtonemissionimpossible;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

final class ThemeResolver {
    private ThemeResolver() {
    }

    /** The string resource of the app's label, or 0 when the label is not a resource. */
    static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from that resource, or its plain label when the id is not a resource. */
    static String getAppName(Context context, int appNameId) {
        if (appNameId > 0) {
            return context.getString(appNameId);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /** The theme an activity runs with, falling back to the application's theme. */
    static int resolveStyleId(Context context) {
        if (context instanceof Activity) {
            try {
                int theme = context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                if (theme != 0) {
                    return theme;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the application's theme
            }
        }
        return context.getApplicationInfo().theme;
    }
}

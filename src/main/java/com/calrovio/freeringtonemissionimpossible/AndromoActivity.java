package com.calrovio.freeringtonemissionimpossible;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the subclass's content, shows the Up arrow when a parent
 * screen can be reached, and leads Up to it.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen has a parent to go Up to in the given navigation style. */
    static class ParentChecker {
        boolean isReachable(AndromoActivity activity, String style) {
            return "material".equals(style) && activity.findParentClass() != null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the subclass's layout; called before the subclass looks its views up. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        TypedArray colours = obtainStyledAttributes(new int[] {
                android.support.v7.appcompat.R.attr.colorPrimary, android.R.attr.textColorPrimary});
        int barColour = colours.getColor(0, -1);
        int titleColour = colours.getColor(1, -1);
        colours.recycle();
        if (getHandleCustomWindowColor() && barColour != -1) {
            getWindow().setStatusBarColor(barColour);
        }
        onToolbarSwatchReady(barColour, titleColour);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Tells the screen the toolbar's colour and its title's colour; -1 when the theme gives none. */
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
    }

    /** Runs once the screen is shown, for content that need not hold up its first drawing. */
    public void onDelayedAdLoad() {
    }

    /** Finishes a menu the screen inflated; extraItems asks for the base's own items, and it has none. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extraItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = findParentClass();
            if (!isDetailActivity() && parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first class named by getParentClassNamesArray that exists and is not this screen. */
    Class<?> findParentClass() {
        String[] names = getParentClassNamesArray();
        for (int i = 0; names != null && i < names.length; ++i) {
            try {
                Class<?> parent = Class.forName(names[i]);
                if (parent != getClass()) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // the next name is tried
            }
        }
        return null;
    }
}

/*
 * Draws the launcher screen under Robolectric's native graphics at a fixed 480 × 800 pixels, saves
 * it as a PNG, and prints every shown, non-empty text in view-tree order.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a user would (the README's start command): launches the launcher screen
 * under Robolectric, draws it to target/launcher.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // setup() runs create, start and resume, and visible() attaches the window, so the decor
        // view can be measured and drawn.
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().visible().get();
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force 480 × 800 whatever the emulated display is, so the layout matches
        // the bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to target/launcher.png; its texts:");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // Views that are hidden, or that sit under a hidden parent, and empty texts are skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Depth-first with children in index order, so the output follows the view tree rather
        // than screen position.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

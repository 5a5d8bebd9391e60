package com.calrovio.freeringtonemissionimpossible;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/** Puts a thumbnail loaded later into its cell, while the cell's tag still names that file. */
public class ThumbnailLoadCallback {
    private final ImageView view;
    private final String fileName;

    public ThumbnailLoadCallback(ImageView view, String fileName) {
        this.view = view;
        this.fileName = fileName;
    }

    void onThumbnailLoaded(BitmapDrawable thumbnail) {
        // A recycled cell that now waits for another file keeps that file's place.
        if (thumbnail != null && fileName.equals(view.getTag())) {
            view.setImageDrawable(thumbnail);
            view.setTag(null);
        }
    }
}

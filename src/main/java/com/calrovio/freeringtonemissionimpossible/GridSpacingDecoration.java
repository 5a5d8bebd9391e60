/*
 * Gives every cell the same inset on all four sides, computed in pixels once when the decoration
 * is created.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Puts the given space, in dp, between the cells of a grid. */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int halfSpacing;

    public GridSpacingDecoration(Context context, float spacingDp) {
        // Each side gets half so that two neighbours add up to the full gap. Example: 8dp at
        // density 2.0 is 16px, so each side gets 8px and outer edges get only 8px.
        halfSpacing = Math.round(spacingDp * context.getResources().getDisplayMetrics().density / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}

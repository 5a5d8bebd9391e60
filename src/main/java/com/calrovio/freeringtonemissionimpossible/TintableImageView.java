/*
 * Tints an ImageView's drawable through a color filter that follows the view's drawable state. The
 * tint comes from the tintColor XML attribute or from setImageTintList, and applyTint picks the
 * color that matches the current state. drawableStateChanged reapplies it on each state change
 * when the list is stateful, so a pressed color, for example, shows while pressed.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha shape and replaces its colors with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTint(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        // With no tint the existing filter stays in place; a state with no match falls back to 0,
        // which is fully transparent.
        if(tintList != null)
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
    }

    private void initTint(Context context, AttributeSet attrs, int defStyleAttr) {
        // Without a context no attributes can be read, so the view stays untinted.
        if(context == null)
            return;
        try {
            TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
            int resourceId = a.getResourceId(R.styleable.TintableImageView_tintColor, 0);
            // A resource reference is resolved through AppCompatResources so color state list
            // files work on older platforms; otherwise the attribute is read as an inline color,
            // or left null.
            tintList = resourceId != 0 ? AppCompatResources.getColorStateList(context, resourceId) : a.getColorStateList(R.styleable.TintableImageView_tintColor);
            a.recycle();

            applyTint();
        } catch (Resources.NotFoundException ex) {
            // ignore
        }
    }

    /** Sets the tint list and mode used as color filter */
    public final void setImageTintList(ColorStateList tint, PorterDuff.Mode mode) {
        // store tint
        tintList = tint;
        tintMode = mode;
        // A null tint clears the filter, but the stored mode is still replaced.
        if(tint != null)
        {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        } else
            super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list has a single color that is already applied, so it needs no update.
        if(tintList != null && tintList.isStateful())
            applyTint();
    }
}

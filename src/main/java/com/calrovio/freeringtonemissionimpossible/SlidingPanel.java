/*
 * Slides a bottom-docked panel up into view or down out of view. setPanelVisible compares the
 * request with the visible flag. When showing, it docks the panel to its parent's bottom edge. It
 * then builds an AnimationSet holding a vertical translate, plus the XML fade when hiding, and
 * runs it with one duration and an accelerating interpolator. An animated hide leaves the view
 * visible until animationListener sets it GONE when the slide ends, and a show clears any running
 * animation first so that a pending hide cannot undo it.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * LinearLayout that can be slid on- and off-screen with an animation
 */
public class SlidingPanel extends LinearLayout {
    /**
     * Length in milliseconds shared by every animation in the set; the constructor overrides it
     * from XML.
     */
    private int animationDuration = 300;
    /**
     * Requested state, not the view's actual visibility; it starts false, so hiding a fresh panel
     * returns at once.
     */
    private boolean visible = false;
    /**
     * Loaded once and reused; it joins the set only when hiding.
     */
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // An unset attribute keeps the 300 ms default.
        animationDuration = a.getInt(R.styleable.SlidingPanel_panelAnimationDuration, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /* Listen for animation end to hide */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}
        @Override
        public void onAnimationEnd(Animation animation) {
            // Attached only to hide animations, so this is what finally removes the panel from
            // layout after the slide.
            setVisibility(View.GONE);
        }
        @Override
        public void onAnimationRepeat(Animation animation){}
    };

    /** Shows or hides the panel */
    public final void setPanelVisible(boolean visible, boolean animate) {
        // Repeated calls with the same state do nothing, even with a different animate flag.
        if(visible == this.visible)
            return;
        RelativeLayout.LayoutParams layoutParams;
        // True when any part of the panel is on screen; hiding a panel that is already off screen
        // skips the slide.
        boolean preVisible = getLocalVisibleRect(new Rect());
        Animation animation = null;
        // Passing true makes every child share the interpolator set below.
        AnimationSet set = new AnimationSet(true);
        this.visible = visible;
        if(visible) {
            // A hide still sliding away ends here, so its listener cannot set GONE afterwards.
            clearAnimation();
            // Full parent width, own height and pinned to the parent's bottom edge, so the slide
            // distance equals getHeight().
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            setLayoutParams(layoutParams);
            setVisibility(View.VISIBLE);
            // The slide starts a full height below the resting place and moves to 0: a 120 px
            // panel begins 120 px lower and rises into place.
            if(animate)
                animation = new TranslateAnimation(0, 0, getHeight(), 0);
        } else {
            if(!animate || !preVisible) {
                setVisibility(View.GONE);
            } else {
                // Mirror of the show slide, from 0 down by the panel's height, run together with
                // the fade.
                animation = new TranslateAnimation(0, 0, 0, getHeight());
                animation.setAnimationListener(animationListener);
                set.addAnimation(fadeAnimation);
            }
        }

        // animation stays null for an instant or off-screen hide, so nothing starts then.
        if(animate && animation != null) {
            set.addAnimation(animation);
            set.setDuration(animationDuration);
            // Factor 1 gives a quadratic ease-in: at half the duration the panel has covered a
            // quarter of the distance.
            set.setInterpolator(new AccelerateInterpolator(1));
            startAnimation(set);
        }
    }

    static class SavedState extends BaseSavedState {
        int state;

        private SavedState(Parcel in) {
            super(in);
            // Read after super(in) to match writeToParcel, which writes the base state before the
            // int.
            state = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(state);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }
            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}

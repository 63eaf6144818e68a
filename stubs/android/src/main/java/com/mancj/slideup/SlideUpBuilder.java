// Stand-in for SlideUp (com.mancj:SlideUp-Android), which no registry here serves for AndroidX:
// only what the app calls.
package com.mancj.slideup;

import android.view.Gravity;
import android.view.View;

/** Collects the panel's settings; build() applies the start state. */
public class SlideUpBuilder {
    final View sliderView;
    View slideFromOtherView;
    SlideUp.Listener[] listeners = new SlideUp.Listener[0];
    SlideUp.State startState = SlideUp.State.HIDDEN;
    int startGravity = Gravity.BOTTOM;
    boolean loggingEnabled;

    public SlideUpBuilder(View sliderView) {
        if (sliderView == null) {
            throw new IllegalArgumentException("sliderView is null");
        }
        this.sliderView = sliderView;
    }

    public SlideUpBuilder withListeners(SlideUp.Listener... listeners) {
        this.listeners = listeners;
        return this;
    }

    public SlideUpBuilder withStartState(SlideUp.State startState) {
        this.startState = startState;
        return this;
    }

    /** Kept for the caller: the panel appears in place, from no edge. */
    public SlideUpBuilder withStartGravity(int gravity) {
        this.startGravity = gravity;
        return this;
    }

    public SlideUpBuilder withLoggingEnabled(boolean enabled) {
        this.loggingEnabled = enabled;
        return this;
    }

    /** Kept for the caller; this stand-in has no drag gestures, from this view or the panel. */
    public SlideUpBuilder withSlideFromOtherView(View view) {
        this.slideFromOtherView = view;
        return this;
    }

    public SlideUp build() {
        return new SlideUp(this);
    }
}

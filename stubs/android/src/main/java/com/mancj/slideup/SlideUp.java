// Stand-in for SlideUp (com.mancj:SlideUp-Android), which no registry here serves for AndroidX:
// only what the app calls.
package com.mancj.slideup;

import android.util.Log;
import android.view.View;

/**
 * Shows and hides a panel view at once (no animation): show() makes it VISIBLE, hide() makes it
 * GONE, and each change tells the listeners onSlide(percent hidden: 0 shown, 100 hidden) and then
 * onVisibilityChanged(visibility). The start state is applied, and told, at build().
 */
public class SlideUp {
    private static final String TAG = "SlideUp";

    public enum State {
        HIDDEN, SHOWED
    }

    /** Marker for the listeners given to {@link SlideUpBuilder#withListeners}. */
    public interface Listener {
        /** Both events; override the ones needed. */
        abstract class Events implements Listener {
            /** @param percent how much of the panel is hidden, 0 (shown) to 100 (hidden) */
            public void onSlide(float percent) {
            }

            public void onVisibilityChanged(int visibility) {
            }
        }
    }

    private final View sliderView;
    private final boolean loggingEnabled;
    private final Listener[] listeners;
    private State state;

    SlideUp(SlideUpBuilder builder) {
        this.sliderView = builder.sliderView;
        this.loggingEnabled = builder.loggingEnabled;
        this.listeners = builder.listeners.clone();
        moveTo(builder.startState);
    }

    public void show() {
        moveTo(State.SHOWED);
    }

    public void hide() {
        moveTo(State.HIDDEN);
    }

    /** Always false: changes are immediate. */
    public boolean isAnimationRunning() {
        return false;
    }

    private void moveTo(State newState) {
        state = newState;
        boolean shown = newState == State.SHOWED;
        int visibility = shown ? View.VISIBLE : View.GONE;
        sliderView.setVisibility(visibility);
        if (loggingEnabled) {
            Log.d(TAG, "state " + newState);
        }
        for (Listener listener : listeners) {
            if (listener instanceof Listener.Events) {
                ((Listener.Events) listener).onSlide(shown ? 0f : 100f);
                ((Listener.Events) listener).onVisibilityChanged(visibility);
            }
        }
    }
}

/*
 * Extends ScrollView to forward every onScrollChanged to an optional listener, and to debounce a
 * single end-of-scroll report on the view's own message queue.
 */
package com.brarolix.extras;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.brarolix.callbacks.ScrollViewListener;

/**
 * A ScrollView that reports each scroll change to its ScrollViewListener, and the end of a scroll
 * once no change has come for SCROLL_END_DELAY ms.
 */
public class ObservableScrollView extends ScrollView {

    private static final int SCROLL_END_DELAY = 100;

    private ScrollViewListener scrollViewListener = null;
    /**
     * The latest change, kept so the delayed end report carries the final position and the one
     * before it.
     */
    private int lastX, lastY, lastOldX, lastOldY;

    private final Runnable scrollEnded = new Runnable() {
        @Override
        public void run() {
            // The listener is read when the report runs, so a listener cleared in the meantime
            // gets no end call.
            if (scrollViewListener != null) {
                scrollViewListener.onScrollEnded(ObservableScrollView.this, lastX, lastY, lastOldX, lastOldY);
            }
        }
    };

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context) {
        super(context);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        lastX = x;
        lastY = y;
        lastOldX = oldx;
        lastOldY = oldy;
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
        // Each change puts the end off again, so it is reported once the scrolling stops.
        removeCallbacks(scrollEnded);
        // For example, changes at 0, 40 and 90 ms put the end report at 190 ms, carrying the
        // values of the 90 ms change.
        postDelayed(scrollEnded, SCROLL_END_DELAY);
    }
}

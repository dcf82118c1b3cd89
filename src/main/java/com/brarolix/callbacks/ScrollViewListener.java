/*
 * Listener with two callbacks, one for each scroll change and one when scrolling ends, each given
 * the ObservableScrollView and its new and old x, y offsets.
 */
package com.brarolix.callbacks;

import com.brarolix.extras.ObservableScrollView;

public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView,
                         int x, int y, int oldx, int oldy);

    void onScrollEnded(ObservableScrollView scrollView,
                       int x, int y, int oldx, int oldy);
}

/*
 * Checks that ObservableScrollView reports each scroll change at once and reports the end once,
 * only after scrolling has stayed still for a while. The paused main looper's clock sets the
 * timing.
 */
package com.brarolix.extras;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.brarolix.callbacks.ScrollViewListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ObservableScrollViewTest {

    @Test
    public void reportsEachChangeAndTheEndOnceScrollingStops() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ObservableScrollView scrollView = new ObservableScrollView(activity);
        View content = new View(activity);
        // A 10000-pixel child leaves room to scroll to y = 200.
        content.setMinimumHeight(10000);
        scrollView.addView(content);
        activity.setContentView(scrollView);
        List<String> calls = new ArrayList<>();
        scrollView.setScrollViewListener(new ScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableScrollView view, int x, int y, int oldx, int oldy) {
                calls.add("changed " + y + " from " + oldy);
            }

            @Override
            public void onScrollEnded(ObservableScrollView view, int x, int y, int oldx, int oldy) {
                calls.add("ended " + y + " from " + oldy);
            }
        });
        // Runs pending main-thread work first, so only the scrolls below are recorded.
        shadowOf(Looper.getMainLooper()).idle();

        scrollView.scrollTo(0, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        scrollView.scrollTo(0, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // 50 ms after the second scroll, no end has been reported, so the quiet time before an end
        // is longer than 50 ms.
        assertEquals(List.of("changed 100 from 0", "changed 200 from 100"), calls);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // By 150 ms after the last scroll, the end has come exactly once, with the last change's y
        // and oldy. So the quiet time lies between 50 and 150 ms.
        assertEquals(List.of("changed 100 from 0", "changed 200 from 100", "ended 200 from 100"), calls);
    }
}

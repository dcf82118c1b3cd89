/*
 * LinearLayout subclass with the constructors used from code and from XML inflation; dispatchDraw
 * only delegates to the parent, so it draws exactly like LinearLayout.
 */
package com.brarolix.extras;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingPanel(Context context) {
        super(context);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }
}

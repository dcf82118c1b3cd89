/*
 * Changes two AppWidgetManager calls for the tests. An update for a provider is turned into an
 * update of each widget id that provider has. A partial update reapplies its actions to each
 * widget's current view instead of replacing that view.
 */
package com.brarolix;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen's part: Robolectric's AppWidgetManager takes updates by widget id only, while the
 * system hands an update for a provider to each of its widgets. A partial update changes only what
 * it sets on the views that the widget shows.
 */
@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int id : appWidgetIds) {
            // reapply keeps what is already set, so values from an earlier full update remain
            // unless these views change them.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
        }
    }
}

/*
 * Extends Robolectric's widget manager shadow, so createWidget and getViewFor keep working in
 * tests that install it.
 */
package com.jalvatix.eramzan;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The launcher's part: views sent for a provider are applied to each of its widgets. */
@Implements(AppWidgetManager.class)
public class LauncherShadow extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // Each of the provider's widget ids gets the same views; if none were created, nothing
        // changes.
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}

/*
 * Drives the app as a phone would, with nothing hard-coded but the widget layout. The launcher
 * activity and the widget provider are both found by resolving intents against the manifest. The
 * service to start is read from the alarm the provider schedules, so the steps must run in the
 * order below. Output goes to standard out as lines of resource entry name and text.
 */
package com.jalvatix.eramzan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/**
 * Not a test: the start (README). Does the phone's part: opens the launcher activity and puts the
 * manifest's widget on the home screen, starts MyService as its alarm would, and prints what both show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherShadow.class)
public class AppStart {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcherActivity = app.getPackageManager().resolveActivity(main, 0);
        // setup() runs create, start and resume, so the views hold what the activity loaded.
        Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(launcherActivity.activityInfo.name)).setup().get();
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView());

        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
        // The first receiver for the widget update action is taken as the provider; if there is
        // none, get(0) throws.
        ResolveInfo provider = app.getPackageManager().queryBroadcastReceivers(update, 0).get(0);
        LauncherShadow launcher = Shadow.extract(AppWidgetManager.getInstance(app));
        // Creating the widget runs the provider's update, which schedules the alarm read next.
        int widget = launcher.createWidget((Class<AppWidgetProvider>) Class.forName(provider.activityInfo.name), R.layout.e_ramzan_widget);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent refresh = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        // Starts the alarm's service with its saved intent and startId 1, so it fills the widget
        // through LauncherShadow.
        Robolectric.buildService((Class<Service>) Class.forName(refresh.getComponent().getClassName()), refresh).create().startCommand(0, 1);
        System.out.println("== widget");
        print(launcher.getViewFor(widget));
    }

    /** Each text of the tree with its id, and each checked radio button. */
    private static void print(View view) {
        // RadioButton is tested first because it is also a TextView; other buttons, and views
        // without an id, are skipped.
        if (view instanceof RadioButton) {
            if (((RadioButton) view).isChecked())
                System.out.println("(x) " + ((RadioButton) view).getText());
        } else if (view instanceof TextView && !(view instanceof Button) && view.getId() != View.NO_ID) {
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}

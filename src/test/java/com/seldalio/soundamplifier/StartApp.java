/*
 * Drives the app from the console through Robolectric. start() launches the launcher activity
 * through StartTest.launch and then handles each requested tap: it clicks a view or selects a menu
 * item, runs the main looper and follows any app activity the tap started. It keeps a back stack
 * of the screens it left, so an up tap can return to one of them. After launch and after every
 * tap, show() prints the screen state and uses the recursive print() for the view tree.
 */
package com.seldalio.soundamplifier;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app in its host, Robolectric, as a launcher does: resolves the manifest's
 * MAIN/LAUNCHER activity, launches it and prints what the screen shows. Optional:
 * -Dgrant=true grants the microphone and storage permissions first; -Dtaps=a,b,... taps the views
 * or options-menu items (android:id/home for the up arrow) with those ids in turn, printing the
 * screen and what the app started after each; an activity of the app that a tap starts becomes
 * the screen. Run it as the README says; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("grant")) {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // launch() fails the run unless exactly one launcher activity resolves; that activity is
        // the first screen.
        Activity activity = StartTest.launch().get();
        show(activity);
        // Holds each screen that was left for an activity started by a tap, newest first; only the
        // up-arrow path pops it.
        Deque<Activity> back = new ArrayDeque<>();
        for (String name : System.getProperty("taps", "").split(",")) {
            if (name.isEmpty()) continue;
            // A qualified name such as android:id/home overrides the app package given here, so it
            // resolves to android.R.id.home; an unknown name gives 0.
            int id = activity.getResources().getIdentifier(name, "id", app.getPackageName());
            View view = activity.findViewById(id);
            System.out.println("\n>>> tap " + name);
            // A view with the id is clicked; otherwise the id is offered to the activity as an
            // options-menu item.
            if (view != null) {
                view.performClick();
            } else if (activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id))
                    && id == android.R.id.home && !back.isEmpty()) {
                // Robolectric does not carry out navigateUpTo; the host returns to the parent.
                System.out.println("up to " + NavUtils.getParentActivityIntent(activity).getComponent().getShortClassName());
                // Reached only when the menu handler returned true, the id is home and a parent
                // screen is stacked; the child is finished and the stacked screen becomes current
                // again.
                activity.finish();
                activity = back.pop();
            }
            // Runs the main-thread work the tap posted, so started activities, services and toasts
            // are recorded before they are read.
            shadowOf(Looper.getMainLooper()).idle();
            // Consumes the recorded intent, so each started activity is followed at most once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The permission dialog's intent is dropped here; show() reports the request through
            // getLastRequestedPermission instead.
            if (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                next = null;
            }
            // An intent naming a component is treated as an app activity: that class is built with
            // the intent, so its extras arrive, and it is fully set up.
            if (next != null && next.getComponent() != null) {
                back.push(activity);
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            } else if (next != null) {
                // An intent without a component, such as an implicit action, is only printed.
                System.out.println("handed to another app: " + next);
            }
            show(activity);
        }
    }

    private static void show(Activity activity) {
        Application app = activity.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        System.out.println("=== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        // This is null when the activity has no AppCompat action bar, and then the menu line is
        // left out.
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        if (bar != null) {
            Menu menu = bar.getMenu();
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < menu.size(); i++) items.append(" [").append(menu.getItem(i).getTitle()).append(']');
            System.out.println("action bar menu:" + items);
        }
        // android.R.id.content is the parent of the activity's own layout, so the printed tree
        // starts there.
        print(activity.findViewById(android.R.id.content), "");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) System.out.println("permission prompt: " + String.join(", ", asked.requestedPermissions));
        // Notifications are listed without being consumed, so each remains in every later
        // printout.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification on " + n.getChannelId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
        }
        // Both loops drain their queues, so each service start or stop is printed once. The latest
        // toast, by contrast, repeats until a newer one replaces it.
        Intent started;
        while ((started = shadowApp.getNextStartedService()) != null) System.out.println("service started: " + started.getComponent().getShortClassName());
        while ((started = shadowApp.getNextStoppedService()) != null) System.out.println("service stopped: " + started.getComponent().getShortClassName());
        CharSequence toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("last toast: " + toast);
    }

    private static void print(View v, String indent) {
        // A GONE view is skipped together with its whole subtree.
        if (v.getVisibility() == View.GONE) return;
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
        // Resource ids carry a package byte in their top bits, for example 0x7f0a0012, so they
        // exceed 0xffffff. NO_ID (-1) and small generated ids fail this test, and no name is
        // looked up for them.
        if (v.getId() > 0xffffff) line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
        if (v.getVisibility() == View.INVISIBLE) line.append(" (hidden)");
        if (!v.isEnabled()) line.append(" (disabled)");
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) line.append(" \"").append(((TextView) v).getText()).append('"');
        if (v instanceof CompoundButton) line.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
        // Progress and maximum are printed as progress/max, for example "26/32" for the gain bar
        // at launch.
        if (v instanceof ProgressBar) line.append(' ').append(((ProgressBar) v).getProgress()).append('/').append(((ProgressBar) v).getMax());
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
            // A name is looked up only when the drawable reports a nonzero source resource.
            if (res != 0) line.append(" image=").append(v.getResources().getResourceEntryName(res));
        }
        System.out.println(line);
        if (v instanceof ViewGroup) {
            // Each nesting level adds two spaces of indentation.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}

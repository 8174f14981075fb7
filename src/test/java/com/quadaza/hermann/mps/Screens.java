/*
 * Test helpers that walk the app as a user would. open builds the home activity, clicks one of its
 * buttons and builds the activity it started from that intent. list and rows read the plan names a
 * fragment shows, and confirm presses an activation button and accepts the confirmation.
 * assertLogged searches the log for an analytics event, and both clicks in confirm are followed by
 * idle, so posted work has run before the next read.
 */
package com.quadaza.hermann.mps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opens and works the app's screens as a user does, starting from the home screen. */
final class Screens {

    private Screens() {
    }

    /** Clicks the home screen's button and opens the screen that it starts. */
    static <T extends Activity> T open(Class<T> screen, int button) {
        // A fresh home activity is built on each call; setup() takes it through create, start and
        // resume, so its buttons respond to clicks.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(button).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Fails at once if the button starts a different screen than the one expected.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        shadowOf(home).clearNextStartedActivities();
        // The target is built from the captured intent, so it gets whatever extras the home screen
        // put on it.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // Runs every task queued on the main looper, such as posted fragment transactions and
        // dialog work, so later reads see their results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list shown by the activity's fragment of that class. */
    static ListView list(FragmentActivity activity, Class<? extends Fragment> page, int listId) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Fragments without a view are skipped, and the first fragment of the class that has a
            // view wins.
            if (page.isInstance(fragment) && fragment.getView() != null) {
                return (ListView) fragment.getView().findViewById(listId);
            }
        }
        throw new AssertionError(page.getName() + " is not shown");
    }

    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Items are cast to String, so this only works for adapters whose items are plain
            // names.
            rows.add((String) list.getItemAtPosition(i));
        }
        return rows;
    }

    /** Clicks an activation button, confirms, and returns the call it starts, if any. */
    static Intent confirm(Activity activity, View activation) {
        activation.performClick();
        idle();
        // The confirmation is taken as the most recent AlertDialog, and its positive button
        // accepts it.
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Returns null when nothing was started, as when the call permission is denied.
        // getNextStartedActivity also removes the intent it returns.
        return shadowOf(activity).getNextStartedActivity();
    }

    static void assertLogged(String... parts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            boolean all = true;
            for (String part : parts) {
                // Each part is a substring test, so "item_name=Plan Zikwa" would also match a
                // longer name starting with it. All parts must be in the same message, and with no
                // parts any message matches, though an empty log still fails.
                all &= item.msg.contains(part);
            }
            if (all) {
                return;
            }
        }
        assertTrue("no analytics event with " + String.join(", ", parts), false);
    }
}

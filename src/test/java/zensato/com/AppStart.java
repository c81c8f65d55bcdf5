/*
 * Walks the first screen's window depth-first and writes one line per visible widget. Checkboxes
 * print as "[x]" or "[ ]" with their text, buttons print in brackets, edit fields print as "hint:
 * text", and other text views print only when they hold text. A view that is not VISIBLE is
 * skipped together with its whole subtree.
 */
package zensato.com;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/**
 * The start, not a test: `mvn -B test -Dtest=AppStart` builds the app, starts the stand-in server,
 * launches the app under Robolectric from its launcher intent and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer server = TestSupport.startServer();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // getLaunchIntentForPackage returns the intent for the app's launcher activity, and
            // its component names the class to build.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // asSubclass throws ClassCastException if the launcher class is not an Activity.
            Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup() runs create, start, post-create, resume and make-visible, so the view tree
            // exists before it is printed.
            Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
            System.out.println("== " + app.getString(R.string.app_name) + ": " + screen.getSimpleName());
            print(activity.getWindow().getDecorView());
        } finally {
            // The server is stopped even when the launch throws.
            server.stop();
        }
    }

    private static void print(View view) {
        // This covers both INVISIBLE and GONE, so nothing inside a hidden container is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        } else if (view instanceof CheckBox) {
            CheckBox box = (CheckBox) view;
            System.out.println("[" + (box.isChecked() ? "x" : " ") + "] " + box.getText());
        } else if (view instanceof Button) {
            System.out.println("[ " + ((Button) view).getText() + " ]");
        } else if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println(field.getHint() + ": " + field.getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
    }
}

/*
 * Resolves the package's launch intent, loads the activity class it names and drives that activity
 * through Robolectric's setup, which creates, starts and resumes it and makes it visible. It then
 * prints an indented outline of the visible views under the content root. Nothing is asserted, so
 * the test fails only when a step throws. One example is a package with no launcher activity: the
 * launch intent is then null and reading its component throws.
 */
package com.briberia.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher does: the activity that the manifest names as launcher, under
 * Robolectric, then prints what its screen shows. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Passing the launch intent means the activity sees the same intent that a launcher would
        // hand it.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Started " + launcher.getName() + " (" + activity.getTitle() + ")");
        print(activity.findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        // A gone or invisible view is skipped together with its whole subtree, so hidden layouts
        // stay out of the outline.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Ids print as resource entry names; a runtime id with no resource entry would make
        // getResourceEntryName throw.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            // Each level adds two spaces: the content root prints at column 0, its child at 2 and
            // a grandchild at 4.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

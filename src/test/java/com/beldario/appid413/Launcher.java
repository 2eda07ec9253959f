/*
 * A runnable tool rather than a test. main takes a link from the first argument or the "link"
 * system property, runs the nested Robolectric test Host through JUnitCore, prints failure traces
 * and exits with 0 on success or 1. Host builds SplashActivity, with the link as ACTION_VIEW data
 * when one is given. It then follows each activity started, grants permission requests, and prints
 * each screen's title and visible texts. Intents with no component are printed as leaving the app.
 * The static `link` carries the value from main into the test, since JUnit creates Host itself.
 */
package com.beldario.appid413;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldario.appid413.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/** Plays Android's part for the app: starts SplashActivity, follows each started activity, prints each screen. */
public class Launcher {
    static String link;

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void launch() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(app, SplashActivity.class);
            if (link != null) {
                intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
            }
            // Ends when a screen starts nothing within about five seconds, or only intents outside
            // the app.
            while (intent != null) {
                Activity activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                intent = null;
                for (int i = 0; i < 100 && intent == null; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    intent = shadowOf(app).getNextStartedActivity();
                    // Robolectric records a permission request as a started activity with this
                    // action. It is answered and discarded, so polling goes on for the real next
                    // screen.
                    if (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                        // the user allows what the app asks for
                        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                        shadowOf(app).grantPermissions(request.requestedPermissions);
                        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                                new int[request.requestedPermissions.length]);
                        intent = null;
                    }
                    if (intent == null) Thread.sleep(50);
                }
                System.out.println("== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
                print(activity.getWindow().getDecorView());
                // Intents without a component are printed and skipped. If nothing follows them,
                // intent becomes null and the outer loop ends.
                while (intent != null && intent.getComponent() == null) {
                    System.out.println("-> outside the app: " + intent);
                    intent = shadowOf(app).getNextStartedActivity();
                }
            }
        }

        private void print(View view) {
            // Returning before the recursion skips a hidden view's whole subtree. Subclasses of
            // TextView, such as buttons, are printed too, when their text is nonempty.
            if (!view.isShown()) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public static void main(String[] args) {
        // The argument takes precedence over the system property, and either may be absent,
        // leaving a plain launch.
        link = args.length > 0 ? args[0] : System.getProperty("link");
        Result r = JUnitCore.runClasses(Host.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}

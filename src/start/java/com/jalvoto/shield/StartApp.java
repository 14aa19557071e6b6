/*
 * Runs the app under Robolectric against StandInService. It builds the launcher activity, idles
 * the main looper so queued work finishes, and prints the title, visible texts, list rows, and any
 * showing alert or latest toast. When the shield.email property is set, it fills the sign-in
 * fields, clicks sign_in and prints that screen again. It then opens and prints the activity that
 * sign-in started, if there is one. Because AsyncTask bodies run on the calling thread, the idle
 * calls only have to deliver posted results before each print.
 */
package com.jalvoto.shield;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import service.StandInService;

/**
 * Starts the app in Robolectric, its host here, against the stand-in service: the manifest's
 * launcher activity is built and resumed as the host would and what it shows is printed. With
 * -Dshield.email and -Dshield.password it then signs in with them and prints the screen that
 * opens. AsyncTasks run as soon as they start, so each screen is printed once it has loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        try {
            StandInService.start();
        } catch (IllegalStateException e) {
            System.out.println(e.getMessage() + " Using it.");
        }
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Reports 512 MiB free, 512 × 1024 × 1024 = 536870912 bytes, to any code that reads
        // ActivityManager memory info.
        memory.availMem = 512L * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Each AsyncTask body runs at once on the thread that executes it, here the main thread,
        // instead of on a background pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Activity screen = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        String email = System.getProperty("shield.email");
        if (email != null) {
            ((EditText) screen.findViewById(R.id.emailInput)).setText(email);
            ((EditText) screen.findViewById(R.id.passwordInput)).setText(System.getProperty("shield.password", ""));
            System.out.println("-- signing in as " + email);
            screen.findViewById(R.id.sign_in).performClick();
            // Lets results posted by the sign-in click run before the screen is printed, so a
            // failure dialog or toast appears in the output.
            shadowOf(Looper.getMainLooper()).idle();
            print(screen);
            // Takes the next activity queued by startActivity; when none is queued, the run ends
            // after printing the sign-in screen.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                open(next);
            }
        }
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The class is loaded from the intent's component name, so the intent must name an
        // explicit component; setup takes the activity through create, start and resume before it
        // is printed.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + type.getSimpleName() + ": " + activity.getTitle());
        print(activity);
        return activity;
    }

    private static void print(Activity activity) {
        print(activity.getWindow().getDecorView());
        // Only a showing AlertDialog is printed, using its shadow's title and message; a dismissed
        // one from an earlier screen is skipped.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            System.out.println("[dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
        // This is the latest toast of the whole run, so one toast can be printed under more than
        // one screen.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void print(View view) {
        // An INVISIBLE or GONE view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // AdapterView is tested before ViewGroup, since it is one, so lists print their items'
        // toString values rather than walking their child views; buttons and edit fields are
        // TextViews and take the next branch.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  * " + list.getItemAtPosition(i));
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // As drawn: a password shows its dots.
            CharSequence drawn = text.getTransformationMethod() == null ? text.getText()
                    : text.getTransformationMethod().getTransformation(text.getText(), text);
            // An empty field prints its hint in parentheses, so a hint Password prints as
            // (Password).
            String shown = drawn.length() > 0 ? new StringBuilder(drawn).toString() : "(" + text.getHint() + ")";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

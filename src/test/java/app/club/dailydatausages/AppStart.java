/*
 * Drives the app's start twice under Robolectric and prints where each run ends up. The first run
 * sets usage access to ignored. The second grants READ_PHONE_STATE and sets usage access to
 * allowed. launch builds the launcher activity and keeps following each screen that finished into
 * the one it started. texts walks the final window's view tree and collects its visible texts for
 * printing.
 */
package app.club.dailydatausages;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start under Robolectric, its host here: launches the manifest's launcher activity as a
 * new install would, then again with READ_PHONE_STATE and usage access granted, and prints the
 * activity that ends up shown with the texts on its screen. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The mode is set to ignored explicitly, so the first launch sees usage access denied
        // whatever the shadow's default is.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        print("new install", launch(app));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        print("READ_PHONE_STATE and usage access granted", launch(app));
    }

    /** Starts the launcher activity and follows each screen that finishes into the one it started. */
    public static Activity launch(Application app) throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // The main looper is drained after each setup so that posted work, such as a finish() and
        // startActivity from onResume, has happened before the loop checks.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // The loop ends at the first screen that stays open or that finished without starting
        // another. For example, UsageAccessActivity with access granted finishes and starts
        // HomeActivity, which is built next.
        while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /** The texts shown on the activity's screen, in layout order, with each spinner's items in brackets. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // An invisible view is skipped together with its children.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // A spinner's items are read through its adapter rather than its child views, so each item
        // appears once, in brackets.
        if (view instanceof Spinner) {
            for (int i = 0; i < ((Spinner) view).getCount(); i++) {
                texts.add("[" + ((Spinner) view).getItemAtPosition(i) + "]");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static void print(String launch, Activity activity) {
        System.out.println("Launch (" + launch + "): " + activity.getClass().getSimpleName());
        for (String text : texts(activity.getWindow().getDecorView())) {
            System.out.println("    " + text);
        }
    }
}

package br.com.daldania.ponto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import br.com.daldania.ponto.activity.MainActivity;

/** Does the host's part in tests: starts components as Android would, and runs queued work. */
public final class AppHost {
    private static PausedExecutorService executor;

    private AppHost() {
    }

    /** Starts the launcher activity that the manifest names, as the home screen would. */
    public static Activity launch() throws ClassNotFoundException {
        executor = new PausedExecutorService();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("br.com.daldania.ponto");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return start(intent.setClassName(info.activityInfo.packageName, info.activityInfo.name));
    }

    /** Starts the app from the launcher as a user does: on the first run Portuguese and Continue, then the main screen. */
    public static MainActivity openMain() throws ClassNotFoundException {
        Activity welcome = launch();
        if (!welcome.isFinishing()) {
            welcome.findViewById(R.id.btnPortuguese).performClick();
            welcome.findViewById(R.id.btnContinue).performClick();
        }
        return follow(welcome);
    }

    /** Starts the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        useExecutor();
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that the given one asked for last. */
    public static <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return start(next);
    }

    /** Runs background tasks and main-thread messages until nothing is left. */
    public static void idle() {
        useExecutor();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (executor.runAll() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    private static void useExecutor() {
        if (executor == null) {
            executor = new PausedExecutorService();
        }
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    /** Picks a drawer item as a user does. */
    public static void drawer(MainActivity main, int itemId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Presses a button of the dialog shown last. */
    public static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** The text of the toast shown last. */
    public static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /** An editor of the app's default preferences. */
    public static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /** The texts of the visible views, one a line. */
    public static String visibleTexts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.append(visibleTexts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }
}

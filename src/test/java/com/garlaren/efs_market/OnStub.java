package com.garlaren.efs_market;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import efsm.stub.BackendStub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** One test's backend stub (fresh seed data) with the app pointed at it and its process-wide state reset. */
public class OnStub extends ExternalResource {
    public BackendStub stub;
    public Context ctx;

    @Override
    protected void before() throws Throwable {
        ctx = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[]{Globals.class, MainActivity.class, marketagent.class, whatsapp.class, whatsappmain.class})
            for (Field f : c.getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
        stub = BackendStub.start(0);
        Globals.WrPref("wsip", stub.address(), ctx);
    }

    @Override
    protected void after() {
        // the screens' background tasks end here, not in the next test (where a late image would
        // lay out this test's grid against the next test's Globals)
        waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        stub.stop();
    }

    /** Signs in the seed user demo/demo as log_in leaves it. */
    public void signedIn() {
        Globals.WrPref("id", "1", ctx);
        Globals.WrPref("code", "demo", ctx);
        Globals.WrPref("password", "demo", ctx);
        Globals.WrPref("fullname", "Demo User", ctx);
    }

    /** Starts the app as the launcher does with demo signed in, and waits for the main screen's items. */
    public MainActivity startMain() {
        signedIn();
        log_in login = Robolectric.buildActivity(log_in.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        MainActivity main = started(login, MainActivity.class);
        GridView grid = main.findViewById(R.id.grid);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        return main;
    }

    /** Waits for the next screen of that class that the given one starts; others (a permission request) are passed over. */
    public static Intent startedIntent(Activity from, Class<?> cls) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            while (found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null)
                if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName()))
                    found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    /** Builds and shows the next screen of that class that the given one starts. */
    public static <T extends Activity> T started(Activity from, Class<T> cls) {
        return Robolectric.buildActivity(cls, startedIntent(from, cls)).setup().get();
    }

    /** The text a screen or a row shows in that view. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The dialog shown last (Msgbox, AskMess and the other Globals dialogs). */
    public static Dialog lastDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the main looper (and so the AsyncTasks' results) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }
}

package com.garlaren.efs_market;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start: log_in as the launcher opens it, a sign-in, and the main screen it leads to. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Rule
    public OnStub on = new OnStub();

    @Test
    public void signInLeadsToTheMainScreenWithTheMarketsItems() throws Exception {
        log_in login = Robolectric.buildActivity(log_in.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ((EditText) login.findViewById(R.id.usr)).setText("demo");
        ((EditText) login.findViewById(R.id.pwd)).setText("demo");
        login.findViewById(R.id.login).performClick();
        OnStub.waitFor(login::isFinishing);
        assertEquals("1", Globals.GetPref("id", login));

        MainActivity main = OnStub.started(login, MainActivity.class);
        GridView grid = main.findViewById(R.id.grid);
        OnStub.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        assertTrue(Globals.getInstance().getcurrentmark() != null);
        screenshot(main, System.getProperty("screenshot", "target/start.png"));
    }

    /** Draws the window of the screen shown into a PNG. */
    static void screenshot(Activity act, String file) throws Exception {
        View root = act.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

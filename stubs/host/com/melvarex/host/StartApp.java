/*
 * The start: plays the Android host's part for one launch of the app, under Robolectric. It starts the
 * stub server, launches the activity the manifest names as launcher, runs the host until the splash
 * screen has gone (or -Dstart.seconds, 30 by default), saves a screenshot of the window to
 * target/start.png, prints the visible texts, and stops. Run it with:
 *     mvn test -Dtest=StartApp
 * It is not part of the test run (its name matches none of the test patterns).
 */
package com.melvarex.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvarex.model.GenericConst;
import com.melvarex.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        try {
            Host.startRequestedServices(); // those the application asked for as it started
            String packageName = RuntimeEnvironment.getApplication().getPackageName();
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
            // setup() runs the activity's start-up callbacks one after another within this call,
            // while a device delivers them as separate main-thread messages.
            Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

            long seconds = Long.getLong("start.seconds", 30);
            try {
                Host.runUntil(() -> activity.getFragmentManager().findFragmentByTag(GenericConst.MAIN_SCREEN_FRAGMENT_TAG) != null,
                        seconds * 1000);
                Host.runFor(2000); // lets the covers load and the screen settle
            } catch (AssertionError stillOnSplash) {
                System.out.println("The splash screen is still shown after " + seconds + " s.");
            }

            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File screenshot = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + screenshot.getAbsolutePath());
            System.out.println("Visible texts: " + visibleTexts(decor, new ArrayList<>()));
        } finally {
            StubServer.stop();
        }
    }

    private static List<String> visibleTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }
}

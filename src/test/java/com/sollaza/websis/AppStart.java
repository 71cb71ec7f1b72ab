/*
 * Runs the app from its launcher activity under Robolectric against WebsisServer, follows each
 * activity the current screen starts, and saves a PNG of the last one. The server's address goes
 * into the websis.server system property before any activity is built.
 */
package com.sollaza.websis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sollaza.websis.stubs.WebsisServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a person would, not a test: the stand-in server of stubs/ on this machine, then
 * the manifest's launcher activity under Robolectric, following each screen that the app itself
 * starts, and writes a PNG of the screen it lands on (-Dstart.png, default target/start.png).
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        WebsisServer server = WebsisServer.start(0);
        System.setProperty("websis.server", server.getUrl());
        System.out.println("Stand-in server: " + server.getUrl());

        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the manifest; if there is none, or it has no component,
        // the loop never runs.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        while (intent != null && intent.getComponent() != null) {
            System.out.println("Screen: " + intent.getComponent().getShortClassName());
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives the activity through create, start and resume.
            activity = Robolectric.buildActivity(screen, intent).setup().get();
            // At most 20 rounds, each a 100 ms real sleep plus 500 ms of idled main looper, ending
            // early once the activity is finishing.
            for (int i = 0; i < 20 && !activity.isFinishing(); i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
            // null when nothing was started, which ends the walk on the current screen.
            intent = shadowOf(activity).getNextStartedActivity();
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size in pixels; at w360dp-h640dp and xhdpi
        // (density 2), a full-screen decor is 720 by 1280.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Landed on " + activity.getClass().getSimpleName() + ": " + png.getAbsolutePath());
        server.stop();
    }
}

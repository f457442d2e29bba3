/*
 * Follows the app's launch chain by hand. Each pass builds the activity named by the pending
 * intent, hosts any services that activity started, and then runs the main looper until the
 * activity starts another one or three seconds pass. The last activity, which starts nothing, is
 * measured and laid out at the configured screen size. Its visible texts are then gathered depth
 * first and it is drawn into a bitmap. The backend is stopped in finally, so it stops even when a
 * screen throws.
 */
package com.tornenor.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornenor.main.player.PlaybackService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.Backend;

/**
 * The program's start (README: mvn -B test -Pstart). Android is the host; here Robolectric is.
 * It starts the backend stand-in, launches the launcher activity from its MAIN/LAUNCHER intent,
 * follows the screens it opens until the first real screen settles, prints that screen and writes
 * target/start-screen.png. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend backend = TestSupport.startBackend();
        // Every media source gets a known 15 s length, so a song that a screen plays at launch can
        // be prepared.
        TestSupport.decodeSongs();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // This is the same MAIN/LAUNCHER intent Android would use, so the chain starts at the
            // manifest's launcher.
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = null;
            while (intent != null) {
                Class<? extends Activity> screen =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // setup runs create, start, postCreate, resume and visible, the steps a shown
                // activity goes through.
                activity = Robolectric.buildActivity(screen, intent).setup().get();
                // Services started during setup are hosted before the looper runs.
                hostStartedServices(app);
                Activity current = activity;
                // current is a final copy for the lambda. The wait ends early once a next activity
                // is queued, for example when a first screen hands over after a delay shorter than
                // three seconds.
                settle(() -> shadowOf(current).peekNextStartedActivity() != null);
                // getNextStartedActivity also removes the intent from the queue. A null result
                // ends the loop, which leaves activity as the screen that stayed.
                intent = shadowOf(activity).getNextStartedActivity();
            }
            print(activity);
        } finally {
            backend.stop();
        }
    }

    /** Plays the host's part for the services the app started: creates and binds them. */
    private static void hostStartedServices(Application app) {
        // Drains the queue of started services: each get removes one entry, so a service started
        // twice is hosted twice.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            ResolveInfo info = app.getPackageManager().resolveService(started, 0);
            // resolveService gives null for an intent that no declared service matches. Only
            // PlaybackService is hosted; other intents are taken off the queue and dropped.
            if (info != null && info.serviceInfo.name.equals(PlaybackService.class.getName())) {
                // Delivers onStartCommand with flags 0 and start id 1 to a newly created and bound
                // service.
                TestSupport.hostPlaybackService().startCommand(0, 1);
            }
        }
    }

    /** Runs the main looper for up to three seconds, or until the condition holds. */
    private static void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Wall-clock deadline of 3000 ms, checked every 20 ms with the looper idled between
        // checks.
        long end = System.currentTimeMillis() + 3000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs the tasks posted after the final check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // EXACTLY specs force the decor to the display's pixel size: w360dp-h640dp at xhdpi (scale
        // 2) gives 720 x 1280.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Measuring alone leaves child positions unset, so layout places the views before they are
        // drawn and read.
        decor.layout(0, 0, width, height);
        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        System.out.println("Screen: " + activity.getClass().getName());
        System.out.println("Texts: " + texts);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // GraphicsMode NATIVE makes this draw real pixels into the bitmap.
        decor.draw(new Canvas(bitmap));
        // The path is relative, so it resolves against the working directory, which under Maven is
        // by default the project directory.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden or gone view skips its whole subtree, so texts lists only what could be seen,
        // in child order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, while a text made only of spaces is still listed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}

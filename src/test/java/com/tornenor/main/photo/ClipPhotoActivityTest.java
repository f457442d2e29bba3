/*
 * Robolectric tests of the photo screens: a picture is loaded from a URI extra, may be turned, and
 * the outcome is expected on the default EventBus as a ClipResultEvent. Tests that wait for that
 * event register a Results subscriber before building the activity and unregister it in finally.
 * The bus is process-wide, so a subscriber left behind would keep receiving later tests' events.
 * Native graphics mode makes bitmaps hold real pixels, so getPixel and the bitmap sizes show what
 * was actually produced.
 */
package com.tornenor.main.photo;

import static com.tornenor.main.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.widget.ImageView;

import com.tornenor.main.R;
import com.tornenor.main.TestSupport;
import com.tornenor.main.photo.activities.ClipPhotoActivity;
import com.tornenor.main.photo.activities.CropImageActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.ClipResultEvent;
import unnamed.PrefKeys;
import unnamed.ScreenUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipPhotoActivityTest {

    /**
     * Keeps the last ClipResultEvent it is given; the tests poll its field through await until the
     * screen posts.
     */
    public static class Results {
        ClipResultEvent result;

        @Subscribe
        public void on(ClipResultEvent event) {
            result = event;
        }
    }

    @Test
    public void rotatedPictureIsClippedToAScreenWideSquare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ClipPhotoActivity.class)
                .putExtra(PrefKeys.INSTANCE.getUri(), TestSupport.picture(300, 200, Color.RED).toString())
                .putExtra(PrefKeys.INSTANCE.getType(), PrefKeys.INSTANCE.getAvatar());
        Results results = new Results();
        EventBus.getDefault().register(results);
        ActivityController<ClipPhotoActivity> screen = Robolectric.buildActivity(ClipPhotoActivity.class, intent).setup();
        try {
            ClipPhotoActivity clip = screen.get();
            ImageView image = clip.findViewById(R.id.touch_pinch_image_view);
            // The test waits for both a drawable and an enabled rotate button, so the click cannot
            // arrive before the picture is loaded.
            await(() -> image.getDrawable() != null && clip.findViewById(R.id.btn_rotate).isEnabled());
            clip.findViewById(R.id.btn_rotate).performClick();
            // A quarter turn swaps the sides of the 300 by 200 picture, so a shown height of 300
            // means the rotation has been applied.
            await(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() == 300);

            // right_title confirms the clip, and the result arrives as an event rather than as an
            // activity result.
            clip.findViewById(R.id.right_title).performClick();
            await(() -> results.result != null);
            Bitmap clipped = results.result.getBitmap();
            // Whatever the picture's shape, the clip comes back as a square as wide as the screen.
            // Because the whole picture is red, its centre pixel must be exactly Color.RED.
            int side = ScreenUtils.getScreenWidth(app);
            assertEquals(side, clipped.getWidth());
            assertEquals(side, clipped.getHeight());
            assertEquals(Color.RED, clipped.getPixel(side / 2, side / 2));
            assertEquals(PrefKeys.INSTANCE.getAvatar(), results.result.getType());
            // Confirming also closes the clip screen.
            assertTrue(clip.isFinishing());
        } finally {
            EventBus.getDefault().unregister(results);
            screen.destroy();
        }
    }

    @Test
    public void aPhotoStoredTurnedIsShownUpright() throws Exception {
        // A camera photo whose EXIF says it shows upright turned 270 degrees: the blue right half
        // then comes to the top.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(photo).drawRect(150, 0, 300, 200, blue);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Even at quality 100, JPEG is lossy, so the colour checks below use loose bounds
            // instead of exact values.
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // Only the EXIF tag changes, and the pixels keep their stored 300 by 200 layout. An
        // upright display therefore has to come from the screen reading the tag.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
        exif.saveAttributes();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClipPhotoActivity.class)
                .putExtra(PrefKeys.INSTANCE.getUri(), Uri.fromFile(file).toString())
                .putExtra(PrefKeys.INSTANCE.getType(), PrefKeys.INSTANCE.getAvatar());
        ActivityController<ClipPhotoActivity> screen = Robolectric.buildActivity(ClipPhotoActivity.class, intent).setup();
        try {
            ImageView image = screen.get().findViewById(R.id.touch_pinch_image_view);
            // Turned, the 300-wide photo becomes 200 wide and 300 tall. Waiting for a height of
            // 300 waits for the turned bitmap, not just for any drawable.
            await(() -> image.getDrawable() != null && ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() == 300);
            Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
            assertEquals(200, shown.getWidth());
            // (100, 50) is in the top half of the 200 by 300 result and must be mostly blue. (100,
            // 250) is in the bottom half and must be mostly red.
            assertTrue(Color.blue(shown.getPixel(100, 50)) > 200 && Color.red(shown.getPixel(100, 50)) < 50);
            assertTrue(Color.red(shown.getPixel(100, 250)) > 200 && Color.blue(shown.getPixel(100, 250)) < 50);
        } finally {
            screen.destroy();
        }
    }

    @Test
    public void theCropScreenAnswersWithTheTypeItWasOpenedFor() throws Exception {
        // The crop screen is opened with a type other than the avatar one, so the type in the
        // answering event must echo the extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class)
                .putExtra(PrefKeys.INSTANCE.getUri(), TestSupport.picture(300, 200, Color.RED).toString())
                .putExtra(PrefKeys.INSTANCE.getType(), "background");
        Results results = new Results();
        EventBus.getDefault().register(results);
        ActivityController<CropImageActivity> screen = Robolectric.buildActivity(CropImageActivity.class, intent).setup();
        try {
            // The edit menu item is the crop screen's confirm action; clicking it through the
            // shadow runs the activity's menu handling without showing a menu.
            shadowOf(screen.get()).clickMenuItem(R.id.action_setting_edit);
            await(() -> results.result != null);
            assertEquals("background", results.result.getType());
        } finally {
            EventBus.getDefault().unregister(results);
            screen.destroy();
        }
    }
}

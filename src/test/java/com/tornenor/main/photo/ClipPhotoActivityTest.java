package com.tornenor.main.photo;

import static com.tornenor.main.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.tornenor.main.R;
import com.tornenor.main.TestSupport;
import com.tornenor.main.photo.activities.ClipPhotoActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import unnamed.ClipResultEvent;
import unnamed.PrefKeys;
import unnamed.ScreenUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipPhotoActivityTest {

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
            await(() -> image.getDrawable() != null && clip.findViewById(R.id.btn_rotate).isEnabled());
            clip.findViewById(R.id.btn_rotate).performClick();
            await(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() == 300);

            clip.findViewById(R.id.right_title).performClick();
            await(() -> results.result != null);
            Bitmap clipped = results.result.getBitmap();
            int side = ScreenUtils.getScreenWidth(app);
            assertEquals(side, clipped.getWidth());
            assertEquals(side, clipped.getHeight());
            assertEquals(Color.RED, clipped.getPixel(side / 2, side / 2));
            assertEquals(PrefKeys.INSTANCE.getAvatar(), results.result.getType());
            assertTrue(clip.isFinishing());
        } finally {
            EventBus.getDefault().unregister(results);
            screen.destroy();
        }
    }
}

/*
 * Drives the settings screen under Robolectric through its four entries: logout, cache clearing,
 * the about page and feedback. Each test opens screens with TestSupport.open, passing the shared
 * screens list, and then clicks views by id. Activities that a click launches are taken from the
 * shadow's started-activity queue and opened in turn. Tests that need the server start a Backend
 * and stop it in finally. The logout test also counts player-release events through an EventBus
 * subscriber.
 */
package com.tornenor.main.setting;

import static com.tornenor.main.TestSupport.confirm;
import static com.tornenor.main.TestSupport.open;
import static com.tornenor.main.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.tornenor.main.R;
import com.tornenor.main.TestSupport;
import com.tornenor.main.main.activities.MainActivity;
import com.tornenor.main.setting.activities.AboutActivity;
import com.tornenor.main.setting.activities.FeedBackActivity;
import com.tornenor.main.setting.activities.MoreSettingActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import unnamed.PlayerReleaseEvent;
import unnamed.PreferenceHelper;
import unnamed.UserSessionManager;

@RunWith(RobolectricTestRunner.class)
public class MoreSettingActivityTest {

    /**
     * Counts PlayerReleaseEvent posts on the default EventBus, which calls subscriber methods
     * reflectively, so the class and its method are public. Only the logout test registers it, and
     * it is unregistered in finally so no stale subscriber outlives that test.
     */
    public static class Releases {
        int count;

        @Subscribe
        public void on(PlayerReleaseEvent event) {
            count++;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * Every controller left in screens is destroyed after each test, so activities opened in one
     * test don't run on into the next.
     */
    @After
    public void tearDown() {
        screens.forEach(ActivityController::destroy);
    }

    @Test
    public void logoutReleasesThePlayerClearsTheSessionAndRestartsMain() throws Exception {
        Backend backend = TestSupport.startBackend();
        Releases releases = new Releases();
        EventBus.getDefault().register(releases);
        try {
            TestSupport.logIn("1001");
            // A token is stored first so the test can see logout reset it to an empty string.
            PreferenceHelper.putString(app, "im_token", "nim-token");
            MoreSettingActivity more = open(screens, MoreSettingActivity.class, null);
            more.findViewById(R.id.logout).performClick();
            // confirm accepts the dialog that the logout click raised, and every check below holds
            // only after that.
            confirm();
            assertEquals(1, releases.count);
            assertEquals("", UserSessionManager.INSTANCE.getToken());
            assertNull(UserSessionManager.INSTANCE.getUserInfo());
            assertEquals("", PreferenceHelper.getString(app, "im_token"));
            Intent main = shadowOf(more).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            // The mask keeps only these two bits, so other flags on the intent don't affect the
            // check, yet both bits must be set for MainActivity to start in a fresh task.
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
            assertEquals(flags, main.getFlags() & flags);
            assertTrue(more.isFinishing());
        } finally {
            EventBus.getDefault().unregister(releases);
            backend.stop();
        }
    }

    @Test
    public void clearingTheCacheShowsItsSizeThenEmptiesTheDirectories() throws Exception {
        File folder = new File(app.getCacheDir(), "covers");
        // mkdir returns false if the folder already exists, so the assert also proves the nested
        // folder is new.
        assertTrue(folder.mkdir());
        File[] files = {new File(app.getCacheDir(), "a"), new File(app.getFilesDir(), "b"),
                new File(app.getExternalCacheDir(), "c"), new File(folder, "d")};
        // Sizes in KB: 3072 + 512 + 512 + 2048 = 6144 KB, which is 6 MB, so the dialog must read
        // 6.00M. The files sit in the cache dir, the files dir, the external cache dir and a
        // subfolder, so all three roots and nested folders must be counted.
        int[] kilobytes = {3072, 512, 512, 2048};
        for (int i = 0; i < files.length; i++) {
            try (RandomAccessFile file = new RandomAccessFile(files[i], "rw")) {
                // setLength gives each file its size without writing any bytes into it.
                file.setLength(kilobytes[i] * 1024L);
            }
        }
        MoreSettingActivity more = open(screens, MoreSettingActivity.class, null);
        more.findViewById(R.id.clear).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确定要删除6.00M缓存么",
                ((TextView) dialog.findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString());
        confirm();
        for (File file : files) {
            assertFalse(file.exists());
        }
        // The subfolder itself must be gone, not only the file inside it.
        assertFalse(folder.exists());
    }

    @Test
    public void aboutShowsTheAppsVersion() throws Exception {
        MoreSettingActivity more = open(screens, MoreSettingActivity.class, null);
        more.findViewById(R.id.about).performClick();
        AboutActivity about = open(screens, AboutActivity.class, shadowOf(more).getNextStartedActivity());
        // The expected text is built from the installed package's versionName, so the check
        // follows whatever version the build declares.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals("版本号:" + version, ((TextView) about.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void feedbackNeedsThreeCharactersThenIsSent() throws Exception {
        Backend backend = TestSupport.startBackend();
        try {
            TestSupport.logIn("1001");
            MoreSettingActivity more = open(screens, MoreSettingActivity.class, null);
            more.findViewById(R.id.feedback).performClick();
            FeedBackActivity feedback = open(screens, FeedBackActivity.class, shadowOf(more).getNextStartedActivity());
            EditText input = feedback.findViewById(R.id.input);
            // Four letters weigh two characters.
            input.setText("abcd");
            feedback.findViewById(R.id.confirm).performClick();
            assertEquals("反馈内容最少为3个字符", ShadowToast.getTextOfLatestToast());

            // Five Chinese characters meet the three-character minimum, so this send goes through
            // to the backend.
            input.setText("播放很流畅");
            feedback.findViewById(R.id.confirm).performClick();
            // The screen finishes only after the send, so waiting for isFinishing also waits for
            // the request.
            await(feedback::isFinishing);
            assertEquals(1, backend.feedback.size());
            // The backend stores the logged-in user's uid alongside the content.
            assertEquals("1001", backend.feedback.get(0).get("uid"));
            assertEquals("播放很流畅", backend.feedback.get(0).get("feedback_content"));
        } finally {
            backend.stop();
        }
    }
}

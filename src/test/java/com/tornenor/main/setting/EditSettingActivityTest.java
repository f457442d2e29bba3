/*
 * Robolectric tests of profile editing: the nickname, sex, avatar and birthday set through
 * EditSettingActivity and its helper screens, and saved to a local test backend. Every activity
 * controller that is opened goes into screens, so tearDown can destroy them all. An Updates
 * subscriber counts the ProfileUpdatedEvent posted after a save. Sub-screen results are handed
 * back through the shadow's receiveResult, and a save is the edit menu item followed by waiting
 * for the screen to finish.
 */
package com.tornenor.main.setting;

import static com.tornenor.main.TestSupport.click;
import static com.tornenor.main.TestSupport.open;
import static com.tornenor.main.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tornenor.main.R;
import com.tornenor.main.TestSupport;
import com.tornenor.main.photo.activities.CropImageActivity;
import com.tornenor.main.setting.activities.EditSettingActivity;
import com.tornenor.main.setting.activities.MoreSettingActivity;
import com.tornenor.main.setting.activities.SetNameActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import unnamed.ClipResultEvent;
import unnamed.PrefKeys;
import unnamed.ProfileUpdatedEvent;
import unnamed.UserSessionManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditSettingActivityTest {

    /**
     * It stays registered for the whole test, so one successful save shows up as a count of
     * exactly one.
     */
    public static class Updates {
        int count;

        @Subscribe
        public void on(ProfileUpdatedEvent event) {
            count++;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Updates updates = new Updates();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        EventBus.getDefault().register(updates);
    }

    @After
    public void tearDown() {
        screens.forEach(ActivityController::destroy);
        EventBus.getDefault().unregister(updates);
        // It is null when a test has already stopped the backend itself.
        if (backend != null) backend.stop();
    }

    /**
     * Opens the editor as a logged-in 1001, passing the value that logIn returns as the user info
     * extra.
     */
    private EditSettingActivity editor() {
        return open(screens, EditSettingActivity.class, new Intent(app, EditSettingActivity.class)
                .putExtra(PrefKeys.INSTANCE.getUserInfo(), TestSupport.logIn("1001")));
    }

    @Test
    public void editedNicknameSexAndCroppedAvatarAreSaved() throws Exception {
        TestSupport.logIn("1001");
        // Starting from the settings screen means the editor is opened by the intent the app
        // itself builds.
        MoreSettingActivity more = open(screens, MoreSettingActivity.class, null);
        more.findViewById(R.id.user).performClick();
        EditSettingActivity edit = open(screens, EditSettingActivity.class, shadowOf(more).getNextStartedActivity());

        edit.findViewById(R.id.name_layout).performClick();
        Intent nameRequest = shadowOf(edit).getNextStartedActivityForResult().intent;
        SetNameActivity setName = open(screens, SetNameActivity.class, nameRequest);
        EditText input = setName.findViewById(R.id.input);
        input.setSelection(input.length());
        // Of the 26 letters, 20 survive. The two Chinese characters already there weigh 2 and each
        // letter weighs a half, so 2 + 20 × 0.5 = 12.
        input.getText().insert(input.getSelectionStart(), "abcdefghijklmnopqrstuvwxyz");
        // 12 weighted characters at most: two Chinese ones and 20 letters.
        assertEquals("小鹿abcdefghijklmnopqrst", input.getText().toString());
        setName.findViewById(R.id.confirm).performClick();
        // Hands SetNameActivity's result to the editor, as the system would on returning.
        shadowOf(edit).receiveResult(nameRequest, shadowOf(setName).getResultCode(), shadowOf(setName).getResultIntent());

        edit.findViewById(R.id.sex_layout).performClick();
        // Idling lets the sex dialog appear before its option is clicked; that option is later
        // stored as sex 1.
        shadowOf(Looper.getMainLooper()).idle();
        click(ShadowDialog.getLatestDialog(), "男");

        edit.findViewById(R.id.head_layout).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The picker answers with the test picture's URI. The editor then starts
        // CropImageActivity, which is opened from that started intent.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(TestSupport.picture(300, 200, Color.RED)));
        CropImageActivity crop = open(screens, CropImageActivity.class, shadowOf(edit).getNextStartedActivity());
        shadowOf(crop).clickMenuItem(R.id.action_setting_edit);
        assertTrue(crop.isFinishing());

        shadowOf(edit).clickMenuItem(R.id.action_setting_edit);
        // Saving runs in the background, and the editor closes when it is done.
        await(edit::isFinishing);
        JsonObject saved = backend.users.get("1001");
        assertEquals("小鹿abcdefghijklmnopqrst", saved.get("nickname").getAsString());
        assertEquals(1, saved.getAsJsonObject("info").get("sex").getAsInt());
        String image = saved.getAsJsonObject("avatar").get("image").getAsString();
        // The avatar URL ends in the stored file name, which is the key of the uploaded bytes in
        // backend.files.
        byte[] jpeg = backend.files.get(image.substring(image.lastIndexOf('/') + 1));
        Bitmap avatar = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // A square upload whose centre is red within JPEG tolerance shows that it is the crop of
        // the red test picture.
        assertEquals(avatar.getWidth(), avatar.getHeight());
        int centre = avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2);
        assertTrue(Color.red(centre) > 240 && Color.green(centre) < 16);
        // The session's cached user info must carry the same avatar URL as the backend.
        assertEquals(image, UserSessionManager.INSTANCE.getUserInfo().getAvatar().getImage());
        assertEquals(1, updates.count);
    }

    @Test
    public void typingNearTheStartOfATooLongNameTrimsOnlyBeforeTheCursor() {
        SetNameActivity setName = open(screens, SetNameActivity.class, new Intent(app, SetNameActivity.class)
                .putExtra(PrefKeys.INSTANCE.getName(), "abcdefghijklmnopqrstuvwxyz1234"));
        EditText input = setName.findViewById(R.id.input);
        // The name has 30 letters, weighing 15, which is already over 12. The cursor goes after
        // the first letter, and inserting "x" moves it to after "ax".
        input.setSelection(1);
        input.getText().insert(1, "x");
        // Only the text before the cursor is removed. The 29 letters after it stay although they
        // still weigh 14.5, and the screen stays open.
        assertEquals("bcdefghijklmnopqrstuvwxyz1234", input.getText().toString());
        assertFalse(setName.isFinishing());
    }

    @Test
    public void theBirthdayPickerOffersAgesTwelveToSixty() {
        EditSettingActivity edit = editor();
        edit.findViewById(R.id.birthday_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's content holds one column: the DatePicker first and a confirm button second.
        ViewGroup column = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        DatePicker picker = (DatePicker) column.getChildAt(0);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        Calendar bound = Calendar.getInstance();
        bound.setTimeInMillis(picker.getMinDate());
        // The picker's bounds allow birthdays from 60 to 12 years back; only the year is checked.
        assertEquals(year - 60, bound.get(Calendar.YEAR));
        bound.setTimeInMillis(picker.getMaxDate());
        assertEquals(year - 12, bound.get(Calendar.YEAR));

        picker.updateDate(year - 20, Calendar.MARCH, 9);
        column.getChildAt(1).performClick();
        shadowOf(edit).clickMenuItem(R.id.action_setting_edit);
        await(edit::isFinishing);
        // Month and day are zero-padded, so March 9 becomes -03-09, both in the editor and in the
        // backend.
        String birthday = (year - 20) + "-03-09";
        assertEquals(birthday, ((TextView) edit.findViewById(R.id.birthday)).getText().toString());
        assertEquals(birthday, backend.users.get("1001").getAsJsonObject("info").get("birthday").getAsString());
    }

    @Test
    public void aRefusedAvatarUploadKeepsTheEditsAndANetworkErrorClosesTheScreen() {
        EditSettingActivity edit = editor();
        // The backend refuses requests that carry this token.
        UserSessionManager.INSTANCE.setToken("expired");
        // Posting the event gives the editor a cropped avatar without opening the crop screen.
        EventBus.getDefault().post(new ClipResultEvent(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), "",
                PrefKeys.INSTANCE.getAvatar()));

        shadowOf(edit).clickMenuItem(R.id.action_setting_edit);
        // The refusal shows a toast, hides the progress dialog and keeps the editor open, and no
        // file is stored.
        await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.getProgressDialog().isShowing());
        assertFalse(edit.isFinishing());
        assertTrue(backend.uploads.isEmpty());

        backend.stop();
        // Null tells tearDown not to stop the backend a second time.
        backend = null;
        shadowOf(edit).clickMenuItem(R.id.action_setting_edit);
        // With the backend gone, the save fails as a network error, and the editor closes with
        // that toast.
        await(edit::isFinishing);
        assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
        // Neither attempt posted a ProfileUpdatedEvent.
        assertEquals(0, updates.count);
    }
}

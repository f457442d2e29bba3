/*
 * Checks the user profile screen against the data the Backend serves, both for the logged-in
 * user's own profile (opened with no uid extra) and for other users. start brings up the Backend,
 * a hosted PlaybackService and a login, in that order. stop takes every opened screen through
 * pause, stop and destroy, then tears down the service and the Backend in reverse order. The
 * helpers open a profile and wait for its tabs, read tab labels and view text, and find the song
 * list currently on screen among all RecyclerViews under the content view. Songs in that list are
 * compared by uniId.
 */
package com.tornenor.main.setting;

import static com.tornenor.main.TestSupport.click;
import static com.tornenor.main.TestSupport.open;
import static com.tornenor.main.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tornenor.main.R;
import com.tornenor.main.TestSupport;
import com.tornenor.main.common.views.BaseRecyclerView;
import com.tornenor.main.player.PlaybackService;
import com.tornenor.main.relation.activities.RelationActivity;
import com.tornenor.main.setting.activities.ActivityTransitionToActivity;
import com.tornenor.main.setting.activities.MoreSettingActivity;
import com.tornenor.main.setting.activities.SetReportActivity;
import com.tornenor.main.setting.activities.SettingActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import uikit.session.activity.P2PMessageActivity;
import unnamed.AppHelper;
import unnamed.MusicItem;
import unnamed.PlaySource;
import unnamed.PrefKeys;
import unnamed.SongListAdapter;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private Backend backend;
    private ServiceController<PlaybackService> host;

    @Before
    public void start() throws Exception {
        backend = TestSupport.startBackend();
        host = TestSupport.hostPlaybackService();
        TestSupport.logIn("1001");
    }

    @After
    public void stop() {
        screens.forEach(s -> s.pause().stop().destroy());
        host.destroy();
        backend.stop();
    }

    /**
     * A null uid leaves out the user-id extra, which opens the logged-in user's own profile. The
     * method returns only once the tab bar holds at least one tab, so callers read labels that
     * exist.
     */
    private SettingActivity profile(String uid) {
        Intent intent = new Intent(app, SettingActivity.class);
        if (uid != null) intent.putExtra(PrefKeys.INSTANCE.getUserId(), uid);
        SettingActivity profile = open(screens, SettingActivity.class, intent);
        await(() -> ((TabLayout) profile.findViewById(R.id.tabs)).getTabCount() > 0);
        return profile;
    }

    private static List<String> tabs(SettingActivity profile) {
        TabLayout tabs = profile.findViewById(R.id.tabs);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) texts.add(tabs.getTabAt(i).getText().toString());
        return texts;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Several RecyclerViews can sit under the content view. Only the first one currently shown is
     * returned, and get() throws NoSuchElementException if none is shown.
     */
    private static RecyclerView shownList(SettingActivity profile) {
        List<View> lists = new ArrayList<>();
        collect(profile.findViewById(R.id.content), lists);
        return (RecyclerView) lists.stream().filter(View::isShown).findFirst().get();
    }

    /**
     * Depth-first search. A RecyclerView is itself a ViewGroup, so lists nested inside it are
     * collected too, after it.
     */
    private static void collect(View v, List<View> out) {
        if (v instanceof RecyclerView) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static List<String> ids(RecyclerView list) {
        List<String> ids = new ArrayList<>();
        // Assumes the list's adapter is a SongListAdapter; any other adapter fails the cast.
        for (MusicItem m : ((unnamed.SongListAdapter) list.getAdapter()).getItems()) ids.add(m.getUniId());
        return ids;
    }

    @Test
    public void ownProfileShowsTheUserTheLikedSongsAndOpensSettingsAndTheAvatar() {
        SettingActivity own = profile(null);
        assertEquals("小鹿", text(own, R.id.name));
        assertEquals("喜欢清晨的歌", text(own, R.id.introduction));
        // Each tab label pairs a word with a count: six liked songs, one song, two follows and two
        // fans.
        assertEquals(List.of("喜欢6", "音乐1", "关注2", "粉丝2"), tabs(own));
        // The follow-and-message bar is hidden on the user's own profile.
        assertEquals(View.GONE, own.findViewById(R.id.layoutAttentionAndMessage).getVisibility());
        // Only five of the six liked songs are loaded at first, in the order s6 down to s2.
        await(() -> shownList(own).getAdapter().getItemCount() == 5);
        RecyclerView liked = shownList(own);
        assertEquals(List.of("s6", "s5", "s4", "s3", "s2"), ids(liked));

        ((ViewGroup) own.findViewById(R.id.crbSwitchType)).getChildAt(1).performClick();
        // Clicking child 1 of the switch changes the view. The wait needs a different list
        // instance that holds the same five songs, which is then checked to use a grid layout.
        await(() -> shownList(own) != liked && shownList(own).getAdapter().getItemCount() == 5);
        assertTrue(shownList(own).getLayoutManager() instanceof android.support.v7.widget.GridLayoutManager);
        assertEquals(ids(liked), ids(shownList(own)));

        own.findViewById(R.id.btnRandomPlay).performClick();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Random play queues all six liked songs, not just the five loaded. The started activity
        // is then taken off the queue so the next getNextStartedActivity returns the settings
        // launch.
        assertEquals(6, AppHelper.get().getPlayList().size());
        shadowOf(app).getNextStartedActivity();

        own.findViewById(R.id.right_icon).performClick();
        assertEquals(MoreSettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        own.findViewById(R.id.head_img).performClick();
        Intent avatar = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityTransitionToActivity.class.getName(), avatar.getComponent().getClassName());
        // The avatar screen is opened with that intent so it runs through its own setup.
        open(screens, ActivityTransitionToActivity.class, avatar);
    }

    @Test
    public void theLikedListPagesOnAfterARefreshAndMarksTheSongPlayedFromIt() {
        SettingActivity own = profile(null);
        await(() -> shownList(own).getAdapter().getItemCount() == 5);
        BaseRecyclerView liked = (BaseRecyclerView) shownList(own);
        // Loading more adds the sixth song. Refresh drops back to five, and a second load-more
        // must fetch the sixth again, so paging restarts from the first page after a refresh.
        liked.getLoadListener().onLoadMore();
        await(() -> liked.getAdapter().getItemCount() == 6);
        own.onRefresh();
        await(() -> liked.getAdapter().getItemCount() == 5);
        liked.getLoadListener().onLoadMore();
        await(() -> liked.getAdapter().getItemCount() == 6);

        TestSupport.decodeSongs();
        // Playing the liked list with the COLLECT source and stepping to index 1 must tint the
        // name in row 1 with color_ff36b5.
        host.get().setCurrentKey(PlaySource.COLLECT);
        host.get().playList(new ArrayList<>(((SongListAdapter) liked.getAdapter()).getItems()), 0);
        host.get().playNext();
        int marked = app.getColor(R.color.color_ff36b5);
        await(() -> ((TextView) liked.getChildAt(1).findViewById(R.id.name)).getCurrentTextColor() == marked);
    }

    @Test
    public void aUserWithoutIntroductionOrBirthdayShowsNeither() {
        // The Backend's stored user is edited before the profile opens, removing the introduction
        // and age and blanking the birthday. Both fields must then come out empty.
        JsonObject info = backend.users.get("1004").getAsJsonObject("info");
        info.remove("user_introduction");
        info.addProperty("birthday", "");
        info.remove("user_age");
        SettingActivity other = profile("1004");
        assertEquals("", text(other, R.id.introduction));
        assertEquals("", text(other, R.id.age));
    }

    @Test
    public void anotherUsersProfileShowsTheirDataOpensTheirFansAndMessages() {
        SettingActivity other = profile("1002");
        assertEquals("阿木  ", text(other, R.id.name));
        // Another user's tabs carry that user's counts, the follow button and random play are
        // hidden, and the user's two liked songs are shown.
        assertEquals(List.of("喜欢2", "音乐6", "关注1", "粉丝2"), tabs(other));
        assertEquals(View.GONE, other.findViewById(R.id.attention).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.btnRandomPlay).getVisibility());
        await(() -> shownList(other).getAdapter().getItemCount() == 2);
        assertEquals(List.of("s8", "s1"), ids(shownList(other)));

        ((TabLayout) other.findViewById(R.id.tabs)).getTabAt(3).select();
        // Selecting tab 3 does not switch the list; it launches RelationActivity for user 1002
        // with relation 0.
        Intent fans = shadowOf(app).getNextStartedActivity();
        assertEquals(RelationActivity.class.getName(), fans.getComponent().getClassName());
        assertEquals("1002", fans.getStringExtra(PrefKeys.INSTANCE.getUserId()));
        assertEquals(0, fans.getIntExtra(PrefKeys.INSTANCE.getRelation(), -1));

        other.findViewById(R.id.message).performClick();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(P2PMessageActivity.class.getName(), chat.getComponent().getClassName());
        // The chat opens on the account that the Backend lists for user 1002.
        assertEquals("nim1002", chat.getStringExtra(P2PMessageActivity.EXTRA_ACCOUNT));
    }

    @Test
    public void followingFromTheProfileHidesTheButtonAndCountsTheFan() {
        SettingActivity other = profile("1004");
        // For user 1004 the fan label sits at tab index 2 and starts at zero.
        assertEquals("粉丝0", tabs(other).get(2));
        assertEquals(View.VISIBLE, other.findViewById(R.id.attention).getVisibility());
        other.findViewById(R.id.attention).performClick();
        await(() -> backend.follows.get("1001").contains("1004"));
        // The follow is recorded before the screen updates, so settle gives the screen time to
        // react before the buttons are checked.
        TestSupport.settle(300);
        assertEquals(View.GONE, other.findViewById(R.id.attention).getVisibility());
        assertEquals(View.VISIBLE, other.findViewById(R.id.message).getVisibility());
        // One new fan: the label goes from 0 to 1.
        assertEquals("粉丝1", tabs(other).get(2));
    }

    @Test
    public void aReportIsSentFromTheMenuAndAnEmptyOneIsRefused() {
        SettingActivity other = profile("1002");
        // On another user's profile the right icon opens a menu dialog instead of the settings
        // screen. Idling the main looper lets the dialog show before its item is clicked.
        other.findViewById(R.id.right_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(ShadowDialog.getLatestDialog(), "举报");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("1002", intent.getStringExtra(PrefKeys.INSTANCE.getUserId()));
        SetReportActivity report = open(screens, SetReportActivity.class, intent);

        ((EditText) report.findViewById(R.id.input)).setText("   ");
        // Input of only spaces counts as empty: a toast is shown, nothing is sent and the screen
        // stays open.
        report.findViewById(R.id.confirm).performClick();
        TestSupport.settle(300);
        assertEquals(app.getString(R.string.str_tips_report_reason_do_not_be_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.reports.isEmpty());
        assertFalse(report.isFinishing());

        ((EditText) report.findViewById(R.id.input)).setText("广告");
        report.findViewById(R.id.confirm).performClick();
        await(report::isFinishing);
        Map<String, String> sent = backend.reports.get(0);
        // The report carries the reporter, the target and the reason, in that order.
        assertEquals(List.of("1001", "1002", "广告"), List.of(sent.get("uid"), sent.get("target"), sent.get("inform_content")));
    }
}

/*
 * Drives the tab_mine tab and its sub-list screen (MineSubActivity) under Robolectric against a
 * local backend, checking the tab's counters, which list a row opens, the playlist a tap or random
 * play hands to the player, and how downloaded songs are listed and deleted. start() runs before
 * each test: it starts the backend, decodes songs, hosts the playback service, logs in user 1001
 * and empties the shared recents and downloads. Every activity a test builds goes into screens, so
 * stop() can unregister feed fragments from EventBus and tear the activities down before the
 * service and backend. openList builds a sub-list for a page type and returns its list, and
 * nextStarted takes the intents that taps launched.
 */
package com.tornenor.main.main;

import static com.tornenor.main.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tornenor.main.R;
import com.tornenor.main.TestSupport;
import com.tornenor.main.main.activities.MainActivity;
import com.tornenor.main.login.LoginService;
import com.tornenor.main.main.fragment.OwnFragment;
import com.tornenor.main.player.PlaybackService;
import com.tornenor.main.player.PlayerActivity;
import com.tornenor.main.setting.activities.MineSubActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import backend.Backend;
import unnamed.ApiClient;
import unnamed.AppHelper;
import unnamed.DownloadManager;
import unnamed.MediaCache;
import unnamed.MusicItem;
import unnamed.RecentListCache;

@RunWith(RobolectricTestRunner.class)
public class MineTabTest {

    /**
     * Robolectric application whose shadow records activities started by taps; nextStarted and
     * peekNextStartedActivity read that record.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every activity controller a test builds, in build order; tests index into it, so the order
     * of openList and buildActivity calls decides what screens.get(0) and screens.get(1) are.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private Backend backend;
    /**
     * Playback service hosted in start(); tests wait on isPlaying and read its current song, and
     * stop() destroys it only after the activities.
     */
    private ServiceController<PlaybackService> host;

    @Before
    public void start() throws Exception {
        backend = TestSupport.startBackend();
        TestSupport.decodeSongs();
        host = TestSupport.hostPlaybackService();
        TestSupport.logIn("1001");
        // Recents and downloads live in singletons that outlive a test, so they are emptied here;
        // otherwise recent_num, download_num and the local list would count songs left by an
        // earlier test.
        RecentListCache.getInstance().getRecents().clear();
        DownloadManager.getInstance().getDownloads().clear();
    }

    @After
    public void stop() {
        // Any MainFragment of each screen is unregistered from the shared default EventBus before
        // its activity is destroyed, so no fragment from this test stays registered for the next
        // one.
        for (ActivityController<?> s : screens) {
            ((android.support.v4.app.FragmentActivity) s.get()).getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof MainFragment).forEach(EventBus.getDefault()::unregister);
            s.pause().stop().destroy();
        }
        host.destroy();
        backend.stop();
    }

    /**
     * Removes and returns the oldest started activity intent not yet taken, or null when there is
     * none; each call consumes one intent, so two launches need two calls.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Builds and fully sets up a sub-list screen with page_title set to type, appends it to
     * screens and returns its recyclerView after settle(0); in these tests type 1 lists the liked
     * songs and type 3 the downloaded ones, as the counts asserted on them show.
     */
    private RecyclerView openList(int type) {
        Intent open = new Intent(app, MineSubActivity.class).putExtra("page_title", type);
        screens.add(Robolectric.buildActivity(MineSubActivity.class, open).setup());
        MineSubActivity sub = (MineSubActivity) screens.get(screens.size() - 1).get();
        TestSupport.settle(0);
        return sub.findViewById(R.id.recyclerView);
    }

    /**
     * Maps songs to their getUniId values in the same order, so playlists are compared by id and
     * order.
     */
    private static List<String> ids(List<MusicItem> songs) {
        return songs.stream().map(MusicItem::getUniId).collect(Collectors.toList());
    }

    @Test
    public void theMineTabShowsTheUsersListsAndTheLikedRowOpensTheLikedSongs() {
        // Removing user_introduction from user 1001's stored info is why the introduction text is
        // expected to be empty below.
        backend.users.get("1001").getAsJsonObject("info").remove("user_introduction");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(main);
        // MainActivity starts playback by itself; the playing song is captured because it must be
        // the single entry in the recents, which recent_num shows as 1.
        await(() -> host.get().isPlaying());
        String playing = host.get().getCurrentSong().getUniId();
        main.get().findViewById(R.id.tab_mine).performClick();
        TestSupport.settle(0);
        Fragment own = main.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof OwnFragment).findFirst().get();
        TextView likes = own.getView().findViewById(R.id.like_num);
        // The liked count arrives asynchronously, so the test waits for it before reading the
        // other counters in one pass.
        await(() -> "6".equals(likes.getText().toString()));
        assertEquals("1", ((TextView) own.getView().findViewById(R.id.upload_num)).getText().toString());
        assertEquals("1", ((TextView) own.getView().findViewById(R.id.recent_num)).getText().toString());
        assertEquals(playing, RecentListCache.getInstance().getRecents().get(0).getUniId());
        // download_num is 0 because start() emptied the downloads and nothing in this test adds
        // one.
        assertEquals("0", ((TextView) own.getView().findViewById(R.id.download_num)).getText().toString());
        assertEquals("", ((TextView) own.getView().findViewById(R.id.introduction)).getText().toString());

        // The tap only records an intent under Robolectric, so the intent is built into a real
        // MineSubActivity; it becomes screens index 1, after the main activity.
        own.getView().findViewById(R.id.like).performClick();
        Intent open = nextStarted();
        assertEquals(1, open.getIntExtra("page_title", 0));
        screens.add(Robolectric.buildActivity(MineSubActivity.class, open).setup());
        RecyclerView list = screens.get(1).get().findViewById(R.id.recyclerView);
        // Five liked rows are awaited, then settle(0) runs before a child row is tapped.
        await(() -> list.getAdapter().getItemCount() == 5);
        TestSupport.settle(0);
        // Child 1 is the second row; its tap must start PlayerActivity at position 1 with page
        // type COLLECT and make the loaded rows, s6 down to s2, the app playlist.
        list.getChildAt(1).findViewById(R.id.main).performClick();
        Intent play = nextStarted();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("musicClickPosition", -1));
        assertEquals("COLLECT", play.getStringExtra("playPageType"));
        assertEquals(List.of("s6", "s5", "s4", "s3", "s2"), ids(AppHelper.get().getPlayList()));
    }

    @Test
    public void aLikedSongThatPlaysIsDownloadedForOfflineAndListedInLocal() throws Exception {
        // The download service is hosted only in this test, so it is destroyed here; stop() does
        // not know about it.
        ServiceController<?> downloader = TestSupport.hostDownloadService();
        screens.add(Robolectric.buildActivity(MainActivity.class).setup());
        await(() -> host.get().isPlaying());
        MusicItem liked = host.get().getCurrentSong();
        // isLike() is 1 for a liked song; the first song played is expected to be liked and to be
        // downloaded for offline use.
        assertEquals(1, liked.isLike());
        await(() -> !DownloadManager.getInstance().getDownloads().isEmpty());
        // The file must sit at the path MediaCache derives from the song's music URL, and the
        // local list (type 3) must hold exactly this one download.
        assertTrue(new File(MediaCache.getDownloadMusicPath(liked.getMusicUrl())).exists());
        assertEquals(1, openList(3).getAdapter().getItemCount());
        downloader.destroy();
    }

    @Test
    public void randomPlayOfTheLikedSongsOpensThePlayerWithAllOfThemShuffled() {
        // The liked list becomes screens index 0; random play must launch the player at position 0
        // with all six liked songs in any order, hence the comparison as sets.
        openList(1);
        screens.get(0).get().findViewById(R.id.btnRandomPlay).performClick();
        // The launch happens asynchronously, so the test waits until an intent is queued; peek
        // leaves it for nextStarted to take.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent play = nextStarted();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(0, play.getIntExtra("musicClickPosition", -1));
        assertEquals(new HashSet<>(List.of("s1", "s2", "s3", "s4", "s5", "s6")),
                new HashSet<>(ids(AppHelper.get().getPlayList())));
    }

    @Test
    public void aSwipedLocalSongIsDeletedWithItsFileOnlyFromLocalAndTheRestShuffles() throws Exception {
        // Fetches the first page of liked songs through the same Retrofit LoginService the app
        // uses, with token-1001 matching the logged-in user, and keeps the first two;
        // toBlocking().first() waits for the single response.
        TreeMap<String, Object> params = new TreeMap<>();
        params.put("token", "token-1001");
        params.put("page", 0);
        List<MusicItem> songs = ApiClient.INSTANCE.createRetrofit().create(LoginService.class).collectSongs(params)
                .toBlocking().first().getData().getItems().subList(0, 2);
        for (MusicItem song : songs) {
            // An empty file is created at each song's download path and the song added to
            // DownloadManager, so the local list shows two downloads without the download service;
            // createNewFile returning true also proves no earlier file was there.
            File file = new File(MediaCache.getDownloadMusicPath(song.getMusicUrl()));
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
            DownloadManager.getInstance().add(song);
        }
        // Local list at screens index 0, liked list at index 1; the liked list is kept to prove
        // that deleting a download leaves the liked songs untouched.
        RecyclerView list = openList(3);
        assertEquals(2, list.getAdapter().getItemCount());
        RecyclerView liked = openList(1);
        await(() -> liked.getAdapter().getItemCount() == 5);
        View row = list.getChildAt(0);
        // Dragging from 10 pixels inside the right edge to x = 10 scrolls the row left to reveal
        // btnDelete, and a positive scrollX shows the swipe opened it.
        swipe(list, row, row.getWidth() - 10, 10);
        assertTrue(row.getScrollX() > 0);
        row.findViewById(R.id.btnDelete).performClick();
        TestSupport.settle(0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(5, liked.getAdapter().getItemCount());
        // Only s6 remains, so the deleted first row held songs.get(1), the second song added,
        // whose file must be gone as well.
        assertEquals(List.of("s6"), ids(DownloadManager.getInstance().getDownloads()));
        assertFalse(new File(MediaCache.getDownloadMusicPath(songs.get(1).getMusicUrl())).exists());

        // Random play on the local list now launches the player with just the remaining download.
        screens.get(0).get().findViewById(R.id.btnRandomPlay).performClick();
        assertEquals(PlayerActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(List.of("s6"), ids(AppHelper.get().getPlayList()));
    }

    /**
     * Sends a down at fromX, moves stepping 40 pixels left while x is at least toX, and an up at
     * toX, all at the row's vertical middle with one timestamp; if fromX is below toX no move is
     * sent. With fromX 1070 and toX 10, moves go to 1070, 1030, … 30, which is 27 moves.
     */
    private static void swipe(RecyclerView list, View row, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // Events are dispatched to the RecyclerView, so y is in its coordinates, which the row's
        // top gives.
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (float x = fromX; x >= toX; x -= 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, y, 0));
    }
}

/*
 * Tests the home feed MainFragment inside MainActivity, against the Backend and a hosted
 * PlaybackService. It covers loading and autoplay, the card's progress bar, share, the
 * notification controls, paging, likes and the daily recommendation. openFeed builds MainActivity,
 * takes its first fragment as the feed and waits for the adapter to fill. The tests then act on
 * card 0 or call the service directly, and wait through TestSupport. Teardown takes the feed off
 * EventBus before it destroys the activity, and skips backend.stop when a test has stopped the
 * backend itself and set the field to null.
 */
package com.tornenor.main.main;

import static com.tornenor.main.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tornenor.main.R;
import com.tornenor.main.TestSupport;
import com.tornenor.main.main.activities.MainActivity;
import com.tornenor.main.main.views.DarkProgressBar;
import com.tornenor.main.player.PlayerActivity;
import com.tornenor.main.player.PlaybackService;
import com.tornenor.main.share.activities.ShareActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Date;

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
import unnamed.AppHelper;
import unnamed.MusicAdapter;
import unnamed.MusicItem;
import unnamed.PrefKeys;
import unnamed.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    private Backend backend;
    private ServiceController<PlaybackService> host;
    private PlaybackService service;
    private ActivityController<MainActivity> screen;
    private MainFragment feed;
    private MusicAdapter adapter;

    @Before
    public void start() throws Exception {
        backend = TestSupport.startBackend();
        TestSupport.decodeSongs();
        host = TestSupport.hostPlaybackService();
        // This is the one instance MainActivity binds to, through the binder that
        // hostPlaybackService registered.
        service = host.get();
    }

    @After
    public void stop() {
        if (screen != null) {
            // Otherwise the feed would stay on the default EventBus and receive later tests'
            // events.
            EventBus.getDefault().unregister(feed);
            screen.pause().stop().destroy();
        }
        host.destroy();
        // backend is null only after the like test has stopped it.
        if (backend != null) backend.stop();
    }

    private void openFeed() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Fragment 0 is taken as the feed, and the cast fails if another fragment comes first.
        feed = (MainFragment) screen.get().getSupportFragmentManager().getFragments().get(0);
        RecyclerView list = feed.getView().findViewById(R.id.recycler_view);
        // Waits both for the adapter to be set and for a first page to arrive.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        adapter = (MusicAdapter) list.getAdapter();
    }

    @Test
    public void theHomeTabLoadsAPageAndPlaysTheSettledSong() {
        openFeed();
        // The first page holds 5 songs.
        assertEquals(5, adapter.getItemCount());
        await(service::isPlaying);
        // Autoplay starts at the first card.
        assertEquals(adapter.getMusicList().get(0).getUniId(), service.getCurrentSong().getUniId());
    }

    @Test
    public void theCardsProgressBarFollowsTheSong() throws Exception {
        openFeed();
        await(service::isPlaying);
        // idleFor moves the looper's clock on 3 s and runs the progress updates due in that span,
        // and the real-time settle then lets the posted UI work finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestSupport.settle(600);
        View bar = ((RecyclerView) feed.getView().findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.progressBar);
        Field progress = DarkProgressBar.class.getDeclaredField("progress");
        progress.setAccessible(true);
        // progress is a fraction from 0 to 1. About 3 s into a 15 s song gives about 0.2, which is
        // inside (0, 0.5).
        assertTrue(progress.getFloat(bar) > 0 && progress.getFloat(bar) < 0.5f);
    }

    @Test
    public void theCardsShareOpensTheVideoShareOfItsSong() {
        openFeed();
        ((RecyclerView) feed.getView().findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.tvShare).performClick();
        // The share button starts ShareActivity with the card's MusicItem as the serializable
        // music_info extra.
        Intent share = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(adapter.getMusicList().get(0).getUniId(), ((MusicItem) share.getSerializableExtra("music_info")).getUniId());
    }

    @Test
    public void afterTheShareScreenTheNotificationAndTheCardStillDriveThePlayer() throws Exception {
        openFeed();
        await(service::isPlaying);
        View card = ((RecyclerView) feed.getView().findViewById(R.id.recycler_view)).getChildAt(0);
        card.findViewById(R.id.tvShare).performClick();
        // ShareActivity goes through its whole lifecycle and is destroyed, and playback is paused
        // by the time it ends.
        Robolectric.buildActivity(ShareActivity.class, shadowOf(screen.get()).getNextStartedActivity()).setup()
                .pause().stop().destroy();
        assertFalse(service.isPlaying());
        // Uses actions[1] of the last foreground notification. Sending its PendingIntent must
        // resume playback.
        shadowOf(service).getLastForegroundNotification().actions[1].actionIntent.send();
        await(service::isPlaying);
        // The card's double-like layout then toggles playback, pausing it within 300 ms of looper
        // time.
        card.findViewById(R.id.layoutDoubleLike).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(service.isPlaying());
    }

    @Test
    public void thePlayerOpenedFromTheFeedGoesOnFromTheFeedsNextPage() {
        openFeed();
        await(service::isPlaying);
        // Three playNext calls move to the 4th of the 5 songs, near the end of the first page.
        for (int i = 0; i < 3; i++) service.playNext();
        // start only queues the intent, and the player is built from it below.
        PlayerActivity.Companion.start(screen.get());
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(screen.get()).getNextStartedActivity()).setup();
        RecyclerView pages = player.get().findViewById(R.id.player_list);
        await(service::isPlaying);
        // 16 s of looper time runs past the song's 15 s end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        // The player's pages reach the Backend's full song count only once the next page has been
        // appended.
        await(() -> pages.getAdapter().getItemCount() == backend.songs.size());
        TestSupport.settle(300);
        // After 300 ms more the count must not have grown.
        assertEquals(backend.songs.size(), pages.getAdapter().getItemCount());
        player.pause().stop().destroy();
    }

    @Test
    public void theLastCardPlaysWhenItIsSelected() {
        openFeed();
        await(service::isPlaying);
        // Selecting page 4, the last of the first 5, must still start that card's song.
        feed.onPageSelected(4);
        await(() -> service.isPlaying() && adapter.getMusicList().get(4).getUniId().equals(service.getCurrentSong().getUniId()));
    }

    @Test
    public void aPauseTappedBeforeTheServiceIsSharedDoesNotCrash() {
        openFeed();
        await(service::isPlaying);
        TestSupport.settle(300);
        // Clearing the shared service reference sets up a tap made before any service is shared.
        AppHelper.get().setPlayService(null);
        ((RecyclerView) feed.getView().findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.layoutDoubleLike).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The test passes when nothing throws while the tap's posted work runs.
        TestSupport.settle(1000);
    }

    @Test
    public void backFromAnotherQueueTheFeedTakesItOverAtItsSong() {
        openFeed();
        await(service::isPlaying);
        screen.pause();
        // Index 3 of the first page, counted from 0, is s4. It becomes current while the activity
        // is paused, as if another screen had started it.
        service.playList(TestSupport.firstPage(), 3);
        await(() -> service.isPlaying() && "s4".equals(service.getCurrentSong().getUniId()));
        screen.resume();
        // Resume runs twice, so the takeover must hold through a repeated resume as well.
        screen.pause().resume();
        assertEquals(service.getPlaylist(), adapter.getMusicList());
    }

    @Test
    public void theCardsProgressBarDrawsProgressSetBeforeLayoutAtItsWidth() {
        // The bar is built without layout, so setProgress runs while its width is still 0.
        DarkProgressBar bar = new DarkProgressBar(RuntimeEnvironment.getApplication(), null);
        List<Float> ends = new ArrayList<>();
        // The canvas records each line's end x. The assertions read ends at index 1 and index 3,
        // the second line of each draw.
        Canvas canvas = new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                ends.add(stopX);
            }
        };
        bar.setProgress(0.5f);
        bar.layout(0, 0, 400, 40);
        bar.draw(canvas);
        bar.layout(0, 0, 800, 40);
        bar.draw(canvas);
        // Progress 0.5 at width 400 ends at 200, and after a new layout at 800 it ends at 400, so
        // the fraction set before layout is kept and scaled to the width.
        assertEquals(200f, ends.get(1), 0);
        assertEquals(400f, ends.get(3), 0);
    }

    @Test
    public void loadMoreStopsAtTheLastPage() {
        openFeed();
        List<int[]> inserted = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(new int[]{positionStart, itemCount});
            }
        });
        // The first load more must append the rest in one insertion that starts at position 5.
        feed.onLoadMore();
        await(() -> adapter.getItemCount() == backend.songs.size());
        assertEquals(5, inserted.get(0)[0]);
        // backend.songs.size() - 5 songs are inserted, so the second page holds all the remaining
        // songs.
        assertEquals(backend.songs.size() - 5, inserted.get(0)[1]);
        // A load more after the last page must add nothing within 500 ms.
        feed.onLoadMore();
        TestSupport.settle(500);
        assertEquals(backend.songs.size(), adapter.getItemCount());
    }

    @Test
    public void aSongLikeIsPostedAndUndoneOnANetworkError() throws Exception {
        // Sets a session, so that likes go to user 1001.
        TestSupport.logIn("1001");
        openFeed();
        MusicItem first = adapter.getMusicList().get(0);
        // Song 0 starts out liked by 1001 in the seed.
        assertEquals(1, first.isLike());
        View card = ((RecyclerView) feed.getView().findViewById(R.id.recycler_view)).getChildAt(0);
        // A tap on a liked song unlikes it, and the Backend's like set for 1001 loses the id.
        card.findViewById(R.id.ivLike).performClick();
        await(() -> !backend.likes.get("1001").contains(first.getUniId()));
        assertEquals(0, first.isLike());

        // With the Backend stopped, the tap flips isLike to 1 at once, and the failed request then
        // sets it back to 0.
        backend.stop();
        card.findViewById(R.id.ivLike).performClick();
        assertEquals(1, first.isLike());
        await(() -> first.isLike() == 0);
        // null tells stop() that the backend has already been stopped.
        backend = null;
    }

    @Test
    public void theDailyRecommendShowsOncePerShiftedDay() throws Exception {
        TestSupport.logIn("1001");
        openFeed();
        // The recommend view appears for a logged-in user on the first open of the day.
        await(() -> feed.getView().findViewById(R.id.recommend) != null);
        feed.getView().findViewById(R.id.ivClose).performClick();
        // Closing the card stores 2 under the recommend shown type key.
        assertEquals(2L, PreferenceHelper.getInt(RuntimeEnvironment.getApplication(), PrefKeys.INSTANCE.getRecommendShownTypeKey(), 0));

        // stop and start rebuild the screen, the Backend and the service within the same test, and
        // preferences are kept.
        stop();
        start();
        openFeed();
        TestSupport.settle(1000);
        // On the same day no recommend view appears after a second of loading.
        assertNull(feed.getView().findViewById(R.id.recommend));

        stop();
        start();
        // Moving the stored time back 48 h makes the next open fall on a new day, even with the
        // day's start shifted by some hours.
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), PrefKeys.INSTANCE.getRecommendTodayTimestampKey(),
                String.valueOf(new Date().getTime() - 48 * 3600_000L));
        openFeed();
        await(() -> feed.getView().findViewById(R.id.recommend) != null);
    }

    @Test
    public void aLikeInThePlayerOfTheRecommendationCountsOnce() {
        TestSupport.logIn("1001");
        openFeed();
        await(() -> feed.getView().findViewById(R.id.recommend) != null);
        // Opening the recommendation puts its song first in the shared play list.
        feed.getView().findViewById(R.id.recommend).performClick();
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(screen.get()).getNextStartedActivity()).setup();
        MusicItem song = AppHelper.get().getPlayList().get(0);
        int count = song.getCollectCount();
        RecyclerView pages = player.get().findViewById(R.id.player_list);
        await(() -> pages.getChildCount() > 0);
        pages.getChildAt(0).findViewById(R.id.ivLike).performClick();
        // One tap changes collectCount by exactly one: up when the song became liked, down when it
        // was unliked.
        assertEquals(count + (song.isLike() == 1 ? 1 : -1), song.getCollectCount());
        player.pause().stop().destroy();
    }
}

/*
 * Tests the discover tab of MainActivity against the Backend's seed: the module list, a song tile
 * that opens PlayerActivity, a tile of the song already playing, and the modules when the
 * recommend list is shorter. Each test hosts PlaybackService and sets media lengths first.
 * Teardown takes every MainFragment off EventBus before it destroys the screens. module() waits in
 * three steps because the outer list, the row's holder and the row's inner tile list each fill in
 * later.
 */
package com.tornenor.main.main;

import static com.tornenor.main.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tornenor.main.R;
import com.tornenor.main.TestSupport;
import com.tornenor.main.main.activities.MainActivity;
import com.tornenor.main.main.fragment.DiscoverFragment;
import com.tornenor.main.player.PlaybackService;
import com.tornenor.main.player.PlayerActivity;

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

@RunWith(RobolectricTestRunner.class)
public class DiscoverFragmentTest {

    private Backend backend;
    private ServiceController<PlaybackService> host;
    private ActivityController<MainActivity> screen;
    private ActivityController<PlayerActivity> player;

    @Before
    public void start() throws Exception {
        backend = TestSupport.startBackend();
        TestSupport.decodeSongs();
        host = TestSupport.hostPlaybackService();
    }

    @After
    public void stop() {
        // The default EventBus is a singleton that outlives the test, so a fragment left on it
        // would receive later tests' events.
        screen.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MainFragment).forEach(EventBus.getDefault()::unregister);
        // Only the tests that open a player set it.
        if (player != null) player.pause().stop().destroy();
        screen.pause().stop().destroy();
        host.destroy();
        backend.stop();
    }

    /** The module row at the position, scrolled into view once the modules have loaded, with its tiles laid out. */
    private static View module(RecyclerView list, int position) {
        // The seed yields four modules, so a count of 4 means the list has loaded.
        await(() -> list.getAdapter().getItemCount() == 4);
        // After the scroll, the row's holder exists only once the next layout has run, hence the
        // wait.
        list.scrollToPosition(position);
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        RecyclerView tiles = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.recycler_view);
        // More than one child means the inner list has laid out past its first tile, so
        // getChildAt(1) is there.
        await(() -> tiles.getChildCount() > 1);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void discoverListsTheModulesAndASongTileOpensThePlayerAtThatSong() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        // The tab is switched by a click, and settle(0) then idles so that the fragment
        // transaction runs.
        screen.get().findViewById(R.id.tab_discover).performClick();
        TestSupport.settle(0);
        DiscoverFragment discover = (DiscoverFragment) screen.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DiscoverFragment).findFirst().get();
        RecyclerView list = discover.getView().findViewById(R.id.recycler_view);
        // Position 2 is the 安静时刻 module, whose four tiles are checked below.
        View module = module(list, 2);
        RecyclerView quiet = module.findViewById(R.id.recycler_view);
        assertEquals("安静时刻", ((TextView) module.findViewById(R.id.name)).getText().toString());
        assertEquals(4, quiet.getAdapter().getItemCount());

        // The second tile's click starts the player for its song, s5: playPageType is DISCOVER and
        // the module's type 2 is stored in AppHelper.
        quiet.getChildAt(1).findViewById(R.id.layout).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("DISCOVER", open.getStringExtra("playPageType"));
        assertEquals("2", AppHelper.get().getDiscoverType());
        // The started intent is built into the player here, and the hosted service must then play
        // s5.
        player = Robolectric.buildActivity(PlayerActivity.class, open).setup();
        await(() -> host.get().isPlaying() && "s5".equals(host.get().getCurrentSong().getUniId()));
    }

    @Test
    public void aTileOfTheSongAlreadyPlayingMakesItsModuleTheQueue() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        // s1 starts playing from the home feed before the discover tab opens.
        await(() -> host.get().isPlaying() && "s1".equals(host.get().getCurrentSong().getUniId()));
        screen.get().findViewById(R.id.tab_discover).performClick();
        TestSupport.settle(0);
        RecyclerView list = screen.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DiscoverFragment).findFirst().get().getView().findViewById(R.id.recycler_view);
        ((RecyclerView) module(list, 1).findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.layout).performClick();
        // The first tile of module 1 is s1, the song already playing, and the player opened for it
        // keeps s1 as the current song.
        player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // A playlist of 3 means the queue now holds that module's songs, while s1 plays on.
        await(() -> host.get().getPlaylist().size() == 3);
        assertEquals("s1", host.get().getCurrentSong().getUniId());
    }

    @Test
    public void fewerThanThreeRecommendCoversStillShowTheModules() {
        // Removing index 2 leaves two recommend covers in the seed before MainActivity loads it.
        backend.seed.getAsJsonArray("recommend").remove(2);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.get().findViewById(R.id.tab_discover).performClick();
        TestSupport.settle(0);
        RecyclerView list = screen.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DiscoverFragment).findFirst().get().getView().findViewById(R.id.recycler_view);
        // The modules still load, and position 2 is still 安静时刻.
        assertEquals("安静时刻", ((TextView) module(list, 2).findViewById(R.id.name)).getText().toString());
    }
}

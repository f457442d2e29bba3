/*
 * Robolectric tests of the player screen opened on one user's uploads, with a hosted
 * PlaybackService and a local backend. Setup logs in as 1002, fetches page 0 of that user's
 * uploads with a blocking call, and hands the list to AppHelper as the play list. It then opens
 * PlayerActivity at position 3 and waits until the service plays the song with id s4.
 */
package com.tornenor.main.player;

import static com.tornenor.main.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.tornenor.main.R;
import com.tornenor.main.TestSupport;
import com.tornenor.main.login.LoginService;

import java.time.Duration;
import java.util.List;
import java.util.TreeMap;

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
import unnamed.MusicItem;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private Backend backend;
    private ServiceController<PlaybackService> host;
    private ActivityController<PlayerActivity> player;
    private RecyclerView pages;

    @Before
    public void openTheUploadsOf1002AtTheirFourthSong() throws Exception {
        backend = TestSupport.startBackend();
        TestSupport.decodeSongs();
        TestSupport.logIn("1002");
        host = TestSupport.hostPlaybackService();
        TreeMap<String, Object> body = new TreeMap<>();
        body.put("token", "token-1002");
        body.put("uid", "1002");
        body.put("page", 0);
        // toBlocking().first() waits for the request, so the play list is filled before the screen
        // opens.
        List<MusicItem> firstPage = ApiClient.INSTANCE.createRetrofit().create(LoginService.class)
                .getOnesUploadSongs(body).toBlocking().first().getData().getItems();
        AppHelper.get().setPlayList(firstPage);
        // Position 3 is the fourth song, which is why setup waits for s4. The type, page and user
        // id name the source that the paging test later reads more songs from.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("musicClickPosition", 3).putExtra("playPageType", "UPLOAD")
                .putExtra("page", 1).putExtra("user_id", "1002");
        player = Robolectric.buildActivity(PlayerActivity.class, open).setup();
        pages = player.get().findViewById(R.id.player_list);
        await(() -> host.get().isPlaying() && "s4".equals(host.get().getCurrentSong().getUniId()));
    }

    @After
    public void stop() {
        // The activity goes through pause and stop before destroy, the order a screen follows when
        // it closes.
        player.pause().stop().destroy();
        host.destroy();
        backend.stop();
    }

    @Test
    public void reachingTheLastPageLoadsTheSourcesNextPage() {
        // Page 0 holds five songs.
        assertEquals(5, pages.getAdapter().getItemCount());
        // Advancing 16 s passes the end of the 15 s song s4, so playback moves to s5, the last of
        // the five.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        // Reaching the last item makes the screen fetch the source's next page, which adds one
        // song.
        await(() -> pages.getAdapter().getItemCount() == 6);
        assertEquals("s5", host.get().getCurrentSong().getUniId());
    }

    @Test
    public void theSleepTimerChosenInTheMorePopupPausesPlayback() {
        player.get().findViewById(R.id.more).performClick();
        // The more button opens a popup, and its tvTimer10 entry sets the ten-minute sleep timer.
        // The 9 and 11 minute checks below follow from that.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tvTimer10).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertTrue(host.get().isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        await(() -> !host.get().isPlaying());
    }
}

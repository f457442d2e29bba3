/*
 * Tests the push path from a JPush broadcast to playback. Before each test the Backend, the media
 * length and a hosted PlaybackService are set up, and they are torn down after it. push plays
 * JPush by broadcasting to the app's own receivers and then reports any activity they started. The
 * tests check the notification that a message builds, the PushSongActivity transition screen, and
 * the song the service ends up playing.
 */
package com.tornenor.main.jpush;

import static com.tornenor.main.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.tornenor.main.TestSupport;
import com.tornenor.main.player.PlaybackService;
import com.tornenor.main.player.PlayerActivity;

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
public class PushSongActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private ServiceController<PlaybackService> host;
    private ActivityController<PlayerActivity> player;

    @Before
    public void start() throws Exception {
        backend = TestSupport.startBackend();
        TestSupport.decodeSongs();
        host = TestSupport.hostPlaybackService();
    }

    @After
    public void stop() {
        // Only the first test sets player. Its pause, stop and destroy run in lifecycle order
        // before the service is destroyed.
        if (player != null) player.pause().stop().destroy();
        host.destroy();
        backend.stop();
    }

    /** Sends the receiver the broadcast JPush would, and returns the activity it started. */
    private Intent push(String action, String extra) {
        // setPackage limits delivery to this app. The package name is added as a category, which
        // the receiver's filter must list for the intent to match.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).addCategory(app.getPackageName())
                .putExtra("cn.jpush.android.MESSAGE", "新歌").putExtra("cn.jpush.android.EXTRA", extra));
        // sendBroadcast only queues the broadcast; idling delivers it.
        shadowOf(Looper.getMainLooper()).idle();
        // This removes the started intent from the queue, so a second call returns null.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aPushWithUniIdOpensTheSongInThePlayer() {
        // A MESSAGE_RECEIVED broadcast starts nothing and shows a notification instead.
        assertNull(push("cn.jpush.android.intent.MESSAGE_RECEIVED", "{\"uni_id\":\"s6\"}"));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        // Masking both flags and comparing with AUTO_CANCEL alone requires auto-cancel to be set
        // and ongoing to be clear.
        assertEquals(Notification.FLAG_AUTO_CANCEL, shown.flags & (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT));
        // The saved intent is what the PendingIntent would launch: the transition screen, with the
        // song's uni_id under push_music.
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(PushSongActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals("s6", tapped.getStringExtra("push_music"));

        Intent opened = push("cn.jpush.android.intent.NOTIFICATION_OPENED", "{\"uni_id\":\"s6\"}");
        // Robolectric only records started activities, so the opened intent is built into a screen
        // here.
        Robolectric.buildActivity(PushSongActivity.class, opened).setup();
        // The transition screen looks up the song before it starts the player, so the test waits
        // on the looper for that start.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals("PLAYER", play.getStringExtra("playPageType"));
        // The fetched song must be first in the shared play list before the player opens.
        assertEquals("s6", AppHelper.get().getPlayList().get(0).getUniId());
        player = Robolectric.buildActivity(PlayerActivity.class, play).setup();
        // Playback is judged from the hosted service: it must be playing, and on s6.
        await(() -> host.get().isPlaying() && "s6".equals(host.get().getCurrentSong().getUniId()));
    }

    @Test
    public void aPushedSongTheServerDoesNotKnowClosesTheTransitionScreen() {
        // The Backend has no song with the id s99.
        PushSongActivity push = Robolectric.buildActivity(PushSongActivity.class,
                new Intent(app, PushSongActivity.class).putExtra("push_music", "s99")).setup().get();
        // The screen must finish by itself after the failed lookup and start nothing.
        await(push::isFinishing);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aPushWithoutUniIdOpensNothing() {
        // A payload without uni_id starts no activity.
        assertNull(push("cn.jpush.android.intent.NOTIFICATION_OPENED", "{\"title\":\"活动\"}"));
    }
}

/*
 * Robolectric tests of the playback service and of the MusicPlayer behind it, run against a local
 * test backend. Setup binds through PlaybackServiceBinder, waits for the service, attaches a no-op
 * listener and plays the first page of songs from index 0. Every test therefore begins with song 0
 * playing. The service is driven directly and from outside, through notification actions,
 * audio-focus callbacks, system broadcasts and lock-screen buttons. Song ends and the sleep timer
 * are reached by advancing the main looper's clock, while await polls for asynchronous state
 * changes.
 */
package com.tornenor.main.player;

import static com.tornenor.main.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornenor.main.R;
import com.tornenor.main.TestSupport;
import com.tornenor.main.lockscreen.LockScreenActivity;
import com.tornenor.main.lockscreen.ShimmerTextView;

import java.time.Duration;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import backend.Backend;
import unnamed.CountDownManager;
import unnamed.ItemEventListener;
import unnamed.MusicItem;
import unnamed.MusicPlayer;
import unnamed.PauseEvent;
import unnamed.PlaySource;
import unnamed.PlaybackServiceBinder;
import unnamed.PrefKeys;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private ServiceController<PlaybackService> host;
    private PlaybackService service;
    private List<MusicItem> songs;
    private PlaybackServiceBinder binder;
    /**
     * The service is handed a listener for its callbacks, but the tests read state from the
     * service itself, so every callback is empty.
     */
    private final ItemEventListener page = new ItemEventListener() {
        public void onPrepared() { }
        public void onResume() { }
        public void onPause() { }
    };

    @Before
    public void playAListFromTheBackend() throws Exception {
        backend = TestSupport.startBackend();
        songs = TestSupport.firstPage();
        TestSupport.decodeSongs();
        host = TestSupport.hostPlaybackService();
        binder = new PlaybackServiceBinder(app, PlaySource.MAIN);
        binder.start();
        // The binder connects asynchronously, so getService stays null until the connection
        // callback has run.
        await(() -> binder.getService() != null);
        service = binder.getService();
        service.setPlayerListener(page);
        service.playList(songs, 0);
        await(service::isPlaying);
    }

    @After
    public void stop() {
        host.destroy();
        backend.stop();
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        assertEquals(songs.get(0), service.getCurrentSong());
        service.playNext();
        await(service::isPlaying);
        assertEquals(songs.get(1), service.getCurrentSong());
        assertEquals(1, service.getPlayIndex());
        assertEquals(songs.size(), service.getQueueSize());
        // 15,000 ms is also the media length that the failing-song test gives its simulated
        // source.
        assertEquals(15_000, service.getDuration());
        service.playPrevious();
        await(service::isPlaying);
        assertEquals(songs.get(0), service.getCurrentSong());
    }

    @Test
    public void theNotificationsPlayPauseButtonPausesAndResumes() throws Exception {
        // While it plays, the service has posted a foreground notification titled with the current
        // song.
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertEquals(songs.get(0).getName(), playing.extras.getString(Notification.EXTRA_TITLE));
        // actions[1] is the play/pause toggle and reads pause while a song plays. Sending its
        // PendingIntent twice must pause and then resume.
        assertEquals(app.getString(R.string.str_notification_pause), playing.actions[1].title);
        playing.actions[1].actionIntent.send();
        await(() -> !service.isPlaying());
        playing.actions[1].actionIntent.send();
        await(service::isPlaying);
    }

    @Test
    public void afterAnotherAppTookTheAudioFocusResumingAsksForItAgain() {
        ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
        ShadowAudioManager.AudioFocusRequest granted = audio.getLastAudioFocusRequest();
        // Calls the service's own focus listener as if another app had taken focus for good. The
        // pause is checked without await, which relies on the callback acting at once.
        granted.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(service.isPlaying());
        service.togglePlayPause();
        assertTrue(service.isPlaying());
        // Resuming must make a new focus request rather than reuse the lost one, yet with the same
        // listener, so later focus changes still reach the service.
        assertNotSame(granted, audio.getLastAudioFocusRequest());
        assertSame(granted.listener, audio.getLastAudioFocusRequest().listener);
    }

    @Test
    public void headphonesUnpluggedPauses() {
        // Android sends this broadcast when audio is about to move back to the speaker, as when
        // headphones are unplugged.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        await(() -> !service.isPlaying());
    }

    @Test
    public void screenOffWhilePlayingOpensTheLockScreenWhoseButtonsDriveThePlayer() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling delivers the broadcast to the service's receiver, which then starts the lock
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(LockScreenActivity.class.getName(), started.getComponent().getClassName());
        // The lock screen is built from the exact intent the service started.
        LockScreenActivity lockScreen = Robolectric.buildActivity(LockScreenActivity.class, started).setup().get();
        lockScreen.findViewById(R.id.btnNext).performClick();
        await(service::isPlaying);
        assertEquals(songs.get(1), service.getCurrentSong());
        lockScreen.findViewById(R.id.btnPlay).performClick();
        await(() -> !service.isPlaying());
    }

    @Test
    public void theLockScreenFollowsTheSongAndThePlayStateOfTheService() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        LockScreenActivity lockScreen = Robolectric.buildActivity(LockScreenActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Its shimmering text draws before it has a width.
        new ShimmerTextView(lockScreen, null).draw(new Canvas());
        TextView title = lockScreen.findViewById(R.id.tvMusic);
        service.playNext();
        // The title changes with no call on the lock screen, so the lock screen must be following
        // the service's song.
        await(() -> songs.get(1).getName().equals(title.getText().toString()));
        service.pause();
        // Idling lets the pause reach the lock screen before its play button icon is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.mipmap.lock_screen_btn_play,
                shadowOf(((ImageView) lockScreen.findViewById(R.id.btnPlay)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theSleepTimerPausesWhenItRunsOut() {
        // TEN must mean ten minutes: playback still runs after 9 and has stopped by 11. The looper
        // clock is advanced, so no real time passes.
        CountDownManager.getInstance().setDuration(CountDownManager.Duration.TEN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(service.isPlaying());
    }

    @Test
    public void stoppingTheBinderUnbindsTheService() {
        binder.stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void aSeekWhilePausedPlaysFromThere() {
        service.pause();
        // Seeking a paused song resumes it from the new point, so the position reported afterwards
        // is at least 5,000 ms.
        service.setProgress(5_000);
        await(service::isPlaying);
        assertTrue(service.getPosition() >= 5_000);
    }

    @Test
    public void aSongThatFailsIsReportedAsStopped() {
        // Sources set from here on report 15 s of media and raise MEDIA_ERROR_UNKNOWN 1 s in. The
        // 2 s idle below passes that offset.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(15_000, 0);
            info.scheduleErrorAtOffset(1_000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        service.playNext();
        await(service::isPlaying);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The failure is reported as a sticky PauseEvent, which a subscriber that registers later
        // can still read.
        assertTrue(EventBus.getDefault().getStickyEvent(PauseEvent.class).isPause());
    }

    /** The player as a fresh process has it, with no list yet; a call in a wrong state fails as on a device. */
    private MusicPlayer freshPlayer() {
        // EMULATE makes each MediaPlayer created from now on fail on calls made in the wrong
        // state, instead of ignoring them.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        MusicPlayer.getInstance().release();
        MusicPlayer player = MusicPlayer.getInstance();
        player.setPlaybackCallback(page);
        return player;
    }

    @Test
    public void aSongPausedAndResumedOncePlaysAgainWhenResumedAfterAStop() {
        MusicPlayer player = freshPlayer();
        try {
            player.playSong(songs.get(0));
            await(player::isPlaying);
            player.pause();
            player.resume();
            // Start on a stopped MediaPlayer is a wrong-state call, so the last resume passes only
            // if it first brings the stopped player back to a playable state.
            player.stop();
            player.resume();
            await(player::isPlaying);
        } finally {
            player.release();
        }
    }

    @Test
    public void repeatReplaysASongPlayedWithoutAListAndPreviousLeavesIt() {
        MusicPlayer player = freshPlayer();
        // The repeat preference outlives the test, which is why finally switches it off again.
        PrefKeys.INSTANCE.setRepeatCurrentSong(true);
        try {
            player.playSong(songs.get(1));
            // Idling 16 s passes the end of the 15 s song. With repeat on, the same song must
            // start again, even though it was played without a list.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            await(player::isPlaying);
            assertEquals(songs.get(1), player.getCurrentSong());
            // playPrevious with no list to step back through must not throw; nothing is asserted
            // after it.
            player.playPrevious();
        } finally {
            PrefKeys.INSTANCE.setRepeatCurrentSong(false);
            player.release();
        }
    }
}

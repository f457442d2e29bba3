/*
 * Runs audio playback around the shared MusicPlayer instance and keeps audio focus, media-button
 * registration, the notification, the media controls and EventBus subscribers in step with it.
 * onCreate takes the player, adds itself as listener, requests focus, registers the lock-screen
 * receiver, builds the notification and MediaControlHelper, and finally publishes itself through
 * AppHelper for receivers to reach. Player events return through the PlayerListener callbacks,
 * which post EventBus events and refresh the notification. Bound clients get the instance through
 * LocalBinder and call the playlist and song commands directly. onDestroy releases the player and
 * unregisters what onCreate registered.
 */
package com.tornenor.main.player;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.tornenor.main.lockscreen.LockScreenActivity;
import com.tornenor.main.lockscreen.LockScreenReceiver;
import com.tornenor.main.receivers.RemoteControlReceiver;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.AppHelper;
import unnamed.LockScreenSetting;
import unnamed.FileDownloadManager;
import org.greenrobot.eventbus.EventBus;
import unnamed.ItemEventListener;
import unnamed.MediaCache;
import unnamed.MediaControlHelper;
import unnamed.MusicItem;
import unnamed.MusicPlayer;
import unnamed.PauseEvent;
import unnamed.PlayPageTypeCarrier;
import unnamed.PlayPageTypeHolder;
import unnamed.PlayPageTypeWrapper;
import unnamed.PlaySource;
import unnamed.PlayStartEvent;
import unnamed.PlayStateChangedEvent;
import unnamed.PlaybackNotification;
import unnamed.PlayerController;

/**
 * 音频播放服务
 */

public class PlaybackService extends Service implements PlayerController, PlayerController.PlayerListener {

    private MusicPlayer player;

    private AudioManager audioManager;

    private ComponentName mediaButtonReceiver;

    private PlaybackNotification notification;

    /**
     * Holds the result of the last focus request; it is overwritten by each one.
     */
    private int focusResult;

    private ItemEventListener callback;

    private MediaControlHelper mediaControls;

    private List<MusicItem> playlist;

    /**
     * Created on the first playList call and keyed by the player's play source at that moment.
     */
    private ConcurrentHashMap<PlaySource, List<MusicItem>> playlistCache;

    /**
     * Set only when a transient loss pauses active playback, so regaining focus resumes what focus
     * took away, not a pause the user made.
     */
    private boolean resumeOnFocus = false;

    private final LockScreenReceiver lockScreenReceiver;

    /**
     * Stays false until updateScreenLocked copies the lock-screen setting into it.
     */
    private boolean screenLocked;

    private final Binder binder;

    /**
     * A permanent loss pauses without setting resumeOnFocus, so a later gain does not restart
     * playback. Other focus changes, such as ducking, are ignored.
     */
    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (isPlaying()) {
                    resumeOnFocus = true;
                    pause();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (resumeOnFocus) {
                    resumeOnFocus = false;
                    // play() requests focus again before resuming.
                    play();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
                audioManager.abandonAudioFocus(focusListener);
                if (isPlaying())
                    pause();
            }
        }
    };

    public PlaybackService() {
        this.lockScreenReceiver = new LockScreenReceiver();
        this.screenLocked = false;
        this.binder = new LocalBinder();
        // mediaControls stays null until onCreate builds it.
        this.mediaControls = null;
    }

    public void setCallback(ItemEventListener callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = MusicPlayer.getInstance();
        player.addListener(this);
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        String pkName = this.getPackageName();

        mediaButtonReceiver = new ComponentName(pkName, RemoteControlReceiver.class.getName());

        // The media-button receiver is registered only through requestFocus, not by this first
        // request.
        focusResult = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        registerLockScreenReceiver();
        initNotification();

        mediaControls = new MediaControlHelper(getBaseContext(), this);
        // Published last, so receivers that reach the service through AppHelper find it fully
        // initialised.
        AppHelper.get().setPlayService(this);
    }

    /**
     * Hands the listener straight to the player as its playback callback; it is not stored here.
     */
    public void setPlayerListener(ItemEventListener listener) {
        this.player.setPlaybackCallback(listener);
    }

    private void registerLockScreenReceiver() {
        IntentFilter intentFilter = new IntentFilter();

        // Screen on and off broadcasts reach only receivers registered at runtime, as this one is.
        // onDestroy unregisters it.
        intentFilter.addAction("LOCK_SCREEN");
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(lockScreenReceiver, intentFilter);
    }

    private void initNotification() {
        notification = new PlaybackNotification(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();

            switch (action) {
                default:
                    break;
            }

            Log.d("PlaybackService", "onStartCommand(未知 Action): " + action);
        }

        // START_STICKY lets the system recreate the service with a null intent, which the check
        // above handles.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent ignore) {
        return binder;
    }

    @Override
    public boolean stopService(Intent name) {
        stopForeground(true);
        // removeStateListener removes the given listener from the player, so this detaches the
        // service's own callbacks.
        this.removeStateListener(this);

        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        this.releasePlayer();
        this.mediaControls.release();

        // From here on, notification button taps find no service and do nothing.
        AppHelper.get().setPlayService(null);
        unregisterReceiver(lockScreenReceiver);
        notification.cancel();
        this.stopSelf();
        super.onDestroy();
    }

    /**
     * Next, previous and completion are each posted as their own event type, so subscribers can
     * tell them apart.
     */
    @Override
    public void onSkippedToNext(PlaySource source) {
        EventBus.getDefault().post(new PlayPageTypeCarrier(source));
    }

    @Override
    public void onSkippedToPrevious(PlaySource source) {
        EventBus.getDefault().post(new PlayPageTypeWrapper(source));
    }

    @Override
    public void onSongCompleted(MusicItem song, PlaySource type) {
        EventBus.getDefault().post(new PlayPageTypeHolder(type));
    }

    /**
     * The PauseEvent is posted sticky and carries the inverse of start, so a subscriber
     * registering later still gets the last pause state.
     */
    @Override
    public void onPlayStateChanged(boolean start) {
        if (start)
            this.mediaControls.onPlay(this.player.getCurrentSong());
        else
            this.mediaControls.onPause(this.player.getCurrentSong());

        EventBus.getDefault().post(new PlayStateChangedEvent());

        EventBus.getDefault().postSticky(new PauseEvent(!start));
        notification.setSong(player.getCurrentSong());
        notification.update();
    }

    public boolean play() {
        requestFocus();
        boolean state = this.player.resume();
        this.notification.update();
        return state;
    }

    /**
     * Downloads are paused while the playlist switches and resumed afterwards. The cache key is
     * read before playPlaylist, so it is the source set earlier through setCurrentKey.
     */
    public boolean playList(List<MusicItem> sourceList, int start) {
        FileDownloadManager.getInstance().pause(MediaCache.noOpListener);

        if (isPlaying())
            this.stopPlayback();
        this.playlist = sourceList;

        if (playlistCache == null)
            playlistCache = new ConcurrentHashMap<>();

        playlistCache.put(getCurrentKey(), sourceList);

        requestFocus();
        boolean state = this.player.playPlaylist(sourceList, start);

        // start must be a valid index into sourceList; an empty list throws here.
        this.notification.setSong(sourceList.get(start));
        this.notification.update();

        FileDownloadManager.getInstance().resume(MediaCache.noOpListener, true);
        return state;
    }

    public boolean isPlaying() {
        return this.player.isPlaying();
    }

    public boolean pause() {
        boolean state = this.player.pause();

        this.notification.update();

        return state;
    }

    public int getPosition() {
        return this.player.getCurrentPosition();
    }

    public void stopPlayback() {
        this.player.stop();
    }

    /**
     * Releases the player and gives up audio focus; onDestroy calls this first.
     */
    public void releasePlayer() {
        this.player.release();

        audioManager.abandonAudioFocus(focusListener);
        super.onDestroy();
    }

    public void removeStateListener(PlayerController.PlayerListener listener) {
        this.player.removeListener(listener);
    }

    public void setVolume(float left, float right) {
        this.player.setVolume(left, right);
    }

    /**
     * The media-button receiver is registered only when focus is granted. Registration errors are
     * printed and swallowed, so playback still goes ahead.
     */
    private void requestFocus() {
        focusResult = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            try {
                audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /*-- 面向播放列表命令 --*/
    public void stopPlaybackService() {
        if (isPlaying())
            pause();

        stopForeground(true);
        this.removeStateListener(this);
    }

    public void togglePlayPause() {
        // This goes straight to the player, skipping notification.update; resuming asks for audio
        // focus first. PlayStartEvent carries true when pausing and false when resuming.
        if (isPlaying()) {
            this.player.pause();
            EventBus.getDefault().post(new PlayStartEvent(true));
        } else {
            requestFocus();
            this.player.resume();
            EventBus.getDefault().post(new PlayStartEvent(false));
        }
    }

    public void playPrevious() {
        this.player.playPrevious();
    }

    public void playNext() {
        this.player.playNext();
    }
    /*-- 面向播放列表命令 --*/

    /*-- 面向当前播放的歌曲命令 --*/
    public int getDuration() {
        return this.player.getDuration();
    }

    /**
     * getProgress gives seconds and getCurrentPositionMs gives milliseconds, both as the player
     * reports them.
     */
    public int getProgress() {
        return this.player.getProgressSeconds();
    }

    public int getCurrentPositionMs() {
        return this.player.getCurrentPositionMs();
    }

    public int getPlayIndex() {
        return this.player.getPlayIndex();
    }

    public MusicItem getCurrentSong() {
        return this.player.getCurrentSong();
    }

    public PlaySource getCurrentKey() {
        return this.player.getPlaySource();
    }

    public List<MusicItem> getPlaylist() {
        return this.player.getPlaylist();
    }

    public int getQueueSize() {
        return this.player.getPlaylist().size();
    }

    public void showLockScreen() {
        // Opens the lock screen only while playing and while screenLocked, which mirrors
        // LockScreenSetting through updateScreenLocked, is false.
        if (!screenLocked && this.isPlaying())
            LockScreenActivity.Launcher.start(this);
    }

    /**
     * Must be called to refresh the cached flag, because showLockScreen reads only that flag.
     */
    public void updateScreenLocked() {
        this.screenLocked = LockScreenSetting.INSTANCE.isEnabled();
    }
    /*-- 面向当前播放的歌曲命令 --*/

    /*-- Setters --*/
    public void setProgress(int progress) {
        this.player.seekTo(progress);
    }

    /**
     * Also refreshes the notification after the index changes.
     */
    public void setPlayIndex(int index) {
        this.player.setPlayIndex(index);
        this.notification.update();
    }

    /**
     * Changes the key that the next playList call caches its list under.
     */
    public void setCurrentKey(PlaySource key) {
        this.player.setPlaySource(key);
    }
    /*-- Setters --*/

    public class LocalBinder extends Binder {
        /**
         * Returns the service object itself, so only clients in the same process can use it.
         */
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }
}

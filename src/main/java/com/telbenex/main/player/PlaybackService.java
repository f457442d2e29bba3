/*
 * Runs playback as a started and bindable service in front of the PlayerController singleton.
 * onCreate registers the service as the controller's callback, requests audio focus, registers a
 * screen-event receiver and attaches the notification, and onDestroy undoes these. Commands arrive
 * as intent actions through startWithAction and are dispatched in onStartCommand, while bound
 * clients reach the public methods through LocalBinder. Controller callbacks and focus changes are
 * passed on as EventBus events and notification updates, and a screen-off while playing and not
 * locked opens the lock-screen activity.
 */
package com.telbenex.main.player;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.telbenex.main.lockscreen.LockScreenActivity;
import com.telbenex.main.lockscreen.LockScreenReceiver;
import com.telbenex.main.receivers.RemoteControlReceiver;

import org.greenrobot.eventbus.EventBus;
import unnamed.LockScreenManager;
import unnamed.Music;
import unnamed.NextSongEvent;
import unnamed.NotificationHelper;
import unnamed.PlayStateEvent;
import unnamed.PlayerController;
import unnamed.PlayerManager;
import unnamed.PlaybackCallback;
import unnamed.PlaySource;
import unnamed.SkipNextEvent;
import unnamed.SkipPrevEvent;
import unnamed.SongPlayEvent;

public class PlaybackService extends Service implements PlaybackCallback,
        PlaybackCallback.PlayerListener {

    private PlayerController playerController;
    private final LockScreenReceiver lockScreenReceiver = new LockScreenReceiver();

    /**
     * Refreshed from LockScreenManager only on a LOCK_SCREEN action; onScreenOff opens the lock
     * screen only while this is false.
     */
    private boolean screenLocked = false;

    private final Binder binder = new LocalBinder();
    private AudioManager audioManager;
    private ComponentName mediaButtonReceiver;
    /**
     * Result of the latest focus request; requestFocus checks it before registering the
     * media-button receiver.
     */
    private int audioFocusState;

    /**
     * 启动Service的Action方法
     */
    public static void startWithAction(Context context, final String action) {
        // onStartCommand switches on this action; starting a running service only delivers the
        // intent, while the first start also runs onCreate.
        final Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        playerController = PlayerController.getInstance();
        // 注意设置回调
        playerController.setCallback(this);
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        mediaButtonReceiver = new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());
        // Focus is requested once at creation and again before each play through requestFocus.
        audioFocusState = audioManager.requestAudioFocus(focusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        registerScreenReceiver();
        // 打开状态栏
        NotificationHelper.attach(this);
    }

    private void registerScreenReceiver() {
        IntentFilter screenFilter = new IntentFilter();
        // 锁屏
        screenFilter.addAction("LOCK_SCREEN");
        // 熄屏
        screenFilter.addAction("android.intent.action.SCREEN_OFF");
        screenFilter.addAction("android.intent.action.SCREEN_ON");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(lockScreenReceiver, screenFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent, which is ignored here.
        if (intent != null && intent.getAction() != null) {
            final String action = intent.getAction();
            switch (action) {
                case "TYPE_PLAY_PAUSE":
                    togglePlayPause();
                    break;
                case "TYPE_NEXT":
                    playNext();
                    break;
                case "TYPE_PREV":
                    playPrevious();
                    break;
                case "TYPE_CLOSE":
                    closePlayer();
                    break;
                // Screen cases only refresh the lock flag or react to screen off; SCREEN_ON is
                // accepted and does nothing.
                case "LOCK_SCREEN":
                    screenLocked = LockScreenManager.instance.isLocked();
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    onScreenOff();
                    break;
                case Intent.ACTION_SCREEN_ON:
                    break;
                default:
                    Log.d("PlaybackService", "onStartCommand(未知 Action): " + action);
                    break;
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is when
        // the null intent above can appear.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    @Override
    public boolean stopService(final Intent name) {
        // stopForeground(true) also removes the notification before the normal stop.
        stopForeground(true);
        addPlayerListener(this);
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        // Teardown order: player and audio focus first, then the notification, then the
        // PlayerManager reference to this service, then the receiver registered in onCreate.
        release();
        NotificationHelper.detach();
        PlayerManager.getInstance().setService(null);
        unregisterReceiver(lockScreenReceiver);
        super.onDestroy();
    }

    /**
     * Callback接口
     */
    @Override
    public void onSkipNext(final PlaySource source) {
        // Controller callbacks are rebroadcast as EventBus events, so subscribers need no
        // reference to this service.
        EventBus.getDefault().post(new SkipNextEvent(source));
    }

    @Override
    public void onSkipPrev(final PlaySource source) {
        EventBus.getDefault().post(new SkipPrevEvent(source));
    }

    @Override
    public void onSongChanged(final Music music, final PlaySource source) {
        EventBus.getDefault().post(new NextSongEvent(source));
    }

    @Override
    public void onPlayStateChanged(boolean playing) {
        if (playing) {
            // The notification is redrawn with the current track in its new state before the event
            // goes out.
            NotificationHelper.showPlaying(playerController.getCurrentMusic());
        } else {
            NotificationHelper.showPaused(playerController.getCurrentMusic());
        }

        EventBus.getDefault().post(new PlayStateEvent());
    }

    /**
     * 根据需求封装PlayerController接口
     */

    public boolean play() {
        // Requesting focus before each play gets it back after a permanent loss, where the focus
        // listener gives it up.
        requestFocus();
        return playerController.play();
    }

    public boolean playItem(final Music item) {
        requestFocus();
        return playerController.playItem(item);
    }

    public boolean isPlaying() {
        return playerController.isPlaying();
    }

    public boolean isPrepared() {
        return playerController.isPrepared();
    }

    public boolean pause() {
        return playerController.pause();
    }

    public int getState() {
        return playerController.getState();
    }

    public void release() {
        playerController.release();
        audioManager.abandonAudioFocus(focusListener);
        super.onDestroy();
    }

    public void addPlayerListener(PlayerListener listener) {
        playerController.addListener(listener);
    }

    public void setVolume(float left, float right) {
        playerController.setVolume(left, right);
    }

    private void requestFocus() {
        audioFocusState = audioManager.requestAudioFocus(
                focusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        // The media-button receiver is registered only when focus is granted; unregistering first
        // makes each repeated registration start from a clean state.
        if (audioFocusState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // 注册音频广播接收者
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
            audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
        }
    }

    /**
     * Pauses on permanent or transient focus loss and posts SongPlayEvent(true), the same value
     * togglePlayPause posts on pause; ducking and regained focus change nothing, so playback does
     * not resume on its own.
     */
    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                // 失去焦点屏蔽的比较久，直接释放它
                case AudioManager.AUDIOFOCUS_LOSS:
                    // A permanent loss also gives up the media-button receiver and focus, which
                    // the next play() requests again.
                    audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
                    audioManager.abandonAudioFocus(focusListener);
                    if (isPlaying()) {
                        pause();
                        // 发送event
                        EventBus.getDefault().post(new SongPlayEvent(true));
                    }
                    break;
                // 失去焦点暂时屏蔽，暂停它
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (isPlaying()) {
                        pause();
                    // 发送event
                        EventBus.getDefault().post(new SongPlayEvent(true));
                    }
                    break;
                // 失去焦点可以混合播放
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    break;
                // 获取了焦点
                case AudioManager.AUDIOFOCUS_GAIN:
                    break;
            }
        }
    };

    /**
     * 关闭音乐播放，删除通知栏
     */
    public void closePlayer() {
        // Pauses and drops the foreground notification; nothing here stops the service itself, so
        // it keeps running.
        if (isPlaying()) {
            pause();
        }
        stopForeground(true);
        addPlayerListener(this);
    }

    /**
     * 切换播放/暂停
     */
    public void togglePlayPause() {
        // Pausing calls the controller directly with no focus request, while playing goes through
        // play() so focus is requested first; the posted flag is true for pause and false for
        // play.
        if (isPlaying()) {
            playerController.pause();
            // 发送event
            EventBus.getDefault().post(new SongPlayEvent(true));
        } else {
            play();
            // 发送event
            EventBus.getDefault().post(new SongPlayEvent(false));
        }
    }

    /**
     * 播放上一首
     */
    public void playPrevious() {
        playerController.playPrevious();
    }

    /**
     * 播放下一首
     */
    public void playNext() {
        playerController.playNext();
    }

    /**
     * 进度
     */

    public int getProgress() {
        return playerController.getProgress();
    }

    /**
     * 时长
     */
    public int getDuration() {
        return playerController.getDuration();
    }

    /**
     * 列表索引
     */
    public int getPlaylistIndex() {
        return playerController.getPlaylistIndex();
    }

    public Music getCurrentItem() {
        return playerController.getCurrentMusic();
    }

    /**
     * 设置进度
     */
    public void seekTo(int position) {
        playerController.seekTo(position);
    }

    public void setPlaylist(PlaySource playlist) {
        playerController.setPlaySource(playlist);
    }


    public void setPlayMode(int mode) {
        playerController.setPlayMode(mode);
    }

    /**
     * 客户端绑定使用的Binder
     */
    public class LocalBinder extends Binder {
        /**
         * Gives a bound client this running instance so it can call the playback methods directly.
         */
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    private void onScreenOff() {
        // 在放音乐的过程中屏幕关闭，启动锁屏
        if (!screenLocked && isPlaying()) {
            LockScreenActivity.starter.start(this);
        }
    }
}

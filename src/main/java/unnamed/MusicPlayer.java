/*
 * Process-wide music player that wraps one Android MediaPlayer and keeps the playlist, the current
 * song, a pause flag and the play source. playSong and playPlaylist reset the player, take a
 * cached file from MediaCache or fall back to the song URL, and prepare asynchronously. The
 * prepared callback starts playback, applies any pending seek, starts the share timer for SHARE,
 * and notifies PlayerListeners, the ItemEventListener and EventBus. On completion the player
 * either repeats the song or moves on through the playlist. playSong and playPlaylist return false
 * and do nothing until a playbackCallback is set.
 */
package unnamed;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

/**
 * 音乐播放器，一个单例
 */
public class MusicPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, PlayerController {
    private static final String TAG = MusicPlayer.class.getSimpleName();

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built player;
     * release sets it back to null.
     */
    private static volatile MusicPlayer instance;         //单例对象
    /**
     * Position in ms to seek to once the next song is prepared, or -1 for none; pendingShareSeek
     * plays the same role for SHARE playback. A value that is not below the song's duration is not
     * applied.
     */
    private int pendingSeek = -1; // 等待seek
    private int pendingShareSeek = -1; //分享场景中等待seek

    /**
     * Set from MediaPlayer in the prepared callback and used for permille progress.
     */
    private int duration = 0; //当前歌曲总时长
    private MediaPlayer mediaPlayer;                      //系统的播放器
    private PlaySource playSource = PlaySource.MAIN;      //当前播放来源
    /**
     * Called in order of registration for play state, skip and completion events.
     */
    private List<PlayerController.PlayerListener> listeners = new ArrayList<>(2);

    private List<MusicItem> playlist = new ArrayList<>();
    /**
     * Index into playlist that playNext, playPrevious and onCompletion step from.
     */
    private int playIndex = 0;
    private MusicItem currentSong;
    private ItemEventListener playbackCallback;
    /**
     * True only between pause() and the next resume, reset or stop; it lets resume restart without
     * reloading and lets the getters report a position while paused.
     */
    private boolean paused;
    /**
     * Share timer subscription, cancelled by seekTo and by setPlaySource.
     */
    private Subscription timerSubscription;

    private MusicPlayer() {
        // The player reports errors and completions to this object.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
    }

    public static MusicPlayer getInstance() {
        if (instance == null) {
            synchronized (MusicPlayer.class) {
                if (instance == null) {
                    instance = new MusicPlayer();
                }
            }
        }
        return instance;
    }

    public void setPlaybackCallback(ItemEventListener playbackCallback) {
        this.playbackCallback = playbackCallback;
    }

    public void addListener(PlayerListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(PlayerListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * 重新播放
     */
    public synchronized boolean resume() {
        // When paused, restarts the same MediaPlayer and returns true; otherwise it reloads
        // currentSong through playSong and returns false, even when loading starts.
        boolean result = false;
        if (paused) {
            if (null != mediaPlayer) {
                mediaPlayer.start();
                paused = false;
                notifyPlayStateChanged(true);
                playbackCallback.onResume();
                EventBus.getDefault().post(new PauseEvent(false));
                result = true;
            }
        } else {
            playSong(currentSong);
        }

        return result;
    }

    /**
     * 播放一个播放列表
     *
     * @param playList 一个播放列表
     * @param index    列表索引
     */
    public synchronized boolean playPlaylist(List<MusicItem> playList, int index) {
        boolean result;
        // The list is kept by reference, and index must be valid for it or get throws.
        this.playlist = playList;
        this.playIndex = index;
        this.currentSong = playList.get(index);

        if (playbackCallback != null && this.currentSong != null) {
            try {
                // Resetting first puts the player back in the idle state that setDataSource
                // requires.
                resetPlayer();
                notifyPlayStateChanged(true);
                String path;
                // Liked songs download to the permanent folder and are added to DownloadManager
                // when done; other songs go to the music cache. Both calls return null on a miss
                // and start a download.
                if (currentSong.getLiked()) {
                    //下载到固定的目录里
                    path = MediaCache.downloadMusic(currentSong.getMusicUrl(), DownloadManager.addWhenDone(currentSong));
                } else {
                    path = MediaCache.fetchMusic(currentSong.getMusicUrl());
                }

                // A null path means the file is not on disk yet, so the player streams from the
                // URL; with neither, prepareAsync throws IllegalStateException, and the catch
                // reports that nothing is playing.
                if (path != null) {
                    mediaPlayer.setDataSource(path);
                } else if (currentSong.getMusicUrl() != null) {
                    mediaPlayer.setDataSource(currentSong.getMusicUrl());
                }
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        //更新大小
                        if (mediaPlayer != null) {
                            duration = mediaPlayer.getDuration();
                        }

                        // The share timer runs only for SHARE playback, and each source has its
                        // own pending seek value.
                        if (playSource == PlaySource.SHARE) {
                            // 启动分享计时器
                            startShareTimer();
                            //可能是分享音乐，恢复到请求音乐的位置
                            if (pendingShareSeek >= 0 && pendingShareSeek < duration) {
                                seekTo(pendingShareSeek);
                                pendingShareSeek = -1;
                            }
                        } else {
                            //准备播放
                            if (pendingSeek >= 0 && pendingSeek < duration) {
                                seekTo(pendingSeek);
                                pendingSeek = -1;
                            }
                        }

                        // 设置音量两边都是最大
                        setVolume(1, 1);

                        //通知监听器正在播放音乐
                        notifyPlayStateChanged(true);
                        //更新当前播放的来源
                        EventBus.getDefault().post(new PlaySourceEvent(playSource));
                        //歌曲已经准备好了
                        playbackCallback.onPrepared();
                        //标志暂停状态已取消
                        EventBus.getDefault().post(new PauseEvent(false));
                    }
                });
                // true means preparation has started, not that the song is playing; later failures
                // arrive through onError.
                result = true;
            } catch (IOException|IllegalStateException e) {
                notifyPlayStateChanged(false);
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * 重置播放器
     */
    private void resetPlayer() {
        // Clears the pause flag because a reset player has nothing to resume.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            paused = false;
            // On this brand the player is released and rebuilt, so the error and completion
            // listeners are attached again.
            if ("SMARTISAN".equals(Build.BRAND)) {
                // 锤子手机上重新创建播放器
                mediaPlayer.release();
                mediaPlayer = null;
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnCompletionListener(this);
            }
        }
    }

    /**
     * 在线获取的播放歌曲
     *
     * @param song 一首歌曲
     */
    public synchronized boolean playSong(MusicItem song) {
        boolean result;

        // currentSong is replaced even when the call goes on to return false.
        this.currentSong = song;
        if (playbackCallback != null && currentSong != null) {
            try {
                resetPlayer();
                // 播放器准备开始播放了，通知结果
                notifyPlayStateChanged(true);
                String path;
                if (song.getLiked()) {
                    //下载到固定的目录里
                    path =  MediaCache.downloadMusic(currentSong.getMusicUrl(), DownloadManager.addWhenDone(currentSong));
                } else {
                    path =  MediaCache.fetchMusic(currentSong.getMusicUrl());
                }

                // With no cached path, the song URL is streamed.
                if (path != null) {
                    mediaPlayer.setDataSource(path);
                } else {
                    mediaPlayer.setDataSource(currentSong.getMusicUrl());
                }

                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        //更新大小
                        if (mediaPlayer != null) {
                            duration = mediaPlayer.getDuration();
                        }

                        if (playSource == PlaySource.SHARE) {
                            // 启动分享计时器
                            startShareTimer();
                            //可能是分享音乐，恢复到请求音乐的位置
                            if (pendingShareSeek >= 0 && pendingShareSeek < duration) {
                                seekTo(pendingShareSeek);
                                pendingShareSeek = -1;
                            }
                        } else {
                            //准备播放
                            if (pendingSeek >= 0 && pendingSeek < duration) {
                                seekTo(pendingSeek);
                                pendingSeek = -1;
                            }
                        }

                        // 设置音量两边都是最大
                        setVolume(1, 1);

                        //通知监听器正在播放音乐
                        notifyPlayStateChanged(true);
                        //更新当前播放的来源
                        EventBus.getDefault().post(new PlaySourceEvent(playSource));
                        //歌曲已经准备好了
                        playbackCallback.onPrepared();
                        //标志暂停状态已取消
                        EventBus.getDefault().post(new PauseEvent(false));
                    }
                });

                result = true;
            } catch (IOException|IllegalStateException e) {
                //发生错误
                notifyPlayStateChanged(false);
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * 是否正在播放
     */
    public boolean isPlaying() {
        return mediaPlayer == null ? false : mediaPlayer.isPlaying();
    }

    /**
     * 暂停播放
     */
    public boolean pause() {
        // Returns false and does nothing unless the player is actually playing, so a song that is
        // still preparing cannot be paused.
        boolean result = false;
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            paused = true;
            if (playbackCallback != null) {
                playbackCallback.onPause();
            }

            EventBus.getDefault().post(new PauseEvent(true));
            notifyPlayStateChanged(false);
            result = true;
        }

        return result;
    }

    public int getCurrentPosition() {
        return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
    }

    /**
     * 停止当前背景音乐
     */
    public void stop() {
        // Clears the pause flag, so after stop the progress getters return 0 and resume reloads
        // the song.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            paused = false;
        }
    }

    /**
     * 释放当前mediaplayer资源
     */
    public void release() {
        // Afterwards callers need a fresh instance from getInstance, since this one no longer has
        // a MediaPlayer.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            // 播放器置空，重新new
            MusicPlayer.instance = null;
        }
    }

    /**
     * 通知所有的播放状态监听器
     *
     * @param isPlaying 是否正在播放
     */
    private void notifyPlayStateChanged(boolean isPlaying) {
        for (PlayerListener listener : listeners) {
            listener.onPlayStateChanged(isPlaying);
        }
    }

    /**
     * 播放下一首
     */
    public void playNext() {
        // Listeners hear of the skip before the index moves; with 3 songs at index 2, the next
        // index is (2 + 1) % 3 = 0.
        for (PlayerListener listener : listeners) {
            listener.onSkippedToNext(playSource);
        }

        if (!playlist.isEmpty()) {
            // 下一首，如果是当前列表最后一首，取第一个
            playIndex = (playIndex + 1) % playlist.size();
            playSong(playlist.get(playIndex));
        }
    }

    public void playPrevious() {
        for (PlayerListener listener : listeners) {
            listener.onSkippedToPrevious(playSource);
        }

        // This does not wrap: at index 0 the first song is replayed. An empty list plays nothing.
        playIndex -= 1;
        if (playIndex < 0) {
            playIndex = 0;
        }
        if (!playlist.isEmpty()) {
            playSong(playlist.get(playIndex));
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion; the listeners hear that playback stopped.
        notifyPlayStateChanged(false);
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Listeners get the finished song before the next one is loaded.
        for (PlayerListener listener : listeners) {
            listener.onSongCompleted(currentSong, playSource);
        }

        // 开关打开时重复播放当前歌曲
        if (PrefKeys.INSTANCE.getRepeatCurrentSong()) {
            playSong(currentSong);
        } else {
            if (!playlist.isEmpty()) {
                // 下一首，如果是当前列表最后一首，取第一个
                playIndex = (playIndex + 1) % playlist.size();
                playSong(playlist.get(playIndex));
            }
        }
    }

    // 取得当前播放进度，千分比
    public int getProgressPermille() {
        // Returns 0 unless the player is playing or paused; 30000 ms into a 120000 ms song gives
        // 30000 / 120000 * 1000 = 250.
        if (mediaPlayer == null || (!mediaPlayer.isPlaying() && !paused)) {
            return 0;
        }

        return (int) ((double) mediaPlayer.getCurrentPosition() / duration * 1000);
    }

    /**
     * Whole seconds, truncated: 61500 ms gives 61.
     */
    public int getProgressSeconds() {
        if (mediaPlayer == null || (!mediaPlayer.isPlaying() && !paused)) {
            return 0;
        }

        return mediaPlayer.getCurrentPosition() / 1000;
    }

    // 取得当前播放绝对位置，毫秒
    public int getCurrentPositionMs() {
        if (mediaPlayer == null || (!mediaPlayer.isPlaying() && !paused)) {
            return 0;
        }

        return mediaPlayer.getCurrentPosition();
    }

    /**
     * Reported only while playing or paused, so it is 0 during preparation even though duration
     * still holds the last song's length.
     */
    public int getDuration() {
        if (mediaPlayer == null || (!mediaPlayer.isPlaying() && !paused)) {
            return 0;
        }

        return duration;
    }

    public MusicItem getCurrentSong() {
        return currentSong;
    }

    // 跳转到指定位置，毫秒
    public void seekTo(int millisec) {
        // Any share timer is cancelled first; startShareTimer below starts a new one, but only for
        // SHARE.
        if (timerSubscription != null && !timerSubscription.isUnsubscribed()) {
            timerSubscription.unsubscribe();
        }

        // When the player is not playing, paused included, the position is stored and the song is
        // reloaded, and the prepared callback seeks there.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(millisec);
            startShareTimer();
        } else {
            //播放状态不对，记录下一次播放时seek的值
            if (playSource == PlaySource.SHARE) {
                pendingShareSeek = millisec;
            } else {
                pendingSeek = millisec;
            }
            playSong(currentSong);
        }
    }

    // 启动分享计时器，到时暂停播放
    private void startShareTimer() {
        if (playSource == PlaySource.SHARE) {
            // Ten seconds after it starts, the timer pauses playback, and each seek starts a fresh
            // ten-second window.
            int shareInterval = 1000 * 10;
            timerSubscription = Observable.timer(shareInterval, TimeUnit.MILLISECONDS)
                    .subscribe(new Subscriber<Long>() {
                        @Override
                        public void onNext(Long aLong) {
                            onTick(aLong);
                        }

                        @Override
                        public void onError(Throwable throwable) {

                        }

                        // The timer completes after its one tick, 10 s on, and playback pauses there.
                        @Override
                        public void onCompleted() {
                            pause();
                        }

                        public void onTick(Long tick) {

                        }
                    });
        }
    }

    public void setPlaySource(PlaySource playSource) {
        this.playSource = playSource;

        // Leaving SHARE cancels the pending pause; switching into SHARE starts no timer until the
        // next prepare or seek.
        if (playSource != PlaySource.SHARE && timerSubscription != null) {
            timerSubscription.unsubscribe();
            timerSubscription = null;
        }
    }

    public PlaySource getPlaySource() {
        return playSource;
    }

    public List<MusicItem> getPlaylist() {
        return playlist;
    }

    public int getPlayIndex() {
        return playIndex;
    }

    /**
     * Only moves the index; nothing plays until the next playNext, playPrevious or completion.
     */
    public void setPlayIndex(int playIndex) {
        this.playIndex = playIndex;
    }

    /**
     * 设置音量
     */
    public void setVolume(float leftVolume, float rightVolume) {
        // Applied only while playing; otherwise the call is ignored.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

}

/*
 * Bridges a MediaSessionCompat and PlaybackService in both directions. The session callback
 * forwards the system's transport buttons to the service's play, pause, next and previous methods.
 * The service calls onPlay or onPause to publish the song and its state. The session is active
 * from construction until release.
 */
package unnamed;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.tornenor.main.player.PlaybackService;

/**
 * The media session: it shows the playing song to the system (lock screen, headsets) and hands
 * their play, pause, next and previous buttons to the service.
 */
public class MediaControlHelper {

    private final MediaSessionCompat session;

    public MediaControlHelper(Context context, final PlaybackService service) {
        session = new MediaSessionCompat(context, "PlaybackService");
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                service.play();
            }

            @Override
            public void onPause() {
                service.pause();
            }

            @Override
            public void onSkipToNext() {
                service.playNext();
            }

            @Override
            public void onSkipToPrevious() {
                service.playPrevious();
            }
        });
        // Without setActive(true) the session receives no media button events.
        session.setActive(true);
    }

    public void onPlay(MusicItem song) {
        update(song, PlaybackStateCompat.STATE_PLAYING);
    }

    public void onPause(MusicItem song) {
        update(song, PlaybackStateCompat.STATE_PAUSED);
    }

    private void update(MusicItem song, int state) {
        // A null song leaves the last metadata in place and only updates the playback state.
        if (song != null) {
            session.setMetadata(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.getName())
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.getAuthor())
                    .build());
        }
        // The four actions tell the system which buttons it may show. Position is reported as
        // unknown, at speed 1.
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());
    }

    /**
     * After release the session cannot be used again, so call this once, when the service is done
     * with it.
     */
    public void release() {
        session.release();
    }
}

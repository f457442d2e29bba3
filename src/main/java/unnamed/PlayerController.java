/*
 * Declares nothing itself beyond the nested PlayerListener. Its callbacks report skips,
 * completions and play-state changes, most of them tagged with a PlaySource.
 */
package unnamed;

/**
 * A music player, and the listener that hears what it does.
 */
public interface PlayerController {

    interface PlayerListener {
        /** The player skipped on to the next song of this source. */
        void onSkippedToNext(PlaySource source);

        /** The player went back to the previous song of this source. */
        void onSkippedToPrevious(PlaySource source);

        /** A song of this source played to its end. */
        void onSongCompleted(MusicItem song, PlaySource type);

        void onPlayStateChanged(boolean start);
    }
}

/*
 * Event holding the PlaySource that MusicPlayer posts on EventBus each time a song is prepared.
 */
package unnamed;

public class PlaySourceEvent {
    private PlaySource playSource;

    public PlaySourceEvent(PlaySource playSource) {
        this.playSource = playSource;
    }

    public PlaySource getPlaySource() {
        return playSource;
    }
}

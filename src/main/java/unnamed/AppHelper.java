package unnamed;

import com.tornenor.main.player.PlaybackService;

/**
 * The app-wide holder of the playback service, once a screen has bound it.
 */
public class AppHelper {

    private static final AppHelper instance = new AppHelper();

    private PlaybackService playService;

    public static AppHelper get() {
        return instance;
    }

    public PlaybackService getPlayService() {
        return playService;
    }

    public void setPlayService(PlaybackService playService) {
        this.playService = playService;
    }

    /** The app's own play source, the home feed: the key a screen hands the service back to. */
    public PlaySource getPlaySource() {
        return PlaySource.MAIN;
    }

    public void clearPlayService() {
        playService = null;
    }
}

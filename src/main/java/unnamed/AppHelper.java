/*
 * A process-wide singleton where screens leave shared player state. One screen binds
 * PlaybackService and stores it with its binder, then hands over the song list and the feed page
 * for the player to read. clearPlayService returns a borrowed service to the home feed's source
 * and does not unbind or null it.
 */
package unnamed;

import com.tornenor.main.player.PlaybackService;

import java.util.List;

/**
 * The app-wide holder of the playback service, once a screen has bound it, and of the song list
 * and page a screen hands over to the player.
 */
public class AppHelper {

    private static final AppHelper instance = new AppHelper();

    /**
     * Null until a screen calls setPlayService, so every reader must check for null.
     */
    private PlaybackService playService;
    private PlaybackServiceBinder binder;
    private List<MusicItem> playList;
    /**
     * Shared with getMusicPosition and setMusicPosition, so writing through either name changes
     * both.
     */
    private int pageIndex;
    /**
     * Starts as an empty string, not null, so it only reads null after setDiscoverType(null).
     */
    private String discoverType = "";

    public static AppHelper get() {
        return instance;
    }

    public PlaybackService getPlayService() {
        return playService;
    }

    public void setPlayService(PlaybackService playService) {
        this.playService = playService;
    }

    public PlaybackServiceBinder getBinder() {
        return binder;
    }

    public void setBinder(PlaybackServiceBinder binder) {
        this.binder = binder;
    }

    public List<MusicItem> getPlayList() {
        return playList;
    }

    public void setPlayList(List<MusicItem> playList) {
        this.playList = playList;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /** The player's name for the feed's next page. */
    public int getMusicPosition() {
        return pageIndex;
    }

    /**
     * Writes pageIndex: setMusicPosition(3) makes getPageIndex return 3.
     */
    public void setMusicPosition(int musicPosition) {
        this.pageIndex = musicPosition;
    }

    public String getDiscoverType() {
        return discoverType;
    }

    public void setDiscoverType(String discoverType) {
        this.discoverType = discoverType;
    }

    /** The app's own play source, the home feed: the key a screen hands the service back to. */
    public PlaySource getPlaySource() {
        return PlaySource.MAIN;
    }

    /** A screen that borrowed the service hands it back to the app's play source; it stays shared. */
    public void clearPlayService() {
        // Does nothing when no service has been stored yet.
        if (playService != null) playService.setCurrentKey(getPlaySource());
    }
}

/*
 * Keeps the offline song list as one JSON string in the preferences. The constructor loads the
 * list once, and each add or remove edits it in memory and then saves it whole. add and remove are
 * synchronized on the instance, so concurrent edits and saves do not interleave. addWhenDone
 * builds a CacheCallback that adds a song only when its download actually completes.
 */
package unnamed;

import com.google.gson.Gson;

import android.text.TextUtils;

import java.util.List;

/**
 * The songs downloaded for playing offline (the liked songs MusicPlayer downloads), newest first,
 * kept in the preferences.
 */
public class DownloadManager {

    /**
     * Volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile DownloadManager instance;
    private SongPlaylist downloads;
    private static String downloadListKey = "download_list";

    private DownloadManager() {
        downloads = new SongPlaylist();
        String json = PreferenceHelper.getPreferences(AppContext.getContext()).getString(downloadListKey, "");
        // No saved string, or JSON that Gson reads as null, leaves the empty list.
        if (!TextUtils.isEmpty(json)) {
            SongPlaylist list = new Gson().fromJson(json, SongPlaylist.class);
            if (list != null) {
                downloads = list;
            }
        }
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    public List<MusicItem> getDownloads() {
        return downloads.getPlaylist();
    }

    /** Puts item first, dropping an earlier entry with the same uniId. */
    public synchronized void add(MusicItem item) {
        // Removing first keeps one entry per uniId: re-adding a song moves it to the front rather
        // than duplicating it.
        removeEntry(item);
        downloads.getPlaylist().add(0, item);
        save();
    }

    /** Drops the entry and deletes its downloaded file. */
    public synchronized void remove(MusicItem item) {
        removeEntry(item);
        if (item.getMusicUrl() != null) {
            MediaCache.deleteFile(MediaCache.getDownloadMusicPath(item.getMusicUrl()));
        }
        save();
    }

    private void removeEntry(MusicItem item) {
        // Walks backwards, so removing index i never shifts an index still to be checked.
        for (int i = downloads.getPlaylist().size() - 1; i >= 0; i--) {
            if (item.getUniId().equals(downloads.getPlaylist().get(i).getUniId())) {
                downloads.getPlaylist().remove(i);
            }
        }
    }

    private void save() {
        // Rewrites the whole list each time, so the stored copy always matches memory after a
        // change.
        PreferenceHelper.putString(AppContext.getContext(), downloadListKey, new Gson().toJson(downloads));
    }

    /** Adds song once its download completes. */
    public static CacheCallback addWhenDone(final MusicItem song) {
        return new CacheCallback() {
            @Override
            public void onComplete() {
                getInstance().add(song);
            }

            @Override
            public void onFinish() {
            }
        };
    }
}

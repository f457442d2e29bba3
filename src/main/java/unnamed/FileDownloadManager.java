/*
 * Starts downloads with FileDownloader in one of two ways. newTask wraps a single
 * BaseDownloadTask, which is configured fluently and then started. Alternatively the singleton's
 * own url, savePath and listener are set and start() builds a task from them. The listener-based
 * methods act on every task that shares a listener.
 */
package unnamed;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;

/**
 * The app's file downloads (songs, lyrics) on FileDownloader. A download is either built with
 * newTask(url), or set up on the manager with setUrl/setSavePath/setListener and started.
 */
public class FileDownloadManager {

    private static final FileDownloadManager instance = new FileDownloadManager();

    /**
     * These fields outlive each start(), so a later start() without setListener reuses the
     * previous values, and all callers share them.
     */
    private String url;
    private String savePath;
    private DownloadListener listener;

    public static FileDownloadManager getInstance() {
        return instance;
    }

    public Task newTask(String url) {
        return new Task(FileDownloader.getImpl().create(url));
    }

    public FileDownloadManager setUrl(String url) {
        this.url = url;
        return this;
    }

    public FileDownloadManager setSavePath(String savePath) {
        this.savePath = savePath;
        return this;
    }

    public FileDownloadManager setListener(DownloadListener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        newTask(url).path(savePath).listener(listener).start();
    }

    /** Starts the queued downloads that report to this listener. */
    public void registerListener(DownloadListener listener, boolean serial) {
        // Same call as resume: starts the queued tasks bound to this listener, one at a time when
        // serial is true.
        FileDownloader.getImpl().start(listener, serial);
    }

    public void pause(DownloadListener listener) {
        FileDownloader.getImpl().pause(listener);
    }

    public void resume(DownloadListener listener, boolean serial) {
        FileDownloader.getImpl().start(listener, serial);
    }

    public void cancelAll() {
        // Pauses every running download instead of removing it.
        FileDownloader.getImpl().pauseAll();
    }

    public static class Task {
        private final BaseDownloadTask task;

        Task(BaseDownloadTask task) {
            this.task = task;
        }

        public Task path(String path) {
            task.setPath(path);
            return this;
        }

        public Task retryCount(int count) {
            task.setAutoRetryTimes(count);
            return this;
        }

        /** The shortest time between two progress reports, in milliseconds. */
        public Task progressInterval(int millis) {
            task.setCallbackProgressMinInterval(millis);
            return this;
        }

        public Task listener(DownloadListener listener) {
            task.setListener(listener);
            return this;
        }

        /**
         * Returns the same task unchanged; start() works without calling it.
         */
        public Task build() {
            return this;
        }

        public void start() {
            task.start();
        }
    }
}

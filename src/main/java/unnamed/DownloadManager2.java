package unnamed;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;

/**
 * The app's file downloads (songs, lyrics) on FileDownloader. A download is either built with
 * newTask(url), or set up on the manager with setUrl/setSavePath/setListener and started.
 */
public class DownloadManager2 {

    private static final DownloadManager2 instance = new DownloadManager2();

    private String url;
    private String savePath;
    private DownloadListener listener;

    public static DownloadManager2 getInstance() {
        return instance;
    }

    public Task newTask(String url) {
        return new Task(FileDownloader.getImpl().create(url));
    }

    public DownloadManager2 setUrl(String url) {
        this.url = url;
        return this;
    }

    public DownloadManager2 setSavePath(String savePath) {
        this.savePath = savePath;
        return this;
    }

    public DownloadManager2 setListener(DownloadListener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        newTask(url).path(savePath).listener(listener).start();
    }

    /** Starts the queued downloads that report to this listener. */
    public void registerListener(DownloadListener listener, boolean serial) {
        FileDownloader.getImpl().start(listener, serial);
    }

    public void pause(DownloadListener listener) {
        FileDownloader.getImpl().pause(listener);
    }

    public void resume(DownloadListener listener, boolean serial) {
        FileDownloader.getImpl().start(listener, serial);
    }

    public void cancelAll() {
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
        public Task timeout(int millis) {
            task.setCallbackProgressMinInterval(millis);
            return this;
        }

        public Task listener(DownloadListener listener) {
            task.setListener(listener);
            return this;
        }

        public Task build() {
            return this;
        }

        public void start() {
            task.start();
        }
    }
}

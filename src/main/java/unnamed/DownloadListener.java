/*
 * Adapts FileDownloader's callbacks to the app's own hooks. Each framework callback forwards to
 * one or more on* methods, passing along the task and the byte counts. A subclass overrides only
 * the hooks it needs.
 */
package unnamed;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;

/**
 * What a download tells the screen; each callback does nothing unless overridden. Sizes are bytes.
 */
public abstract class DownloadListener extends FileDownloadListener {

    protected void onStart(BaseDownloadTask task) {
    }

    protected void onStart(BaseDownloadTask task, int completedSize, int totalSize) {
    }

    protected void onConnectStart(BaseDownloadTask task, int blockCount, int totalLength) {
    }

    protected void onConnected(BaseDownloadTask task, String etag, boolean acceptRanges, int completedSize, int totalSize) {
    }

    protected void onProgress(BaseDownloadTask task, int completedSize, int totalSize) {
    }

    protected void onProgressBlock(BaseDownloadTask task, int blockIndex, int increase) {
    }

    protected void onRetry(BaseDownloadTask task) {
    }

    protected void onRetry(BaseDownloadTask task, int completedSize, int totalSize) {
    }

    protected void onBlockError(BaseDownloadTask task, Throwable e, int blockIndex, int errorCount) {
    }

    protected void onCompleted(BaseDownloadTask task) {
    }

    protected void onError(BaseDownloadTask task, Throwable e) {
    }

    protected void onWarn(BaseDownloadTask task) {
    }

    @Override
    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        // Pending maps to the three-argument onStart, and started to the one-argument onStart, so
        // an override of either sees a different stage.
        onStart(task, soFarBytes, totalBytes);
    }

    @Override
    protected void started(BaseDownloadTask task) {
        onStart(task);
    }

    @Override
    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
        // isContinue arrives as acceptRanges, true when an earlier partial download is being
        // resumed.
        onConnected(task, etag, isContinue, soFarBytes, totalBytes);
    }

    @Override
    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        onProgress(task, soFarBytes, totalBytes);
    }

    @Override
    protected void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {
        // Both retry hooks run, the plain one first. The total comes from the task because retry
        // supplies only the bytes so far.
        onRetry(task);
        onRetry(task, soFarBytes, task.getSmallFileTotalBytes());
    }

    @Override
    protected void completed(BaseDownloadTask task) {
        onCompleted(task);
    }

    @Override
    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
    }

    @Override
    protected void error(BaseDownloadTask task, Throwable e) {
        onError(task, e);
    }

    @Override
    protected void warn(BaseDownloadTask task) {
        onWarn(task);
    }
}

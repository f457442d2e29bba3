/*
 * Receives VideoEncoder results: an integer status through onProgress, and from cutAudio an onDone
 * call when the command starts.
 */
package unnamed;

/**
 * FFMPEG 进度回调
 */

public interface FfmpegCallback {
    void onProgress(int progress);

    void onDone();
}

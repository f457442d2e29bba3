// Stand-in for FFmpegAndroid's ExecuteBinaryResponseHandler: told on the main thread about one
// ffmpeg run (each output line, then success or failure with the whole output, then finish).
package unnamed;

/**
 * Has no onStart, which the library's handler has.
 */
public class FfmpegCommandListener {

    public void onProgress(String line) {
    }

    public void onSuccess(String output) {
    }

    public void onFailure(String output) {
    }

    public void onFinish() {
    }
}

// Stand-in for FFmpegAndroid's LoadBinaryResponseHandler: told on the main thread when the
// ffmpeg binary is ready.
package unnamed;

/**
 * Lacks the onFailure callback that the library's handler has.
 */
public class FfmpegHandler {

    public void onStart() {
    }

    public void onSuccess() {
    }

    public void onFinish() {
    }
}

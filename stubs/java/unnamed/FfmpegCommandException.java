// Stand-in for FFmpegAndroid's FFmpegCommandAlreadyRunningException: the command could not start.
package unnamed;

public class FfmpegCommandException extends Exception {

    public FfmpegCommandException(String message) {
        super(message);
    }
}

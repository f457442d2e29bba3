// Stand-in for FFmpegAndroid's FFmpegNotSupportedException: no usable ffmpeg binary.
package unnamed;

public class FfmpegInitException extends Exception {

    public FfmpegInitException(String message) {
        super(message);
    }
}

/*
 * Runs ffmpeg commands for the app. init loads the ffmpeg binary once, encodeSlideshow turns
 * numbered images and an mp3 into a 10 second mp4, and cutAudio copies a 10 second slice of an
 * audio file. Results reach an FfmpegCallback as integer codes. init must run before
 * encodeSlideshow, which uses the executor that init creates.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.tornenor.main.TelbenexApplication;
import com.tangyx.video.ffmpeg.FFmpegRun;

import java.util.ArrayList;
import java.util.List;

/**
 * FFMPEG 调用类
 */
public class VideoEncoder {

    private static final String TAG = VideoEncoder.class.getSimpleName();
    /**
     * Set only when loadBinary reports success; onEncodeFailed clears it to force a reload.
     */
    private boolean initialized = false;
    private FfmpegExecutor ffmpeg;

    public static VideoEncoder getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder class: the instance is created when getInstance first touches it, and class
     * initialization makes that happen once.
     */
    static class SingletonHolder {
        private static VideoEncoder INSTANCE = new VideoEncoder();
    }

    public void init() {
        if (!initialized) {
            this.ffmpeg = FfmpegExecutor.create(TelbenexApplication.Companion.getInstance());
            try {
                // loadBinary reports back through the handler; only onSuccess marks the encoder as
                // initialized.
                ffmpeg.loadBinary(new FfmpegHandler() {
                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        //标示初始化完毕
                        initialized = true;
                    }
                });
            } catch (FfmpegInitException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 从本地图片和音乐生成一段10秒的视频
     */
    public synchronized void encodeSlideshow(Context context, final FfmpegCallback callback) {
        // -y overwrites the output, -r 10 reads the images at 10 frames per second, and
        // image%02d.jpg matches two-digit numbered files such as image01.jpg. -t 10 stops at 10
        // seconds, and the output is H.264 video with AAC audio at 40 kbit/s in 2 channels.
        List<String> sourceList = new ArrayList<>();
        sourceList.add("-y");

        sourceList.add("-r");
        sourceList.add("10");

        sourceList.add("-i");
        sourceList.add(context.getExternalFilesDir("images") + "/image%02d.jpg");

        sourceList.add("-i");
        sourceList.add(context.getExternalFilesDir("music") + "/output.mp3");

        sourceList.add("-t");
        sourceList.add("10");

        sourceList.add("-vcodec");
        sourceList.add("h264");

        sourceList.add("-acodec");
        sourceList.add("aac");

        sourceList.add("-ab");
        sourceList.add("40k");

        sourceList.add("-ac");
        sourceList.add("2");

        // The output path is the last argument, with no option before it.
        sourceList.add(context.getExternalFilesDir("output") + "/output.mp4");

        // Copies the list, in order, into the array the executor takes.
        String[] command = new String[sourceList.size()];
        for (int i = 0; i < command.length; i++) {
            command[i] = sourceList.get(i);
        }

        // Only one command runs at a time: a running one is killed before the new one starts.
        if (ffmpeg.isRunning()) {
            // 已有命令在执行，先结束它
            ffmpeg.killRunningProcesses();
        }

        try {
            ffmpeg.execute(command, new FfmpegCommandListener() {
                @Override
                public void onFailure(String s) {
                    super.onFailure(s);
                    Log.e(TAG, " onFailure message " + s);
                    if (null != callback) {
                        // -1 signals failure and onSuccess below sends 0, so onProgress carries a
                        // status here, not a percentage.
                        callback.onProgress(-1);
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    Log.e(TAG, " onFinish message ");
                }

                @Override
                public void onProgress(String s) {
                    super.onProgress(s);
                    Log.e(TAG, " onProgress message " + s);
                }

                @Override
                public void onSuccess(String s) {
                    super.onSuccess(s);
                    Log.e(TAG, " onSuccess message " + s);
                    if (null != callback) {
                        callback.onProgress(0);
                    }
                }
            });
        } catch (FfmpegCommandException e) {
            e.printStackTrace();
            // A command that cannot start resets the executor and reports -1 through
            // onEncodeFailed.
            onEncodeFailed(callback);
        }
    }

    /**
     * Kills any process, marks the encoder uninitialized and reloads the binary before reporting
     * -1.
     */
    private void onEncodeFailed(FfmpegCallback callback) {
        // 结束正在执行的进程并重新初始化
        ffmpeg.killRunningProcesses();
        initialized = false;
        init();
        if (null != callback) {
            callback.onProgress(-1);
        }
    }

    /**
     * 从指定位置截取10秒音频
     */
    public synchronized void cutAudio(String srcAudio, String start,
                                      String targetAudio, final FfmpegCallback callback) {
        List<String> sourceList = new ArrayList<>();
        // The list starts with "ffmpeg" as its first argument here, while the encodeSlideshow list
        // starts with an option.
        sourceList.add("ffmpeg");

        // -ss placed before -i seeks in the input, so start is an ffmpeg time such as seconds or
        // hh:mm:ss; -acodec copy keeps the audio stream without re-encoding.
        sourceList.add("-ss");
        sourceList.add(start);

        sourceList.add("-i");
        sourceList.add(srcAudio);

        sourceList.add("-t");
        sourceList.add("10");

        sourceList.add("-acodec");
        sourceList.add("copy");

        sourceList.add(targetAudio);
        String[] command = new String[sourceList.size()];
        for (int i = 0; i < command.length; i++) {
            command[i] = sourceList.get(i);
        }

        // cutAudio does not use init or the executor; it calls FFmpegRun directly.
        FFmpegRun.execute(command, new FFmpegRun.FFmpegRunListener() {
            @Override
            public void onStart() {
                // onDone fires when the command starts, and onProgress later receives the runner's
                // result code.
                if (null != callback) {
                    callback.onDone();
                }

            }

            @Override
            public void onEnd(int resultCode) {
                if (null != callback) {
                    callback.onProgress(resultCode);
                }
            }
        });
    }

}

// Stand-in for tangyx's FFmpegRun (a JNI wrapper round libffmpeg, on no registry): runs the
// command with the host's ffmpeg binary on a background thread; onStart() is called on the main
// thread before it starts, onEnd(exitCode) on the main thread when it ends (-1 if ffmpeg
// could not run).
package com.tangyx.video.ffmpeg;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import unnamed.FfmpegExecutor;

public class FFmpegRun {

    public abstract static class FFmpegRunListener {

        public abstract void onStart();

        public abstract void onEnd(int resultCode);
    }

    public static void execute(String[] cmd, FFmpegRunListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(listener::onStart);
        new Thread(() -> {
            int code;
            try {
                Process process = FfmpegExecutor.start(cmd);
                BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
                for (String line; (line = out.readLine()) != null; ) Log.d("FFmpegRun", line);
                code = process.waitFor();
            } catch (Exception e) {
                Log.e("FFmpegRun", "ffmpeg could not run", e);
                code = -1;
            }
            final int result = code;
            main.post(() -> listener.onEnd(result));
        }, "FFmpegRun").start();
    }
}

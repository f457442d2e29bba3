// Stand-in for the FFmpegAndroid runner (the served one ships ARM ffmpeg binaries that do not run
// on this host): runs commands with the host's ffmpeg binary, one at a time, on a background
// thread. Every callback comes on the main thread: output lines to onProgress, then
// onSuccess/onFailure(all output) by exit code, then onFinish. A killed run reports nothing.
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FfmpegExecutor {

    private final Handler main = new Handler(Looper.getMainLooper());
    private Process running;
    private AtomicBoolean runningKilled;

    /**
     * Ignores context and gives a new executor on each call, unlike the library's getInstance,
     * which hands out one shared instance.
     */
    public static FfmpegExecutor create(Context context) {
        return new FfmpegExecutor();
    }

    public void loadBinary(FfmpegHandler handler) throws FfmpegInitException {
        boolean found = false;
        for (String dir : System.getenv().getOrDefault("PATH", "/usr/bin").split(File.pathSeparator)) {
            found |= new File(dir, "ffmpeg").canExecute();
        }
        if (!found) throw new FfmpegInitException("no ffmpeg binary on PATH");
        main.post(() -> {
            handler.onStart();
            handler.onSuccess();
            handler.onFinish();
        });
    }

    public synchronized void execute(String[] cmd, FfmpegCommandListener listener) throws FfmpegCommandException {
        if (isRunning()) throw new FfmpegCommandException("an ffmpeg command is already running");
        final Process process;
        try {
            process = start(cmd);
        } catch (Exception e) {
            throw new FfmpegCommandException("ffmpeg could not start: " + e.getMessage());
        }
        final AtomicBoolean killed = new AtomicBoolean();
        running = process;
        runningKilled = killed;
        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            int code;
            try {
                BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
                for (String line; (line = out.readLine()) != null; ) {
                    output.append(line).append('\n');
                    final String progress = line;
                    post(killed, () -> listener.onProgress(progress));
                }
                code = process.waitFor();
            } catch (Exception e) {
                output.append(e);
                code = -1;
            }
            synchronized (this) {
                if (running == process) running = null;
            }
            final boolean ok = code == 0;
            post(killed, () -> {
                if (ok) listener.onSuccess(output.toString());
                else listener.onFailure(output.toString());
                listener.onFinish();
            });
        }, "FfmpegExecutor").start();
    }

    /** Starts the host's ffmpeg on cmd (whose first word may be "ffmpeg"), errors merged into the output. */
    public static Process start(String[] cmd) throws IOException {
        List<String> args = new ArrayList<>(Arrays.asList(cmd));
        if (!args.isEmpty() && args.get(0).equals("ffmpeg")) args.remove(0);
        args.add(0, "ffmpeg");
        Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
        process.getOutputStream().close();
        return process;
    }

    public synchronized boolean isRunning() {
        return running != null;
    }

    /**
     * Returns nothing, unlike the library's killRunningProcesses, which reports whether a process
     * was killed.
     */
    public synchronized void killRunningProcesses() {
        if (running == null) return;
        runningKilled.set(true);
        running.destroy();
        running = null;
    }

    /** Posts a callback of a run, unless that run has been killed by then. */
    private void post(AtomicBoolean killed, Runnable callback) {
        main.post(() -> {
            if (!killed.get()) callback.run();
        });
    }
}

/*
 * Opens the ping screen as a logged-in user and checks that its ping output lands in the debug
 * log. It then checks that the upload button sends that log to the Backend and that the log file
 * is removed afterwards. read returns an empty string for a missing file, so the awaits can poll
 * before the log exists.
 */
package com.tornenor.main.setting;

import static com.tornenor.main.TestSupport.await;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.tornenor.main.R;
import com.tornenor.main.TestSupport;
import com.tornenor.main.setting.activities.PingActivity;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;
import unnamed.LogUtils;

@RunWith(RobolectricTestRunner.class)
public class PingActivityTest {

    /**
     * The IOException is rethrown unchecked so that read can be called inside the await lambdas,
     * which cannot throw checked exceptions.
     */
    private static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void theScreenPingsThisMachineAndItsUploadSendsThePingsLogThenDeletesIt() throws Exception {
        Backend backend = TestSupport.startBackend();
        // Stays null until setup succeeds, so finally destroys only a screen that was actually
        // built.
        ActivityController<PingActivity> screen = null;
        try {
            TestSupport.logIn("1001");
            screen = Robolectric.buildActivity(PingActivity.class).setup();
            File log = LogUtils.getLogFile("debug");
            await(() -> read(log).contains("PingActivity_ping"));
            // The ping output must report three replies received.
            assertTrue(read(log).contains("3 received"));
            screen.get().findViewById(R.id.upload1).performClick();
            // The text view must be shown right after the click, before any upload has reached the
            // backend.
            assertTrue(((TextView) screen.get().findViewById(R.id.text)).isShown());
            await(() -> !backend.uploads.isEmpty());
            String name = backend.uploads.get(0).get("name");
            assertTrue(new String(backend.files.get(name), StandardCharsets.UTF_8).contains("3 received"));
            await(() -> !log.exists());
        } finally {
            if (screen != null) screen.destroy();
            backend.stop();
        }
    }
}

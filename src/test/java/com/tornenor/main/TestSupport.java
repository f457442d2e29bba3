package com.tornenor.main;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/** What the tests share: the backend stand-in at the app's base URL, and waiting on the app. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the backend stand-in where R.string.api_base_url points. */
    public static Backend startBackend() throws IOException {
        String base = RuntimeEnvironment.getApplication().getString(R.string.api_base_url);
        return Backend.start(Uri.parse(base).getPort());
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

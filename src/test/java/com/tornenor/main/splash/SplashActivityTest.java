/*
 * Robolectric tests that the splash screen starts MainActivity whatever its settings request
 * meets: a local backend from TestSupport, a bare HttpServer answering an error on the API port,
 * or nothing listening. Each test goes through launch, which waits for MainActivity to start. It
 * then reads what the splash saved, either as the JSON string in preferences or through
 * SettingStore. Servers are stopped in finally so that a failed assertion does not leave the port
 * bound.
 */
package com.tornenor.main.splash;

import static com.tornenor.main.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.tornenor.main.R;
import com.tornenor.main.TestSupport;
import com.tornenor.main.main.activities.MainActivity;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import backend.Backend;
import unnamed.AppConfig;
import unnamed.PrefKeys;
import unnamed.PreferenceHelper;
import unnamed.SettingStore;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Launches the app as the launcher does, or as a tapped IM notification does with its payload. */
    private SplashActivity launch(Serializable notifyContent) {
        // Starting from the package's launch intent gives the splash what a launcher tap gives.
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity.
        // A null payload still puts the key, with a null value.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT", notifyContent);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        // peek leaves the intent queued, so getNextStartedActivity on the next line can still take
        // it.
        await(() -> shadow.peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        return splash;
    }

    private String savedSetting() {
        SharedPreferences prefs = PreferenceHelper.getPreferences(app);
        // Gives the empty string when nothing was saved, which the backend-down test relies on.
        return prefs.getString(PrefKeys.INSTANCE.getSetting(), "");
    }

    @Test
    public void launcherSavesTheBackendSettingsAndOpensMain() throws Exception {
        Backend backend = TestSupport.startBackend();
        try {
            SplashActivity splash = launch(null);
            AppConfig saved = new Gson().fromJson(savedSetting(), AppConfig.class);
            assertEquals(backend.seed.getAsJsonObject("settings").get("user_agreement").getAsString(),
                    saved.getUserAgreement());
            assertTrue(splash.isFinishing());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void backendDownStillOpensMainWithoutSettings() {
        launch(null);
        // Nothing listens, so the request fails. The check relies on Robolectric starting each
        // test with empty preferences.
        assertFalse(savedSetting().length() > 0);
    }

    @Test
    public void aServerErrorOrAnEmptyNotificationPayloadStillOpensMain() throws Exception {
        // The server must sit on the port the app calls, so api_base_url must name a port.
        // Otherwise getPort gives -1 and the bind fails.
        int port = Uri.parse(app.getString(R.string.api_base_url)).getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            // HTTP 200 with code 500 in the body, so the error comes in the JSON and not in the
            // HTTP status.
            byte[] answer = "{\"code\":500,\"msg\":\"维护中\"}".getBytes(StandardCharsets.UTF_8);
            // The length is in bytes, not characters: the three characters of msg take nine bytes
            // in UTF-8.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            launch(new ArrayList<Serializable>());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void settingsSavedByALaterLaunchReplaceTheOnesReadBefore() throws Exception {
        Backend backend = TestSupport.startBackend();
        try {
            launch(null);
            // Loads the first settings into SettingStore before the seed changes, so the final
            // check shows that the second launch replaced them.
            SettingStore.INSTANCE.getSetting();
            // The test relies on the running backend answering from this seed object, so the next
            // launch fetches agreement-2.
            backend.seed.getAsJsonObject("settings").addProperty("user_agreement", "agreement-2");
            launch(null);
            assertEquals("agreement-2", SettingStore.INSTANCE.getSetting().getUserAgreement());
        } finally {
            backend.stop();
        }
    }
}

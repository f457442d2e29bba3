package com.tornenor.main.splash;

import static com.tornenor.main.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.tornenor.main.TestSupport;
import com.tornenor.main.main.activities.MainActivity;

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

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SplashActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        await(() -> shadow.peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        return splash;
    }

    private String savedSetting() {
        SharedPreferences prefs = PreferenceHelper.getPreferences(app);
        return prefs.getString(PrefKeys.INSTANCE.getSetting(), "");
    }

    @Test
    public void launcherSavesTheBackendSettingsAndOpensMain() throws Exception {
        Backend backend = TestSupport.startBackend();
        try {
            SplashActivity splash = launch();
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
        launch();
        assertFalse(savedSetting().length() > 0);
    }
}

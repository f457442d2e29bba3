/*
 * Helpers that the Robolectric tests call to play the parts of a device and Android. They start
 * the Backend on the port of R.string.api_base_url, hand built services to bindService, give media
 * a length, seed a logged-in session and drive the main looper in polling loops. Order matters:
 * startBackend comes before any request, and the hosting helpers come before the screen that
 * binds.
 */
package com.tornenor.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.liulishuo.filedownloader.FileDownloadServiceProxy;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.tornenor.main.login.LoginService;
import com.tornenor.main.main.MainService;
import com.tornenor.main.player.PlaybackService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import backend.Backend;
import uikit.NimUIKit;
import unnamed.ApiClient;
import unnamed.AppContext;
import unnamed.AppHelper;
import unnamed.MusicItem;
import unnamed.UserAccount;
import unnamed.UserSessionManager;

/** What the tests share: the backend stand-in at the app's base URL, and waiting on the app. */
public final class TestSupport {

    /**
     * Only static helpers; the private constructor blocks instances.
     */
    private TestSupport() {
    }

    /** Starts the backend stand-in where R.string.api_base_url points. */
    public static Backend startBackend() throws IOException {
        String base = RuntimeEnvironment.getApplication().getString(R.string.api_base_url);
        // Only the URL's port is used, and Uri.getPort returns -1 when the base names none; that
        // -1 is what Backend.start then receives.
        return Backend.start(Uri.parse(base).getPort());
    }

    /** Plays the host's part: creates the playback service, as Android would, and binds it. */
    public static ServiceController<PlaybackService> hostPlaybackService() {
        // The app-wide binder of an earlier test goes, as a fresh process has none.
        AppHelper.get().setBinder(null);
        Application app = RuntimeEnvironment.getApplication();
        // create runs only onCreate. The service is not started until someone calls startCommand,
        // as StartApp does.
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class).create();
        // Registers the binder from onBind, so any later bindService for this component connects
        // to this one instance. onBind receives a null intent here.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaybackService.class), service.get().onBind(null));
        return service;
    }

    /**
     * Plays the host's part for the downloader, whose downloads run in its own service (in its own
     * process on a device). Here one process lives through all tests: the downloads that earlier
     * tests queued are dropped, as a fresh process has none, FileDownloader hears
     * that a service it holds from an earlier test is gone, as Android would tell it, and the one
     * message flow the app and the service share is pointed at the app's side.
     */
    public static ServiceController<FileDownloadService.SeparateProcessService> hostDownloadService()
            throws ReflectiveOperationException {
        // pauseAll stops every task that earlier tests queued, before the new service exists.
        FileDownloader.getImpl().pauseAll();
        // Reads the proxy's private handler field, which holds its ServiceConnection. If the
        // library renames the field, this throws NoSuchFieldException.
        Field connection = FileDownloadServiceProxy.class.getDeclaredField("handler");
        connection.setAccessible(true);
        ((ServiceConnection) connection.get(FileDownloadServiceProxy.getImpl())).onServiceDisconnected(null);
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<FileDownloadService.SeparateProcessService> service =
                Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create();
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        Intent bind = new Intent(app, FileDownloadService.SeparateProcessService.class);
        // The binder is registered for this exact intent and component, so only a bind for this
        // class gets it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(null));
        return service;
    }

    /** The first page of the song feed, as the home tab loads it. */
    public static List<MusicItem> firstPage() {
        TreeMap<String, Object> body = new TreeMap<>();
        body.put("page", 0);
        // page 0 asks for the first page. The blocking first() waits for the call on the test
        // thread and throws if the request fails.
        return ApiClient.INSTANCE.createRetrofit().create(MainService.class).musicList(body).toBlocking().first().getData().getItems();
    }

    /** Starts a screen from its intent, as Android would, and records it in screens to be destroyed. */
    public static <T extends Activity> T open(List<ActivityController<?>> screens, Class<T> type, Intent intent) {
        // setup runs the whole sequence from create to visible. Adding the controller to screens
        // lets the test's teardown destroy it.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        // Idling runs what the screen posted during setup before the caller inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /** Clicks the view of the dialog that shows text (an action sheet's choice). */
    public static void click(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches case-insensitively on contained text, so the first match
        // wins. With no match, get(0) throws IndexOutOfBoundsException.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Confirms the latest SweetAlert dialog. */
    public static void confirm() {
        // Acts on the newest dialog that Robolectric saw shown. It throws a NullPointerException
        // when that dialog has no confirm button.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
    }

    /** Plays the decoder's part: the stand-in's songs are 15 s long, streamed or from a downloaded copy. */
    public static void decodeSongs() {
        // Every source gets a 15_000 ms duration and a preparation delay of 0, so prepare
        // completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15_000, 0));
    }

    /** A logged-in session of a seed user, as login would leave it (IM included). */
    public static UserAccount logIn(String uid) {
        TreeMap<String, Object> params = new TreeMap<>();
        // The token is "token-" plus the uid: uid 1001 gives token-1001, and the IM account is
        // nim1001.
        params.put("token", "token-" + uid);
        UserAccount account = ApiClient.INSTANCE.createRetrofit().create(LoginService.class).userInfo(params)
                .toBlocking().first().getData();
        UserSessionManager.INSTANCE.setToken("token-" + uid);
        UserSessionManager.INSTANCE.setUserId(uid);
        UserSessionManager.INSTANCE.setUserInfo(account);
        // Logs the IM client in and sets the same nim account in NimUIKit and AppContext, so
        // screens that read either of them see this user.
        NIMClient.getService(AuthService.class).login(new LoginInfo("nim" + uid, "token-" + uid));
        NimUIKit.setAccount("nim" + uid);
        AppContext.setAccount("nim" + uid);
        return account;
    }

    /** A picture as the gallery hands it over: a file Uri of a one-colour PNG in the cache dir. */
    public static Uri picture(int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The file name is fixed, so each call overwrites the previous picture, and an earlier Uri
        // then points to the new one.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Runs the main looper for the given time, letting the app's requests finish. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // settle(500) idles about every 10 ms for 500 ms. A wait longer than await's ten-second
        // limit throws instead.
        await(() -> System.currentTimeMillis() > end);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        // The condition is checked before each idle, so a condition that already holds costs only
        // the final idle.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // idle runs only the tasks already due on the looper's clock. Delayed tasks need
            // idleFor, which the tests call for them.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The real sleep gives network threads time to post their results to the looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
        // A last idle runs the tasks posted by whatever made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

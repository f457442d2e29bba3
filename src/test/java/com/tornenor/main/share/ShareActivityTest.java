/*
 * Exercises the song video share screen and the result screen it leads to. The tests cover picking
 * a start point on the waveform, cutting the song into a video that is saved to the gallery, lyric
 * display, the capture thread's lifetime, download retries and the share report sent for each
 * platform. setUp starts the Backend, sets the session directly, takes the first song of the first
 * page and hosts the playback and download services. tearDown drops any global download monitor
 * before destroying those services. screen builds the activity from an intent carrying the song,
 * and runUntil advances the main looper's clock for work that waits on time.
 */
package com.tornenor.main.share;

import static com.tornenor.main.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.ComponentName;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadMonitor;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.tornenor.main.R;
import com.tornenor.main.TestSupport;
import com.tornenor.main.player.PlaybackService;
import com.tornenor.main.share.activities.ResultShareActivity;
import com.tornenor.main.share.activities.ShareActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import unnamed.ItemEventListener;
import unnamed.MediaCache;
import unnamed.MusicItem;
import unnamed.PrefKeys;
import unnamed.UserSessionManager;

/** The song video share, opened by its intent as the song card opens it, at a phone's width. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp")
public class ShareActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private ServiceController<PlaybackService> player;
    private ServiceController<FileDownloadService.SeparateProcessService> downloader;
    private MusicItem song;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        UserSessionManager.INSTANCE.setToken("token-1001");
        UserSessionManager.INSTANCE.setUserId("1001");
        song = TestSupport.firstPage().get(0);
        TestSupport.decodeSongs();
        player = TestSupport.hostPlaybackService();
        downloader = TestSupport.hostDownloadService();
    }

    @After
    public void tearDown() {
        // A test may install a global monitor; releasing it here keeps that monitor's counting out
        // of later tests.
        FileDownloadMonitor.releaseGlobalMonitor();
        player.destroy();
        downloader.destroy();
        backend.stop();
    }

    /** Like await, but lets time pass (100 ms a step) for the frame capture and the card animation. */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // The 60 s deadline is wall-clock time, while each step moves the paused main looper's
        // clock by 100 ms. The 20 ms sleep gives background threads real time to run between
        // steps.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * setup takes the activity through create, start and resume, and the song travels as an extra
     * under the music-info key.
     */
    private ActivityController<ShareActivity> screen() {
        Intent intent = new Intent(app, ShareActivity.class).putExtra(PrefKeys.INSTANCE.getMusicInfo(), song);
        return Robolectric.buildActivity(ShareActivity.class, intent).setup();
    }

    /**
     * Only the activity is returned, so its controller can't later be used to pause or destroy it.
     */
    private ShareActivity open() {
        return screen().get();
    }

    /** ffprobe's "codec_type,duration" for each stream of the file. */
    private static List<String> streams(File video) throws Exception {
        // Needs ffprobe on the PATH. With csv=p=0 each stream prints one line, such as video,10.0.
        // Output is read to the end before waitFor, and a non-zero exit fails the test.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,duration",
                "-of", "csv=p=0", video.getPath()).start();
        List<String> lines = new ArrayList<>();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = out.readLine()) != null; ) lines.add(line);
        }
        assertEquals(0, p.waitFor());
        return lines;
    }

    @Test
    public void theSongIsCutFromTheStartPickedOnTheWaveformIntoAVideoThatIsSaved() throws Exception {
        ShareActivity share = open();
        // Waits for the dialog shown while the song is fetched to close first.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The share opens from a feed card, whose page has handed the player its listener.
        player.get().setPlayerListener(new ItemEventListener() {
            public void onPrepared() { }
            public void onResume() { }
            public void onPause() { }
        });
        // The drag goes to the waveform's end: the 20 s waveform's last 10 s start at 9.75 s.
        View waveform = share.findViewById(R.id.scroll_view);
        waveform.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        waveform.scrollTo(100_000, 0);
        View window = share.getWindow().getDecorView();
        // Drawing the whole window into a bitmap runs each view's onDraw before the start label is
        // read.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        // 9.75 s shows as 00:09 because the label drops the fraction.
        assertEquals("00:09", ((TextView) share.findViewById(R.id.start_time)).getText().toString());
        waveform.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 10, 0));
        // The seek runs on its own thread 100 ms after the finger lifts; the main looper waits.
        Thread.sleep(500);
        // A position between 9000 and 9500 ms shows that playback moved to the whole second 9 s,
        // not to 9.75 s.
        await(() -> player.get().getPosition() >= 9000);
        assertTrue(player.get().getPosition() < 9500);
        await(() -> "一个音 一个音".equals(((TextView) share.findViewById(R.id.tvMusicLyrics)).getText().toString()));

        share.findViewById(R.id.right_img_action).performClick();
        // The export counts as done only once the next activity has been started, and runUntil
        // lets time pass until then.
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);

        File[] videos = share.getExternalFilesDir("output").listFiles();
        // Exactly one file in the app's output folder means the export wrote a single video.
        assertEquals(1, videos.length);
        List<String> streams = streams(videos[0]);
        assertEquals(2, streams.size());
        // The video stream must last 10 s, the length of the picked window, within 0.2 s.
        assertEquals(10.0, Double.parseDouble(streams.get(0).replace("video,", "")), 0.2);
        // The 15 s song cut from 9 s leaves 6 s of audio.
        assertEquals(6.0, Double.parseDouble(streams.get(1).replace("audio,", "")), 0.3);
        try (Cursor gallery = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // One row in the media store shows the video was also added to the gallery.
            assertEquals(1, gallery.getCount());
        }

        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(ResultShareActivity.class.getName(), result.getComponent().getClassName());
        Robolectric.buildActivity(ResultShareActivity.class, result).setup();
        // Opening the result screen must send exactly one report, with platform album and type
        // video.
        await(() -> !backend.shares.isEmpty());
        Map<String, String> album = new HashMap<>();
        album.put("uid", "1001");
        album.put("uni_id", song.getUniId());
        album.put("platform", "album");
        album.put("type", "video");
        assertEquals(Arrays.asList(album), backend.shares);
    }

    @Test
    public void theWaveformStartsWithItsFirstBarInTheHighlightedWindow() {
        ActivityController<ShareActivity> share = screen();
        View waveform = share.get().findViewById(R.id.song_frequency);
        // The waveform can only be drawn after layout has given it a width.
        await(() -> waveform.getWidth() > 0);
        Bitmap drawn = Bitmap.createBitmap(waveform.getWidth(), waveform.getHeight(), Bitmap.Config.ARGB_8888);
        waveform.draw(new Canvas(drawn));
        // A white pixel at x=1, mid-height, means the first bar lies inside the highlighted window
        // when the screen opens.
        assertEquals(Color.WHITE, drawn.getPixel(1, waveform.getHeight() / 2));
        share.pause().stop().destroy();
    }

    @Test
    public void aSongWithUntimedLyricsShowsNoLyricLine() throws Exception {
        // Any lyrics-<digit> name in the URL becomes plain. Text without time tags is then written
        // at the path MediaCache gives for that URL, so the song's lyric file has no timing.
        song.setLyricsUrl(song.getLyricsUrl().replaceAll("lyrics-\\d", "plain"));
        File lyrics = new File(MediaCache.getLrcPath(song.getLyricsUrl()));
        lyrics.getParentFile().mkdirs();
        Files.writeString(lyrics.toPath(), "纯音乐，请欣赏");
        ActivityController<ShareActivity> share = screen();
        try {
            await(() -> !ShadowDialog.getLatestDialog().isShowing());
            // A further second of settling gives any lyric update time to appear before the empty
            // check.
            TestSupport.settle(1000);
            assertEquals("", ((TextView) share.get().findViewById(R.id.tvMusicLyrics)).getText().toString());
        } finally {
            share.pause().stop().destroy();
            // The written lyric file is removed so later tests get the usual lyrics.
            lyrics.delete();
        }
    }

    @Test
    public void leavingTheShareScreenEndsItsCaptureThread() {
        long before = captureThreads();
        ActivityController<ShareActivity> share = screen();
        // Counting relative to before keeps threads left by other tests out of the check; opening
        // the screen adds exactly one.
        assertEquals(before + 1, captureThreads());
        share.pause().stop().destroy();
        // Destroying the screen must end that thread.
        await(() -> captureThreads() == before);
    }

    private static long captureThreads() {
        // Live threads are matched by the exact name CaptureBg.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("CaptureBg")).count();
    }

    @Test
    public void aSongThatFailsToDownloadThreeTimesKeepsTheDialogUntilTheUserLeaves() throws Exception {
        AtomicInteger tries = new AtomicInteger();
        FileDownloadMonitor.setGlobalMonitor(new FileDownloadMonitor.IMonitor() {
            public void onRequestStart(int count, boolean serial, FileDownloadListener listener) { }
            public void onRequestStart(BaseDownloadTask task) { }
            public void onTaskBegin(BaseDownloadTask task) { }
            public void onTaskStarted(BaseDownloadTask task) { }
            public void onTaskOver(BaseDownloadTask task) {
                // Counts only finished tasks for the broken URL that have a listener attached, so
                // each download attempt by the screen adds one.
                if (task.getUrl().contains("missing") && task.getListener() != null) tries.incrementAndGet();
            }
        });
        // Swapping tone-a for missing gives a music URL that fails to download.
        song.setMusicUrl(song.getMusicUrl().replace("tone-a", "missing"));
        ShareActivity share = open();
        await(() -> tries.get() == 3);
        // Five more seconds of looper time with no fourth try shows that the retries stop at
        // three.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(3, tries.get());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(share.isFinishing());
        // Cancelling the dialog is the step that finishes the screen.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(share.isFinishing());
    }

    @Test
    public void eachShareButtonReportsItsPlatformAndOpensThatApp() throws Exception {
        // A package with a launcher activity is installed so that a launch intent for it resolves.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(weChat);
        ComponentName launcher = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);

        ResultShareActivity result = Robolectric.buildActivity(ResultShareActivity.class,
                new Intent(app, ResultShareActivity.class).putExtra(PrefKeys.INSTANCE.getMusicInfo(), song)).setup().get();
        String[] platforms = {"weibo", "wechat_timeline", "qq", "qq_timeline", "wechat"};
        int[] buttons = {R.id.weibo, R.id.wechat_timeline, R.id.qq, R.id.qq_timeline, R.id.wechat};
        // Opening the result screen sends one report on its own, so the button reports start at
        // index 1.
        await(() -> backend.shares.size() == 1);
        for (int i = 0; i < buttons.length; i++) {
            result.findViewById(buttons[i]).performClick();
            // Worked: at i=0 the weibo click must bring the total to 2, with the report read from
            // shares[1]. At i=4 the wechat click must bring it to 6, read from shares[5].
            int reports = i + 2;
            await(() -> backend.shares.size() == reports);
            assertEquals(platforms[i], backend.shares.get(i + 1).get("platform"));
        }

        // The last share button pressed was wechat, so upload launches the package installed
        // above.
        result.findViewById(R.id.upload).performClick();
        assertEquals("com.tencent.mm", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        result.findViewById(R.id.qq).performClick();
        result.findViewById(R.id.upload).performClick();
        // With qq chosen and no such app installed, upload shows the str_result_share_no_QQ_tips
        // text instead of launching anything.
        assertEquals(app.getString(R.string.str_result_share_no_QQ_tips), ShadowToast.getTextOfLatestToast());
    }
}

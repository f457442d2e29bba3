/*
 * Maps remote URLs to cache file paths under a fixed directory on external storage, and starts
 * FileDownloadManager downloads for files that are not there yet. Each path is a fixed
 * subdirectory plus a name that toCacheFileName derives from the URL, so the same URL maps to the
 * same file every time. The fetch methods return a path only when the file already exists;
 * otherwise they start a download and return null, so callers stream this time and find the file
 * on a later call. It also manages the share temp directory and reads and writes bitmaps.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import com.liulishuo.filedownloader.BaseDownloadTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 资源缓存管理，包括分享、音乐、歌词等等
 */
public class MediaCache {

    /**
     * All directories sit under this root on primary external storage; the value is built once,
     * when the class loads.
     */
    private static final String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/lequ";

    // 音乐缓存目录
    private static final String musicDir = rootDir + "/music";

    /**
     * Songs saved by downloadMusic go here, apart from musicDir, which fetchMusic fills.
     */
    private static final String downloadMusicDir = rootDir + "/download/music";

    // 歌词目录 lrc
    private static final String lrcDir = rootDir + "/lrc";

    // gif图片目录
    private static final String gifDir = rootDir + "/gif";

    // jpg图片目录
    private static final String jpgDir = rootDir + "/jpg";

    // 动态壁纸的目录
    private static final String liveWallpaperDir = rootDir + "/LiveWallpapers";

    // APK 目录
    private static final String apkDir = rootDir + "/apk";

    // 分享目录
    static final String shareDir = rootDir + "/share";

    //分享时临时使用的目录，shareDir下包含temp
    static final String shareTempDir = rootDir + "/share/temp";

    /**
     * Listener whose callbacks all do nothing; fetchMusic registers it with the download manager
     * after starting a task.
     */
    public static final DownloadListener noOpListener = new DownloadListener() {
        @Override
        protected void onConnectStart(BaseDownloadTask task, int threads, int parts) {
        }

        @Override
        protected void onConnected(BaseDownloadTask task, String etag, boolean acceptRanges, int blockCount, int size) {
        }

        @Override
        protected void onProgress(BaseDownloadTask task, int complete, int total) {
        }

        @Override
        protected void onProgressBlock(BaseDownloadTask task, int blockIndex, int increase) {
        }

        @Override
        protected void onRetry(BaseDownloadTask task) {
        }

        @Override
        protected void onBlockError(BaseDownloadTask task, Throwable e, int blockIndex, int errorCount) {
        }

        @Override
        protected void onCompleted(BaseDownloadTask task) {
        }

        @Override
        protected void onError(BaseDownloadTask task, Throwable e) {
        }

        @Override
        protected void onStart(BaseDownloadTask task) {
        }
    };

    /**
     * 获取放入本地播放的音乐文件，不存在则下载
     */
    public static String fetchMusic(final String url) {
        // On a miss the download starts with no retries and progress every 200 ms, and null comes
        // back at once, so the caller has to stream the URL this time.
        String filename = toCacheFileName(url);
        String path = musicDir + File.separator + filename;
        File cacheFile = new File(path);
        if (!cacheFile.exists()) {
            FileDownloadManager
                    .getInstance()
                    .newTask(url)
                    .path(path)
                    .retryCount(0)
                    .progressInterval(200)
                    .build()
                    .start();
            FileDownloadManager.getInstance().registerListener(noOpListener, true);
            return null;
        } else {
            return path;
        }
    }

    /**
     * 获取缓存音乐
     */
    public static String getCachedMusic(final String url) {
        // Same path rule as fetchMusic, but a miss returns null without downloading.
        String filename = toCacheFileName(url);
        String path = musicDir + File.separator + filename;
        File cacheFile = new File(path);
        if (!cacheFile.exists()) {
            return null;
        } else {
            return path;
        }
    }

    /**
     * 获取要存入的音乐文件地址
     */
    public static String getMusicPath(String url) {
        String filename = toCacheFileName(url);
        return musicDir + File.separator + filename;
    }

    /**
     * Returns the path and calls onFinish at once when the file is already in downloadMusicDir;
     * otherwise it starts a download and returns null. onFinish also fires on a download error,
     * and onComplete fires on success, so onFinish alone does not mean the file exists.
     */
    public static String downloadMusic(final String url, final CacheCallback cacheCallback) {
        String path = getDownloadMusicPath(url);
        File cacheFile = new File(path);
        if (cacheFile.exists()) {
            if (null != cacheCallback) {
                cacheCallback.onFinish();
            }
        } else {
            FileDownloadManager.getInstance().newTask(url).path(path).listener(new DownloadListener() {
                @Override
                protected void onConnectStart(BaseDownloadTask task, int blockCount, int totalLength) {
                }

                @Override
                protected void onProgress(BaseDownloadTask task, int complete, int total) {
                }

                @Override
                protected void onStart(BaseDownloadTask task) {
                }

                @Override
                protected void onProgressBlock(BaseDownloadTask task, int blockIndex, int blockComplete) {
                }

                @Override
                protected void onError(BaseDownloadTask task, Throwable e) {
                    //下载失败
                    if (null != cacheCallback) {
                        cacheCallback.onFinish();
                    }
                }

                @Override
                protected void onCompleted(BaseDownloadTask task) {
                    //下载完毕
                    if (null != cacheCallback) {
                        cacheCallback.onComplete();
                    }
                }
            }).start();
            return null;
        }
        return path;
    }

    /**
     * 获取本地歌词文件，如果歌词文件不存在，则去download，下次进入有效
     */
    public static String fetchLrc(final String url) {
        String filename = toCacheFileName(url);
        String path = lrcDir + File.separator + filename;
        File cacheFile = new File(path);
        if (!cacheFile.exists()) {
            // No listener is attached here, so the lyrics are only used once a later call finds
            // the file.
            FileDownloadManager.getInstance().newTask(url).path(path).start();
            return null;
        } else {
            return path;
        }
    }

    /**
     * Like fetchLrc, but never downloads: it returns the path only when the lyrics file exists.
     */
    public static String getCachedLrc(String url) {
        String filename = toCacheFileName(url);
        String path = lrcDir + File.separator + filename;
        File cacheFile = new File(path);
        if (!cacheFile.exists()) {
            return null;
        } else {
            return path;
        }
    }

    public static String getLrcPath(String url) {
        String filename = toCacheFileName(url);
        return lrcDir + File.separator + filename;
    }

    public static String getCachedGif(String url) {
        String filename = toCacheFileName(url);
        String path = gifDir + File.separator + filename;
        File cacheFile = new File(path);
        if (!cacheFile.exists()) {
            return null;
        } else {
            return path;
        }
    }

    /**
     * Returns where the file would be cached, without checking that it exists; getGifPath below
     * works the same way for gifs.
     */
    public static String getJpgPath(String url) {
        String filename = toCacheFileName(url);
        return jpgDir + File.separator + filename;
    }

    public static String getGifPath(String url) {
        String filename = toCacheFileName(url);
        return gifDir + File.separator + filename;
    }

    /**
     * Each call builds a new name from the current time in milliseconds plus .gif under
     * liveWallpaperDir; two calls in the same millisecond get the same path.
     */
    public static String newGifPath(String url) {
        String filename = System.currentTimeMillis() + ".gif";
        return liveWallpaperDir + File.separator + filename;
    }

    /**
     * mkdir creates only the last directory level, so this returns false while the root directory
     * does not exist yet.
     */
    public static boolean ensureShareDir() {
        File share = new File(shareDir);
        return share.exists() || share.mkdir();
    }

    /**
     * Needs shareDir to exist first, because mkdir does not create parents; call ensureShareDir
     * before this.
     */
    public static boolean ensureShareTempDir() {
        File shareTmpDir = new File(shareTempDir);
        return shareTmpDir.exists() || shareTmpDir.mkdir();
    }

    /**
     * Deletes the temp directory itself along with its contents, so ensureShareTempDir must run
     * again before the directory is reused.
     */
    public static void clearShareTemp() {
        File f = new File(shareTempDir);
        deleteRecursively(f);
    }

    /**
     * Children are deleted first because File.delete cannot remove a directory that still holds
     * files.
     */
    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }


    /**
     * Returns false for a null or empty path, a directory, a missing file or a failed delete, and
     * true only when a regular file was removed.
     */
    public static boolean deleteFile(String path) {
        boolean result = false;
        if (!TextUtils.isEmpty(path)) {

            File f = new File(path);
            if (f.isFile() && f.exists()) {
                result = f.delete();
            }
        }

        return result;
    }

    /**
     * Always writes JPEG at quality 100, whatever the file extension; a missing directory or a
     * write error is printed, not thrown.
     */
    public static void saveBitmap(Bitmap bitmap, String filePath) {
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * BitmapFactory returns null when the file is missing or cannot be decoded.
     */
    public static Bitmap decodeBitmap(String filePath) {
        return BitmapFactory.decodeFile(filePath);
    }

    /**
     * The name is fixed in the app cache directory, so every call returns the same path and a new
     * picture overwrites the last one.
     */
    public static String getTempPicPath(Context context) {
        File tempFile = new File(context.getCacheDir(), "temp_pic");
        return tempFile.getAbsolutePath();
    }

    public static String getMusicDir() {
        return musicDir;
    }

    /**
     * If the URL has a dot after its last separator ('/' on Android), the extension is split off.
     * The rest gets ':' to '+', '/' to '_' and '.' to '-', and the extension is put back, so
     * "a:/b.c/d.mp3" becomes "a+_b-c_d.mp3". Otherwise the whole URL is rewritten the same way, so
     * "a:/b.c/d" becomes "a+_b-c_d". The result then goes to Md5Util.hashString.
     */
    private static String toCacheFileName(String url) {
        int lastPoint = url.lastIndexOf(".");
        int lastSlash = url.lastIndexOf(File.separator);
        if (lastPoint == -1 || lastSlash == -1 || lastPoint <= lastSlash) {
            return Md5Util.hashString(url.replace(":", "+").replace("/", "_").replace(".", "-"));
        } else {
            String extension = url.substring(lastPoint);
            return Md5Util.hashString(url.substring(0, lastPoint).replace(":", "+").replace("/", "_").replace(".", "-") + extension);
        }
    }

    /**
     * Same naming as the music cache, but under downloadMusicDir.
     */
    public static String getDownloadMusicPath(String url) {
        return downloadMusicDir + File.separator + toCacheFileName(url);
    }
}

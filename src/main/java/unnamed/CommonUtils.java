/*
 * Gathers static helpers: finding the current process name by polling the running-process list,
 * checking whether a package is installed, detecting and weighing characters in the U+4E00–U+9FA5
 * range, splitting "a:b" text, and lazily creating one shared main-thread Handler. The only shared
 * state is that Handler and the lock guarding its creation.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class CommonUtils {


    private static Object lock = new Object();
    private static Handler mainHandler;

    /**
     * Blocks the caller until the process list holds an entry whose pid matches this process,
     * polling every 100 ms. An interrupt is printed and polling goes on, so the method returns
     * only with a non-empty name.
     */
    public static final String getCurrentProcessName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String processName = null;

        // 进程列表中暂未找到当前进程时，等待后重试
        while (true) {
            for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                if (process.pid == android.os.Process.myPid()) {
                    processName = process.processName;
                    break;
                }
            }

            if (!TextUtils.isEmpty(processName)) {
                return processName;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * A NameNotFoundException means the package is not installed; flags 0 ask for no extra package
     * details.
     */
    static boolean isPackageInstalled(Context context, String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return packageInfo != null;
    }

    public static boolean isWeChatInstalled(Context context) {
        return isPackageInstalled(context, "com.tencent.mm");
    }

    /**
     * Returns true at the first character in range; null or empty input gives false.
     */
    public static boolean containsChinese(String s) {
        boolean result = false;
        if (s != null) {
            char[] charArray = s.toCharArray();
            for (char c : charArray) {
                if (isChineseChar(c)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    private static boolean isChineseChar(char c) {
        // Both bounds are inclusive, so U+4E00 and U+9FA5 both count.
        return c >= 0x4E00 && c <= 0x9FA5;
    }

    /**
     * Double-checked so the Handler, bound to the main Looper, is built once even when first
     * requested from several threads.
     */
    public static Handler getMainHandler() {
        if (mainHandler == null) {
            synchronized (lock) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return mainHandler;
    }


    /**
     * Returns the parts only when the text splits into exactly two. "10:30" gives ["10","30"],
     * while "1:2:3", "1030" and null give null. "10:" also gives null because split drops trailing
     * empty strings.
     */
    public static String[] splitPair(String timeText) {
        if (timeText!=null){
            String[] spilt = timeText.split(":");
            if(spilt.length == 2){

                return spilt;
            }
        }

        return null;
    }


    /**
     * 根据规则计算字符串的长度
     * 规则：1个汉字 = 1，其他字符 = 0.5，结果向上取整
     */
    public static double getTextWidth(String input) {
        // Input must not be null. Example: "ab中" sums 0.5 + 0.5 + 1 = 2.0, and "abc" sums 1.5,
        // which ceil turns into 2.0.
        double length = 0;
        for (int i = 0; i < input.length(); i++) {
            String text = input.substring(i, i + 1);
            if (text.matches("[\u4E00-\u9FA5]")) {
                length = length + 1;
            } else {
                length = length + 0.5;
            }
        }
        return Math.ceil(length);
    }

}

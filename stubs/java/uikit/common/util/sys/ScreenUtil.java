// Stand-in for the NIM UIKit's ScreenUtil (UIKit is embedded as source, but its own classes
// are not in the tree): screen-density conversions.
package uikit.common.util.sys;

import android.content.res.Resources;

/** Stand-in for NIM UIKit's ScreenUtil: dp to px with the screen's density. */
public final class ScreenUtil {

    public static int dip2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}

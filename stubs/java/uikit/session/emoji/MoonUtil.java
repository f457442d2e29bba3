package uikit.session.emoji;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/** Stand-in for NIM UIKit's MoonUtil: sets the text as is (no emoji images). */
public final class MoonUtil {

    public static void identifyFaceExpression(Context context, View textView, String value, int align) {
        if (textView instanceof TextView) {
            ((TextView) textView).setText(value);
        }
    }
}

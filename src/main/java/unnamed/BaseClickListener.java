/*
 * Debounces taps by comparing each tap's elapsed-realtime clock value against the last accepted
 * one. Subclasses put their work in onViewClick, which runs only for accepted taps.
 */
package unnamed;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores a tap coming within 500 ms of the last one it let through.
 */
public abstract class BaseClickListener implements View.OnClickListener {

    /**
     * Starting at -500 lets the first tap through even when the clock reads under 500 ms just
     * after boot.
     */
    private long lastClick = -500;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // Taps at 1000, 1300 and 1600 ms: 1300 is dropped, and 1600 passes because it is 600 ms
        // after 1000.
        if (now - lastClick >= 500) {
            lastClick = now;
            onViewClick(v);
        }
    }

    public abstract void onViewClick(View v);
}

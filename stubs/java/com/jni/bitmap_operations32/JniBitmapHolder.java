// Stand-in for the JNI bitmap holder of AndroidJniBitmapOperations (native code, on no registry):
// the same operations on a held copy, in plain Java Bitmap calls.
package com.jni.bitmap_operations32;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class JniBitmapHolder {

    private Bitmap bitmap;

    /** Stores a copy of the bitmap (the caller may recycle its own). */
    public synchronized JniBitmapHolder storeBitmap(Bitmap source) {
        free();
        bitmap = source.copy(Bitmap.Config.ARGB_8888, false);
        return this;
    }

    /** Crops the held bitmap to left, top, right, bottom (clamped to its bounds). */
    public synchronized void cropBitmap(int left, int top, int right, int bottom) {
        if (bitmap == null) return;
        left = Math.max(0, left);
        top = Math.max(0, top);
        right = Math.min(bitmap.getWidth(), right);
        bottom = Math.min(bitmap.getHeight(), bottom);
        if (right <= left || bottom <= top) return;
        replace(Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top));
    }

    /** Rotates 90 degrees clockwise. */
    public void rotateBitmapCw90() {
        rotate(90);
    }

    /** Rotates 90 degrees counter-clockwise. */
    public void rotateBitmapCcw90() {
        rotate(-90);
    }

    /** Rotates 180 degrees. */
    public void rotateBitmap180() {
        rotate(180);
    }

    /** A copy of the held bitmap, or null when none is held. */
    public synchronized Bitmap getBitmap() {
        return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /** The held bitmap itself; the holder lets go of it. */
    public synchronized Bitmap getBitmapAndFree() {
        Bitmap result = bitmap;
        bitmap = null;
        return result;
    }

    private synchronized void rotate(float degrees) {
        if (bitmap == null) return;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        replace(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    private void replace(Bitmap next) {
        if (next != bitmap) free();
        bitmap = next;
    }

    private void free() {
        if (bitmap != null) bitmap.recycle();
        bitmap = null;
    }
}

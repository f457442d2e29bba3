package unnamed;

import android.graphics.Bitmap;

/**
 * A pool that can be used to re-use {@link android.graphics.Bitmap}s.
 */
public interface BitmapPool {

  /**
   * Adds the given {@link Bitmap} to the pool and returns whether it was added.
   */
  public boolean put(Bitmap bitmap);

  /**
   * Returns a {@link Bitmap} of the specified dimensions from the pool.
   */
  public Bitmap get(int width, int height, Bitmap.Config config);

  /**
   * Returns a {@link Bitmap} of the specified dimensions from the pool
   * without clearing its pixels.
   */
  public Bitmap getDirty(int width, int height, Bitmap.Config config);

  /**
   * Empties the pool
   */
  public void clearMemory();

  /**
   * Reduce the size of the pool based on the given level.
   *
   * @param level An integer indicating the severity of the memory trim as one
   *              of the levels defined in {@link android.content.ComponentCallbacks2}
   */
  public void trimMemory(int level);
}

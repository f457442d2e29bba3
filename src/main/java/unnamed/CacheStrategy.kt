/*
 * Glide request options shared by loads that must bypass caching.
 */
package unnamed

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

object CacheStrategy {

    /** For files rewritten at the same path (e.g. the share screenshot): never from a cache. */
    val PRESET: RequestOptions = RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
}

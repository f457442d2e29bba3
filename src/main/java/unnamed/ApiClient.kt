/*
 * Keeps one Retrofit instance for the whole app. It adapts calls to RxJava Observables and
 * converts bodies with Gson.
 */
package unnamed

import com.tornenor.main.R
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit client for the backend named by R.string.api_base_url. Model fields take
 * their JSON names from @SerializedName.
 */
object ApiClient {

    /**
     * Built on the first createRetrofit call, which also reads the base URL then, and then reused.
     * Kotlin's default lazy is synchronized, so every caller gets the same instance.
     */
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(AppContext.get().getString(R.string.api_base_url))
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    fun createRetrofit(): Retrofit = retrofit
}

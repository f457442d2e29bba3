/*
 * Retrofit call that posts string parameters, in key order, as a JSON body and emits a typed
 * response holding a list of strings.
 */
package com.tornenor.main.share.services

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import java.util.TreeMap
import rx.Observable
import unnamed.TypedResponse

interface ShareService {

    @Headers("Content-Type: application/json;")
    @POST("api/v1.0/song/song-share")
    fun songShare(@Body params: TreeMap<String, String>): Observable<TypedResponse<List<String>>>

}

/*
 * Retrofit POST that sends a sorted String map as a JSON body and returns an Observable of a
 * ComResponse holding a string list.
 */
package com.telbenex.main.share.services

import com.telbenex.main.common.dtos.ComResponse
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import rx.Observable
import java.util.TreeMap

interface ShareService {
    // 分享歌曲
    @POST("api/v1.0/song/song-share")
    @Headers("Content-Type: application/json;")
    fun songShare(@Body params: TreeMap<String, String>): Observable<ComResponse<List<String>>>
}

/*
 * Declares a Retrofit endpoint that posts a JSON map body to the comment like-list path. It emits
 * the parsed like-notice page through an RxJava Observable.
 */
package com.tornenor.main.relation.services

import java.util.TreeMap

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

import rx.Observable
import unnamed.LikeNoticePage
import unnamed.TypedResponse

interface LikeNoticeService {

    @Headers("Content-Type: application/json;")
    @POST("api/v1.0/user/comment/like-list")
    fun getLikeList(@Body body: TreeMap<String, Any?>): Observable<TypedResponse<LikeNoticePage>>

}

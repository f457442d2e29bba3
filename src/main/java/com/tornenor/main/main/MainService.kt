/*
 * Declares the Retrofit endpoints for the main screens: discover modules, song lists and
 * recommendations, collect and heard marks, comments with likes and deletion, barrages and single
 * song info. Every call is a JSON POST whose body is a TreeMap, which iterates its keys in sorted
 * order, and each returns an RxJava 1 Observable of a TypedResponse wrapping the payload type.
 * Callers build the proxy through Retrofit's create and pick their own schedulers, as
 * DiscoverFragment does.
 */
package com.tornenor.main.main

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import rx.Observable
import unnamed.ApiData
import unnamed.TypedResponse
import unnamed.CommentItem
import unnamed.CommentPage
import unnamed.MusicResponse
import unnamed.RecommendResponse
import unnamed.SongComment
import unnamed.MusicItem
import java.util.TreeMap

interface MainService {
    /**
     * Paths without a leading slash resolve relative to the path of the Retrofit base URL, while
     * paths starting with a slash, such as the song list below, replace that path from the host
     * root.
     */
    @POST("api/v1.0/modules/index")
    @Headers("Content-Type: application/json;")
    fun getDiscover(@Body body: TreeMap<String, String>): Observable<TypedResponse<RecommendResponse>>

    @POST("api/v1.0/modules/songs")
    @Headers("Content-Type: application/json;")
    fun getModules(@Body body: TreeMap<String, String>): Observable<TypedResponse<MusicResponse>>

    @POST("api/v1.0/song/recommend")
    @Headers("Content-Type: application/json;")
    fun getRecommend(@Body body: TreeMap<String, String>): Observable<TypedResponse<MusicResponse>>

    @POST("/api/v1.0/song/list")
    @Headers("Content-Type: application/json;")
    fun musicList(@Body body: TreeMap<String, Any>): Observable<TypedResponse<MusicResponse>>

    /**
     * 收藏接口
     */
    @POST("/api/v1.0/user/collect")
    @Headers("Content-Type: application/json;")
    fun updateCollect(@Body body: TreeMap<String, String>): Observable<TypedResponse<List<ApiData>>>

    @POST("/api/v1.0/user/heard")
    @Headers("Content-Type: application/json;")
    fun updateHeard(@Body body: TreeMap<String, String>): Observable<TypedResponse<List<ApiData>>>


    @POST("api/v1.0/user/comment/destroy")
    @Headers("Content-Type: application/json;")
    fun deleteComment(@Body body: TreeMap<String, String>): Observable<TypedResponse<List<ApiData>>>

    @POST("api/v1.0/user/comment/like")
    @Headers("Content-Type: application/json;")
    fun updateCommentLikeStatus(@Body body: TreeMap<String, Any>): Observable<TypedResponse<List<ApiData>>>

    @POST("/api/v1.0/song/comments")
    @Headers("Content-Type: application/json;")
    fun getComments(@Body body: TreeMap<String, Any>): Observable<TypedResponse<CommentPage>>

    @POST("/api/v1.0/user/comment")
    @Headers("Content-Type: application/json;")
    fun insertComment(@Body body: TreeMap<String, String>): Observable<TypedResponse<CommentItem>>


    @POST("/api/v1.0/song/barrages")
    @Headers("Content-Type: application/json;")
    fun getBarrages(@Body body: TreeMap<String, String>): Observable<TypedResponse<List<SongComment>>>


    @POST("/api/v1.0/song/info")
    @Headers("Content-Type: application/json;")
    fun getPushMusic(@Body body: TreeMap<String, Any>): Observable<TypedResponse<MusicItem>>


}

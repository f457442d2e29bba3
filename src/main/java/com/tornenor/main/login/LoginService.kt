/*
 * Declares Retrofit endpoints for WeChat login and for user, follow, report and song data. Each
 * one POSTs a JSON body built from a TreeMap, which keeps its keys sorted, and returns an RxJava
 * Observable of TypedResponse. LoginActivity obtains it through ApiClient.createRetrofit().create
 * and calls login with a map holding only the WeChat code.
 */
package com.tornenor.main.login

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import rx.Observable
import unnamed.ApiData
import unnamed.TypedResponse
import unnamed.MusicResponse
import unnamed.UserAccount
import java.util.TreeMap

interface LoginService {
    //登录
    @POST("api/v1.0/auth/wechat")
    @Headers("Content-Type: application/json;")
    fun login(@Body params: TreeMap<String, String?>): Observable<TypedResponse<UserAccount?>>

    //关注
    @POST("api/v1.0/user/attention")
    @Headers("Content-Type: application/json;")
    fun attentionOther(@Body params: TreeMap<String, Any>): Observable<TypedResponse<MutableList<ApiData>?>>

    //用户信息
    @POST("api/v1.1/user/show")
    @Headers("Content-Type: application/json;")
    fun userInfo(@Body params: TreeMap<String, Any>): Observable<TypedResponse<UserAccount?>>

    //更新用户信息
    @POST("api/v1.0/user/update")
    @Headers("Content-Type: application/json;")
    fun updateUserInfo(@Body params: TreeMap<String, Any>): Observable<TypedResponse<ApiData?>>

    //举报他人
    @POST("api/v1.0/user/inform/create")
    @Headers("Content-Type: application/json;")
    fun createInform(@Body params: TreeMap<String, Any>): Observable<TypedResponse<MutableList<ApiData>?>>

    //他人上传的歌曲
    @POST("api/v1.0/user/show-upload-songs")
    @Headers("Content-Type: application/json;")
    fun getOnesUploadSongs(@Body params: TreeMap<String, Any>): Observable<TypedResponse<MusicResponse?>>

    //收藏歌曲
    @POST("api/v1.1/user/collect-songs")
    @Headers("Content-Type: application/json;")
    fun collectSongs(@Body params: TreeMap<String, Any>): Observable<TypedResponse<MusicResponse?>>

    //随机收藏歌曲
    @POST("api/v1.0/user/random/collect")
    @Headers("Content-Type: application/json;")
    fun getRandomSongs(@Body params: TreeMap<String, String>): Observable<TypedResponse<MusicResponse?>>

    //他人收藏歌曲
    @POST("/api/v1.0/user/other-collect")
    @Headers("Content-Type: application/json;")
    fun otherCollectSongs(@Body params: TreeMap<String, Any>): Observable<TypedResponse<MusicResponse?>>

    //他人信息
    @POST("/api/v1.0/user/other")
    @Headers("Content-Type: application/json;")
    fun otherUserInfo(@Body params: TreeMap<String, Any>): Observable<TypedResponse<UserAccount?>>
}

/*
 * Declares the Retrofit endpoints for WeChat login and user data. Each is a POST with a JSON body
 * and returns an RxJava Observable of the shared Response wrapper. Map bodies are TreeMaps, so
 * their keys serialize in sorted order. JvmSuppressWildcards keeps the Kotlin generic parameter
 * types free of wildcards for Retrofit.
 */
package com.telbenex.main.login

import com.telbenex.main.common.dtos.Data
import com.telbenex.main.common.dtos.Response
import com.telbenex.main.common.models.UpdateUserInfo

import java.util.TreeMap

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

import unnamed.AvatarUploadResult
import unnamed.MusicList
import rx.Observable

@JvmSuppressWildcards
interface LoginService {

    @Headers("Content-Type: application/json;")
    @POST("api/v1.0/auth/wechat")
    fun login(@Body map: TreeMap<String, String>): Observable<Response<AvatarUploadResult>>

    @Headers("Content-Type: application/json;")
    @POST("api/v1.0/user/update")
    fun updateUserInfo(@Body models: UpdateUserInfo): Observable<Response<Data>>

    /**
     * This path and the other-collect path begin with a slash, so Retrofit resolves them from the
     * host root rather than under the base URL path; the other paths are relative.
     */
    @Headers("Content-Type: application/json;")
    @POST("/api/v1.0/user/other")
    fun otherUserInfo(@Body map: TreeMap<String, Any>): Observable<Response<AvatarUploadResult>>
    //获取用户信息
    @Headers("Content-Type: application/json;")
    @POST("api/v1.1/user/show")
    fun userInfo(@Body map: TreeMap<String, Any>): Observable<Response<AvatarUploadResult>>
    //获取点赞的音乐
    @Headers("Content-Type: application/json;")
    @POST("api/v1.1/user/collect-songs")
    fun collectSongs(@Body map: TreeMap<String, Any>): Observable<Response<MusicList>>
    //获取别人点赞的音乐
    @Headers("Content-Type: application/json;")
    @POST("/api/v1.0/user/other-collect")
    fun otherCollectSongs(@Body map: TreeMap<String, Any>): Observable<Response<MusicList>>

}

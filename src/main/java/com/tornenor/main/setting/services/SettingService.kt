/*
 * Retrofit declarations of four POST calls under api/v1.0, each returning an RxJava Observable of
 * a TypedResponse. The two JSON calls send a TreeMap body, so fields go out in sorted key order.
 * The two multipart calls send one file part plus a plain "token" part.
 */
package com.tornenor.main.setting.services

import java.util.TreeMap

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import okhttp3.MultipartBody
import okhttp3.RequestBody
import rx.Observable

import unnamed.ApiData
import unnamed.AppConfig
import unnamed.TypedResponse
import unnamed.UserAccount

interface SettingService {

    /**
     * With Retrofit's RxJava adapter, no request is made until the returned Observable is
     * subscribed.
     */
    @Headers("Content-Type: application/json;")
    @POST("api/v1.0/user/feedback")
    fun feedback(@Body body: TreeMap<String, String>): Observable<TypedResponse<ApiData>>

    @Headers("Content-Type: application/json;")
    @POST("api/v1.0/boot/setting")
    fun setting(@Body body: TreeMap<String, String>): Observable<TypedResponse<AppConfig>>

    @Multipart
    @POST("api/v1.0/upload/user/avatar")
    fun uploadAvatar(@Part file: MultipartBody.Part, @Part("token") token: RequestBody): Observable<TypedResponse<UserAccount>>

    @Multipart
    @POST("api/v1.0/upload/log")
    fun uploadFile(@Part file: MultipartBody.Part, @Part("token") token: RequestBody): Observable<TypedResponse<ApiData>>

}

/*
 * Declares a Retrofit interface for settings-related API calls: two JSON POST endpoints whose body
 * is a key-sorted TreeMap, and a multipart avatar upload sending the file part alongside a token
 * part. Each call returns an RxJava Observable of a typed Response, and the request runs only when
 * subscribed.
 */
package com.telbenex.main.setting.services

import com.telbenex.main.common.dtos.Data
import com.telbenex.main.common.dtos.Response

import java.util.TreeMap

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

import unnamed.AvatarUploadResult
import unnamed.BootSetting
import okhttp3.MultipartBody
import rx.Observable
import okhttp3.RequestBody

interface SettingService {
    @Headers("Content-Type: application/json;")
    @POST("api/v1.0/boot/setting")
    fun setting(@Body body: TreeMap<String, String>): Observable<Response<BootSetting>>

    @Headers("Content-Type: application/json;")
    @POST("api/v1.0/user/feedback")
    fun feedback(@Body body: TreeMap<String, String>): Observable<Response<Data>>

    @POST("api/v1.0/upload/user/avatar")
    @Multipart
    fun uploadAvatar(@Part file: MultipartBody.Part,
                     @Part("token") token: RequestBody): Observable<Response<AvatarUploadResult>>

}

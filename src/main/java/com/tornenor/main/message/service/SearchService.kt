/*
 * Declares a Retrofit call that posts a key-sorted TreeMap as a JSON body to the user search path
 * and emits the typed account list as an RxJava Observable.
 */
package com.tornenor.main.message.service

import java.util.TreeMap

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

import unnamed.TypedResponse
import unnamed.UserAccountList
import rx.Observable

interface SearchService {

    @Headers("Content-Type: application/json;")
    @POST("api/v1.0/user/search")
    fun searchUser(@Body treeMap: TreeMap<String, String>): Observable<TypedResponse<UserAccountList>>

}

/*
 * Declares two Retrofit JSON POST endpoints for user relations. Both return their typed response
 * through an RxJava Observable.
 */
package com.tornenor.main.relation.services

import java.util.TreeMap

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

import rx.Observable
import unnamed.ApiData
import unnamed.TypedResponse
import unnamed.FanListResponse

interface RelationService {

    @Headers("Content-Type: application/json;")
    @POST("api/v1.0/user/show-fans-or-followers")
    fun showRelation(@Body body: TreeMap<String, String>): Observable<TypedResponse<FanListResponse>>

    @Headers("Content-Type: application/json;")
    @POST("api/v1.0/user/attention")
    fun attention(@Body body: TreeMap<String, Any?>): Observable<TypedResponse<List<ApiData>>>
}

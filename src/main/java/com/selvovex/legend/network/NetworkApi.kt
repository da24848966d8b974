/*
 * Declares the Retrofit endpoints behind the repositories: a fixed page holding firmware entries,
 * a file download, and a user registration post. Each call returns an RxJava Observable.
 */
package com.selvovex.legend.network

import com.selvovex.legend.ble.model.NetworkResponse
import com.selvovex.legend.model.FirmwareResponse
import com.selvovex.legend.model.RegisterUser
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

interface NetworkApi {
    @GET("acf/v3/pages/2829")
    fun getFirmwareList(): Observable<FirmwareResponse>

    @GET
    fun downloadFile(@Url url: String): Observable<Response<ResponseBody>>

    @POST("wp/v2/users/register")
    fun registerUser(@Body userInfo: RegisterUser): Observable<NetworkResponse>
}

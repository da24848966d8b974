/*
 * Builds a Retrofit client for the app's API root that decodes JSON with Gson and returns RxJava 2
 * types. Each call to getApi builds a new client.
 */
package com.selvovex.legend.network

import com.selvovex.legend.utils.Constants
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class NetworkService {

    fun getApi(): NetworkApi {
        return Retrofit.Builder()
            .baseUrl(Constants.API.apiRootURL)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(NetworkApi::class.java)
    }
}

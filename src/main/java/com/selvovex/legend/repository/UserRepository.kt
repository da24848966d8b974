/*
 * Posts a registration request and returns a new LiveData<Boolean> per call carrying its outcome.
 * It is true only when the response code is 200, and false for any other code or an error.
 */
package com.selvovex.legend.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.selvovex.legend.ble.model.NetworkResponse
import com.selvovex.legend.model.RegisterUser
import com.selvovex.legend.network.NetworkApi
import com.selvovex.legend.network.NetworkService
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class UserRepository {

    private val networkApi: NetworkApi? = NetworkService().getApi()

    fun registerUser(userInfo: RegisterUser ): LiveData<Boolean> {

        val registerState = MutableLiveData<Boolean>()

        // With a null networkApi nothing is sent, and the returned LiveData never receives a
        // value.
        networkApi?.registerUser(userInfo)?.subscribeOn(Schedulers.newThread())?.subscribeWith(object :
            Observer<NetworkResponse> {
            override fun onComplete() {}

            override fun onSubscribe(d: Disposable) {}

            override fun onNext(t: NetworkResponse) {
                // postValue is needed because this callback arrives on the new thread, not the
                // main thread.
                registerState.postValue(t.code == 200)
            }

            override fun onError(e: Throwable) {
                registerState.postValue(false)
            }
        })

        return registerState

    }
}

/*
 * Fetches the firmware list and picks either the beta or the latest entry. It hands that entry to
 * FirmwareUpdateManager, then reports success or failure as a Boolean on a PublishSubject. A
 * PublishSubject does not replay, so a subscriber must attach before fetchFirmwareInfo runs or it
 * misses the result. Downloads are returned unsubscribed for the caller to run, while the fetch
 * subscription is held in a composite that clear() disposes.
 */
package com.selvovex.legend.repository

import com.selvovex.legend.ble.FirmwareUpdateManager
import com.selvovex.legend.model.FirmwareInfo
import com.selvovex.legend.model.FirmwareResponse
import com.selvovex.legend.network.NetworkApi
import com.selvovex.legend.network.NetworkService
import com.selvovex.legend.utils.Constants
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import okhttp3.ResponseBody
import retrofit2.Response

class FirmwareRepository {

    private val networkApi: NetworkApi? = NetworkService().getApi()
    private val composite = CompositeDisposable()

    private val observable = PublishSubject.create<Boolean>()

    val firmwareInfoObservable: PublishSubject<Boolean>
        get() = observable

    fun fetchFirmwareInfo() {

        // No observeOn follows, so the callbacks below run on this new thread rather than the main
        // thread.
        val firmwareObservable = networkApi?.getFirmwareList()?.subscribeOn(Schedulers.newThread())

        // If NetworkService gave no api, the safe calls above yield null and this !! throws.
        composite.add(firmwareObservable!!.subscribeWith(object : DisposableObserver<FirmwareResponse>() {
            override fun onNext(firmwareInfoList: FirmwareResponse) {
                val firmwareInfo: FirmwareInfo = if (Constants.betaAllowed) {
                    // Only index 0 is read, so an empty list throws here.
                    FirmwareInfo(firmwareInfoList.acf.firmwareBeta[0])
                } else {
                    FirmwareInfo(firmwareInfoList.acf.firmwareLatest[0])
                }

                FirmwareUpdateManager.setFirmwareInfo(firmwareInfo)

                // True is emitted only after FirmwareUpdateManager holds the info, so a listener
                // can start the update at once.
                observable.onNext(true)
            }

            override fun onError(e: Throwable) {
                // A failure becomes false instead of an error, so the subject never terminates and
                // can report later fetches.
                observable.onNext(false)
            }

            override fun onComplete() {}
        }))


    }

    fun getFirmware(url: String): Observable<Response<ResponseBody>>? {
        return networkApi?.downloadFile(url)
    }

    fun clear() {
        // Once disposed, the composite disposes anything added later, so fetching on this instance
        // ends here.
        composite.dispose()
        composite.clear()
    }

}

/*
 * Drives a slider screen that sets LED and power levels over BLE. The send methods encode a value
 * into a LightCommand or PowerCommand and pass it to BleCommandManager. registerBlercsResponse
 * subscribes to the LED, power and connection streams and posts their non-null values into
 * LiveData that the getters expose. unregisterObserver, also run from onCleared, ends those
 * subscriptions.
 */
package com.selvovex.legend.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.selvovex.legend.ble.BTConnectionState
import com.selvovex.legend.ble.BleCommandManager
import com.selvovex.legend.ble.BleTransport
import com.selvovex.legend.ble.bleUtil.MyLog
import com.selvovex.legend.ble.model.LightCommand
import com.selvovex.legend.ble.model.PowerCommand
import io.reactivex.disposables.CompositeDisposable

class SliderViewModel : ViewModel() {

    private val TAG = SliderViewModel::class.qualifiedName

    private val powerLiveData = MutableLiveData<Int>()
    private var btLiveData = MutableLiveData<BTConnectionState>()
    private val ledLiveData = MutableLiveData<Int>()

    private var disposable : CompositeDisposable? = null

    fun sendLightCommand(isRead:Boolean, pro:Int){
        val lightCommand = LightCommand(isRead).apply {
            generateInputData(pro)
        }
        BleCommandManager.sendCommand(lightCommand)
    }

    /**
     * index is encoded by PowerCommand.generateInputData; the device's answer returns through
     * powerLiveData, not as a result here.
     */
    fun sendPowerCommand(isRead:Boolean, index:Int){
        val powerCommand = PowerCommand(isRead).apply {
            generateInputData(index)
        }
        BleCommandManager.sendCommand(powerCommand)
    }



    fun registerBlercsResponse(){

        // A new container is made on each call, so unregisterObserver disposes only the
        // subscriptions from the latest registration.
        disposable = CompositeDisposable()

        disposable?.add(BleCommandManager.getLEDResponseObservable().subscribe({


            if(it != null)
            {
                ledLiveData.postValue(it)
            }



        }, {

            MyLog.e(javaClass,"error : $it")
        }))

        disposable?.add(BleCommandManager.getPowerResponseObservable().subscribe({

            if(it != null)
            {
                powerLiveData.postValue(it)
            }


        }, {

            MyLog.e(javaClass,"error : $it")
        }))

        // Connection state changes are forwarded only when non-null, so btLiveData keeps its last
        // known state.
        disposable?.add(BleTransport.getInstance().btObservable.subscribe({

            if(it != null)
                btLiveData.postValue(it)


        }, {

            MyLog.e(javaClass,"error : $it")
        }))



    }

    /**
     * After dispose the container cannot accept subscriptions, which is why the field is reset to
     * null.
     */
    fun unregisterObserver(){
        disposable?.dispose()
        disposable?.clear()
        disposable = null
    }

    fun getLedState():LiveData<Int>{
        return ledLiveData
    }

    fun getPowerState():LiveData<Int>{
        return powerLiveData
    }

    fun getBLEState(): MutableLiveData<BTConnectionState>?{
        return btLiveData
    }


    override fun onCleared() {
        unregisterObserver()
        super.onCleared()
    }
}

/*
 * Bridges a settings screen to the BLE and firmware singletons. The send methods build
 * LightCommand, PowerCommand or BootLoaderVersionCommand objects and pass them to
 * BleCommandManager. The device's replies are not returned by those calls: registerBlercsResponse
 * subscribes to six RxJava streams and copies each emission into a private MutableLiveData that a
 * getter exposes. registerBlercsResponse must run before observers see any reply, and
 * unregisterObserver, also called from onCleared, ends every subscription.
 */
package com.selvovex.legend.viewmodel

import android.bluetooth.BluetoothDevice
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.selvovex.legend.ble.BTConnectionState
import com.selvovex.legend.ble.BleCommandManager
import com.selvovex.legend.ble.BleController
import com.selvovex.legend.ble.BleTransport
import com.selvovex.legend.ble.FirmwareUpdateManager
import com.selvovex.legend.ble.bleUtil.MyLog
import com.selvovex.legend.ble.model.BootLoaderVersionCommand
import com.selvovex.legend.ble.model.LightCommand
import com.selvovex.legend.ble.model.PowerCommand
import com.selvovex.legend.model.BootloaderVersion
import com.selvovex.legend.repository.FirmwareRepository
import io.reactivex.disposables.CompositeDisposable

class SettingViewModel : ViewModel() {

    private val ledLiveData = MutableLiveData<Int>()
    private val versionLiveData = MutableLiveData<BootloaderVersion>()
    private val firmwareRepository: FirmwareRepository = FirmwareRepository()
    private val systemVersionLiveData = MutableLiveData<Boolean>()
    private val connectionLiveData = MutableLiveData<BTConnectionState>()
    private val deviceListLiveData = MutableLiveData<List<BluetoothDevice>>()
    private val progressUpdate = MutableLiveData<Int>()

    /**
     * Holds every subscription made by registerBlercsResponse, and is null before registration and
     * after unregisterObserver.
     */
    private var disposable : CompositeDisposable? = null

    /**
     * Builds a read or write LightCommand, lets it encode pro as its input data, then sends it;
     * the reply later reaches ledLiveData through the LED response stream.
     */
    fun sendLightCommand(isRead:Boolean, pro:Int){
        val lightCommand = LightCommand(isRead).apply {
            generateInputData(pro)
        }
        BleCommandManager.sendCommand(lightCommand)
    }

    fun getLedState():LiveData<Int> {
        return ledLiveData
    }

    fun getBootLoaderVersion():LiveData<BootloaderVersion>{
        return versionLiveData
    }

    fun getBootLoaderVersion2():LiveData<BootloaderVersion>{
        return versionLiveData
    }

    /**
     * Only requests the version; the answer arrives in versionLiveData once registerBlercsResponse
     * has subscribed.
     */
    fun getVersionInfo(){
        val versionCommand = BootLoaderVersionCommand(true)
        BleCommandManager.sendCommand(versionCommand)
    }


    /**
     * Starts the repository's firmware lookup; its Boolean outcome is delivered through
     * firmwareInfoObservable to systemVersionLiveData.
     */
    fun fetchVersionInfo(){
        firmwareRepository.fetchFirmwareInfo()
    }

    fun getSystemVersionInfo():LiveData<Boolean>{
        return systemVersionLiveData
    }




    fun registerBlercsResponse(){

        disposable = CompositeDisposable()

        // Each subscription pairs a handler that uses postValue, so emissions from any thread
        // reach observers on the main thread, with an error handler that only logs, so a failed
        // stream stops updating its LiveData without crashing.
        disposable?.add(BleTransport.getInstance().btObservable.subscribe({
            connectionLiveData.postValue(it)
        }, {

            MyLog.e(javaClass,"error : $it")
        }))


        disposable?.add(firmwareRepository.firmwareInfoObservable.subscribe({
            // True when firmware info was stored, false when the request failed.
            systemVersionLiveData.postValue(it)
        }, {
            MyLog.e(javaClass,"error : $it")
        }))


        disposable?.add(BleCommandManager.getLEDResponseObservable().subscribe({

            // Null replies are skipped, so observers keep the last LED value.
            if(it != null){
                ledLiveData.postValue(it)
            }


        }, {

            MyLog.e(javaClass,"error : $it")
        }))



        disposable?.add(BleCommandManager.getVersionObservable().subscribe({
            if(it != null)
                versionLiveData.postValue(it)


        }, {
            MyLog.e(javaClass,"error : $it")
        }))

        disposable?.add(BleController.deviceList.subscribe({
            deviceListLiveData.postValue(it)
        }, {
            MyLog.e(javaClass,"error : $it")
        }))



        disposable?.add(FirmwareUpdateManager.getProgressObservable().subscribe({
            progressUpdate.postValue(it)
        }, {
            MyLog.e(javaClass,"error : $it")
        }))


    }

    /**
     * Disposing cancels all subscriptions and leaves the container unusable, so the field is
     * nulled and the next registerBlercsResponse builds a fresh one.
     */
    fun unregisterObserver(){
        disposable?.dispose()
        disposable?.clear()
        disposable = null
    }

    /**
     * Ends the BLE and repository subscriptions when the ViewModel is destroyed, so nothing posts
     * to it afterwards.
     */
    override fun onCleared() {
        unregisterObserver()
        super.onCleared()
    }





    fun getDeviceList():LiveData<List<BluetoothDevice>>{
        return deviceListLiveData
    }

    fun connectDevice(device:BluetoothDevice){
        BleController.connectDevice(device)
    }

    fun startFirmwareUpdate(){
        FirmwareUpdateManager.startUpdate()
    }

    fun getConnectionState():LiveData<BTConnectionState>{
        return connectionLiveData
    }

    fun getSavedDevice(): BluetoothDevice? {
        return FirmwareUpdateManager.getSavedDevice()
    }

    fun disconnect(){
        BleTransport.getInstance().disconnect()
    }

    fun isNewerVersion():Boolean{
        return FirmwareUpdateManager.isNewerVesion()
    }

    /**
     * Sends a read-mode light command without calling generateInputData, so the LED state is
     * queried rather than set.
     */
    fun sendLightCommand(){
        val lightCommand = LightCommand(true)
        BleCommandManager.sendCommand(lightCommand)
    }

    fun sendPowerCommand(){
        val powerCommand = PowerCommand(true)
        BleCommandManager.sendCommand(powerCommand)
    }

    /**
     * Returns the mutable type, so callers can post progress values as well as observe them.
     */
    fun updateProgress():MutableLiveData<Int>{
        return progressUpdate
    }

}

/*
 * Connects the BLE layer and the firmware repository to the UI by relaying connection state,
 * scanned devices and update progress into LiveData. It also drives the firmware update flow. On a
 * connection in bootloader mode, it sends a bootloader version query instead of posting the state.
 * The one-shot control observer then either reboots or fetches firmware info, and a successful
 * fetch starts FirmwareUpdateManager's update. registerObservers must run before that fetch for
 * its result to be seen, and unregisterObservers or onCleared drop both subscription groups.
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
import com.selvovex.legend.ble.model.BootloaderControlCommand
import com.selvovex.legend.ble.model.CommandId
import com.selvovex.legend.ble.model.LightCommand
import com.selvovex.legend.ble.model.PowerCommand
import com.selvovex.legend.repository.FirmwareRepository
import io.reactivex.disposables.CompositeDisposable

class ConnectViewModel : ViewModel() {

    /**
     * Long-lived subscriptions; null until registerObservers runs and again after
     * unregisterObservers.
     */
    private var disposable: CompositeDisposable? = null
    /**
     * Holds the single subscription to the bootloader version reply, dropped after its first
     * result or error.
     */
    private var controlDisposable: CompositeDisposable? = null

    private var btLiveData: MutableLiveData<BTConnectionState> = MutableLiveData()
    private val progressUpdate: MutableLiveData<Int> = MutableLiveData()

    private val bleTransport = BleTransport.getInstance()
    private var firmwareRepository = FirmwareRepository()
    private var deviceListData: MutableLiveData<List<BluetoothDevice>> = MutableLiveData()

    fun getBLEState(): MutableLiveData<BTConnectionState>? {
        return btLiveData
    }

    val deviceList: LiveData<List<BluetoothDevice>>
        get() = deviceListData

    fun updateProgress(): MutableLiveData<Int> {
        return progressUpdate
    }

    fun registerObservers() {
        // create composite for disposables
        disposable = CompositeDisposable()
        disposable?.add(BleTransport.getInstance().getBTObservable().subscribe({
            // In bootloader mode the connected state is withheld from the UI. The version reply is
            // instead handled by registerControlObserver's subscription.
            if (it == BTConnectionState.BLE_CONNECTION_CONNECTED && bleTransport.isBootLoaderMode) {
                val controlCommand = BootloaderControlCommand(false, CommandId.BOOTLOADER_CONTROL_VERSION)

                controlCommand.generateInputData()
                BleCommandManager.sendCommand(controlCommand)
            } else {
                btLiveData.postValue(it)
            }

        }, {
            MyLog.e(this::class.java, "error : $it")
        }))

        disposable?.add(firmwareRepository.firmwareInfoObservable
            .subscribe({
                // Only a successful fetch starts the update; false is ignored.
                if (it) {
                    FirmwareUpdateManager.startUpdate()
                }
            }, {
                MyLog.e(this::class.java, "error : $it")
            })
        )

        disposable?.add(FirmwareUpdateManager.getProgressObservable().subscribe({
            // postValue lets progress arrive from any thread.
            progressUpdate.postValue(it)
        }, {
            MyLog.e(this::class.java, "error : $it")
        }))

        disposable?.add(BleController.deviceList
            .subscribe({
                deviceListData.postValue(it)
            }, {
                MyLog.e(this::class.java, "error : $it")
            }))
    }

    private fun clearControlDisposable() {
        // The field is nulled after dispose and clear, so the next registerControlObserver starts
        // with a fresh composite.
        controlDisposable?.dispose()
        controlDisposable?.clear()
        controlDisposable = null
    }

    fun registerControlObserver() {

        controlDisposable = CompositeDisposable()

        controlDisposable?.add(BleCommandManager.getControlVersionObservable()
            .subscribe({
                // A status value of 1 triggers a reboot. Any other or missing status fetches
                // firmware info, whose result reaches the firmwareInfoObservable subscription in
                // registerObservers.
                if (it.bootloader?.fstatus?.value == 1) {
                    FirmwareUpdateManager.reboot()
                } else {
                    firmwareRepository.fetchFirmwareInfo()
                }
                // Unsubscribing after the first reply means later version replies are ignored
                // until registerControlObserver is called again.
                clearControlDisposable()
            }, {
                clearControlDisposable()
                MyLog.e(this::class.java, "error : $it")
            })
        )
    }

    fun unregisterObservers() {
        clearControlDisposable()
        disposable?.dispose()
        disposable?.clear()
        disposable = null
    }

    override fun onCleared() {
        // Ends the BLE and firmware subscriptions along with the ViewModel.
        unregisterObservers()
        super.onCleared()
    }

    fun connectDevice(device: BluetoothDevice) {
        BleController.connectDevice(device)
    }

    fun startScanning() {
        BleController.scanStart()
    }

    fun stopScanning() {
        BleController.scanStop()
    }

    fun disconnect() {
        BleTransport.getInstance().disconnect()
    }

    fun sendLightCommand() {
        BleCommandManager.sendCommand(LightCommand(true))
    }

    fun sendPowerCommand() {
        BleCommandManager.sendCommand(PowerCommand(true))
    }
}

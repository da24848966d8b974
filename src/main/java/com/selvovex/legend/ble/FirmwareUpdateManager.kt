/*
 * Drives a firmware update over BLE as one shared state machine. startUpdate subscribes to
 * connection-state and bootloader-reply streams, downloads the image named by the FirmwareInfo set
 * earlier, then either sends the bootloader-entry command or queries the bootloader version. Each
 * bootloader reply triggers the next command: version check, initialize, then repeated status
 * polls that name the block to send next, so the device paces the transfer. Progress percentages
 * go out through a PublishSubject, and the subscriptions are disposed only when the
 * BLE_BOOTLOADER_DISCONNECTED state arrives.
 */
package com.selvovex.legend.ble

import android.bluetooth.BluetoothDevice

import com.selvovex.legend.ble.bleUtil.MyLog
import com.selvovex.legend.ble.model.BootLoaderVersionCommand
import com.selvovex.legend.ble.model.BootloaderControlCommand
import com.selvovex.legend.ble.model.CommandId
import com.selvovex.legend.ble.model.UpdateFirmwareCommand
import com.selvovex.legend.model.BootloaderVersion
import com.selvovex.legend.model.FirmwareInfo
import com.selvovex.legend.repository.FirmwareRepository
import com.selvovex.legend.utils.Constants.UBLConstants.UBL_BLOCK_PER_READ
import com.selvovex.legend.utils.Constants.UBLConstants.UBL_BLOCK_SIZE
import com.selvovex.legend.utils.Constants.UBLConstants.UBL_HEADER_BLOCKS

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

/**
 * As an object, every field below is process-wide, so values from a previous run stay until they
 * are overwritten.
 */
object FirmwareUpdateManager {
    /**
     * Created by registerCommandResponse on each startUpdate and nulled by
     * unregisterCommandResponse; holds both stream subscriptions.
     */
    private var disposable: CompositeDisposable? = null
    private var lastDevice: BluetoothDevice? = null
    private var isUpdateProgress = false
    private var isUpdateSuccess = false
    /**
     * Supplied through setBootLoaderVersion; its firmwareDate is what isNewerVesion compares
     * against.
     */
    private var bootloaderVersion: BootloaderVersion? = null
    private var firmwareInfo: FirmwareInfo? = null
    private var repository = FirmwareRepository()

    private var totalSize = 0
    /**
     * Next block index to send; reset to 0 on BOOTLOADER_INITIALIZE, then overwritten by the block
     * number the device reports.
     */
    private var curBlock = 0
    private var blockCount = 0 // length / UBL_BLOCK_SIZE, rounded up

    /**
     * A PublishSubject replays nothing, so subscribers get only the percentages emitted after they
     * subscribe.
     */
    private var progressObserver: PublishSubject<Int> = PublishSubject.create()

    fun isUpdatingInProgress(): Boolean {
        return isUpdateProgress
    }

    /**
     * Precondition: setFirmwareInfo must be called first, or downloadFirmwareFile finds no
     * FirmwareInfo and nothing follows the state change. Subscriptions are registered before the
     * download so no reply or state change is missed.
     */
    fun startUpdate() {
        isUpdateProgress = true
        isUpdateSuccess = false
        lastDevice = BleTransport.getInstance().currentDevice
        BleTransport.getInstance().setBtState(BTConnectionState.BLE_FIRMWARE_UPDATE)
        registerCommandResponse()

        downloadFirmwareFile()
    }

    fun setBootLoaderVersion(bootloaderVersion: BootloaderVersion) {
        this.bootloaderVersion = bootloaderVersion
    }

    fun setFirmwareInfo(newVersion: FirmwareInfo) {
        firmwareInfo = newVersion
    }

    fun getProgressObservable() = progressObserver

    fun getUpdateSuccess() = isUpdateSuccess

    fun getSavedDevice() = lastDevice

    fun isUpdateFinished() = isUpdateProgress

    private fun startScanning() {
        BleController.scanStart()
    }

    /**
     * Fetches the image on a new thread and stores the bytes in firmwareInfo. If the device is not
     * in bootloader mode it sends the entry command, and a later CONNECTED state in bootloader
     * mode reaches checkVersion through the handler in registerCommandResponse. HTTP failure, an
     * empty body or a stream error all set BLE_BOOTLOADER_DISCONNECTED.
     */
    private fun downloadFirmwareFile() {
        firmwareInfo?.let {
            repository.getFirmware(it.url)?.run {
                subscribeOn(Schedulers.newThread())
                    .subscribe(Consumer { response ->
                        if (response.isSuccessful && response.body() != null) {
                            val data = response.body()?.bytes()
                            firmwareInfo?.initFirmwareData(data)
                            totalSize = data?.size!!
                            if (!BleTransport.getInstance().isBootLoaderMode) {
                                switchToBootLoader()
                            } else {
                                checkVersion()
                            }
                        } else {
                            BleTransport.getInstance().setBtState(BTConnectionState.BLE_BOOTLOADER_DISCONNECTED)
                        }
                    }, Consumer {
                        MyLog.e(FirmwareUpdateManager::class.java, "error : $it" )
                        BleTransport.getInstance().setBtState(BTConnectionState.BLE_BOOTLOADER_DISCONNECTED)
                    })
            }
        }
    }

    /**
     * Returns true only when both dates are present and the downloaded firmware's date is strictly
     * later than the bootloader's. Any missing value counts as not newer, so the decision then
     * rests on fstatus alone.
     */
    fun isNewerVesion(): Boolean {
        if (firmwareInfo?.date == null) {
            MyLog.e("FirmwareUpdateManager.isNewerVersion(): firmwareInfo.date is null => is NOT NewVersion")
            return false
        }

        if (bootloaderVersion == null) {
            MyLog.e("FirmwareUpdateManager.isNewerVersion(): bootloaderVersion is null => is NOT NewVersion")
            return false
        }

        val bootloaderFirmwareVersionDate = bootloaderVersion?.firmwareDate
        if (bootloaderFirmwareVersionDate == null) {
            // immediate fail
            MyLog.e("FirmwareUpdateManager.isNewerVersion(): bootloaderVersion?.firmwareDate is null => is NOT NewVersion")
            return false
        }

        return if (firmwareInfo?.date!! > bootloaderFirmwareVersionDate) {
            MyLog.e("FirmwareUpdateManager.isNewerVersion(): (firmwareInfo?.date!! > bootloaderFirmwareVersionDate) => is NewVersion")
            true
        } else {
            MyLog.e("FirmwareUpdateManager.isNewerVersion(): (firmwareInfo?.date!! <= bootloaderFirmwareVersionDate) => is NOT NewVersion")
            false
        }
    }

    /**
     * Connection states drive rescanning and teardown, while bootloader replies drive the command
     * sequence. Most reply branches send one follow-up command; sendPacket sends a batch and then
     * a status poll.
     */
    private fun registerCommandResponse() {
        disposable = CompositeDisposable()

        disposable?.run {
            add(
                BleTransport.getInstance()
                    .btObservable
                    .subscribe(
                        Consumer {
                            when (it) {
                                BTConnectionState.BLE_CONNECTION_CONNECTED -> {
                                    if (BleTransport.getInstance().isBootLoaderMode) {
                                        checkVersion()
                                    }
                                }
                                // A drop mid-update starts a scan; the reconnect, arriving as
                                // CONNECTED, resumes with checkVersion if the device is in
                                // bootloader mode.
                                BTConnectionState.BLE_CONNECTION_DISCONNECTED -> {
                                    startScanning()
                                }
                                // The only path here that clears isUpdateProgress and disposes the
                                // subscriptions.
                                BTConnectionState.BLE_BOOTLOADER_DISCONNECTED -> {
                                    isUpdateProgress = false
                                    unregisterCommandResponse()
                                }
                                else -> {
                                }
                            }
                        }
                    )
            )

            add(
                BleCommandManager.getControlVersionObservable()
                    .subscribe(
                        Consumer {
                            when (it.cmdId) {
                                CommandId.BOOTLOADER_CONTROL_VERSION -> {
                                    val vStatus = it.bootloader?.fstatus?.value

                                    // fstatus = 0 enable updating firmware
                                    var needUpdate = vStatus == 0
                                    // A newer downloaded image forces the update even when fstatus
                                    // is non-zero; otherwise the device is just rebooted.
                                    if (!needUpdate && isNewerVesion()) {
                                        needUpdate = true
                                    }

                                    if (needUpdate) {
                                        firmwareInfo?.run {
                                            // Ceiling division: for example, 1000 bytes with a
                                            // block size of 256 gives (1000 + 255) / 256 = 4
                                            // blocks, the last holding 232 bytes.
                                            blockCount = (rawData.size + UBL_BLOCK_SIZE - 1) / UBL_BLOCK_SIZE
                                            // TODO: - CHECK BLOCK COUNT

                                            BootloaderControlCommand(false, CommandId.BOOTLOADER_INITIALIZE).run {
                                                generateInputData()
                                                BleCommandManager.sendCommand(this)
                                            }
                                        }
                                    } else {
                                        reboot()
                                    }
                                }
                                CommandId.BOOTLOADER_INITIALIZE -> {
                                    // Starts from block 0; the status reply then names the block
                                    // the device actually wants.
                                    curBlock = 0
                                    checkStatus()
                                }
                                CommandId.BOOTLOADER_UPDATE_STATUS -> {
                                    val stat = it.bootloader?.status?.value
                                    // Status values not listed here send no further command,
                                    // leaving the sequence with nothing pending.
                                    when (stat) {
                                        0, 1, 3 -> { // NEXT
                                            it.bootloader?.blockNumber?.let {
                                                sendPacket(it)
                                            }
                                        }
                                        6, 8, 10 -> { // ERROR
                                            isUpdateSuccess = false
                                            finishUpdate()
                                        }
                                        7 -> { // SUCCESS
                                            isUpdateSuccess = true
                                            finishUpdate()
                                        }
                                        // Polls again instead of ending, so these statuses keep
                                        // asking until another value comes back.
                                        5, 9 -> { // ERROR
                                            checkStatus()
                                        }
                                    }
                                }
                                else -> {
                                }
                            }
                        },
                        Consumer { MyLog.e(FirmwareUpdateManager::class.java, "error : $it" ) })
            )
        }
    }

    /**
     * Disposes both subscriptions and drops the container so the next startUpdate builds a fresh
     * one.
     */
    private fun unregisterCommandResponse() {
        disposable?.run {
            dispose()
            clear()
        }
        disposable = null
    }

    private fun checkVersion() {
        BootloaderControlCommand(false, CommandId.BOOTLOADER_CONTROL_VERSION).run {
            generateInputData()
            BleCommandManager.sendCommand(this)
        }
    }

    /**
     * Sends a batch starting at the device-chosen block, then polls status so the next reply picks
     * where to continue.
     */
    private fun sendPacket(assignBlock: Int) {
        if (firmwareInfo == null) {
            return
        }

        curBlock = assignBlock
        // Inside the header only the blocks left up to UBL_HEADER_BLOCKS are sent, so the batch
        // stops at the header boundary; after it, UBL_BLOCK_PER_READ blocks go per batch.
        val count = if (curBlock < UBL_HEADER_BLOCKS) UBL_HEADER_BLOCKS - curBlock else UBL_BLOCK_PER_READ
        val length = firmwareInfo!!.rawData.size
        var actualcount = count
        // Clamps to the blocks remaining; if curBlock is already at or past blockCount the count
        // is zero or negative, and only the status poll goes out.
        if (blockCount - curBlock < count) {
            actualcount = blockCount - curBlock
        }

        for (counter in 0 until actualcount) {
            val myList = ArrayList<Byte>()
            // A two-byte little-endian block index precedes the data; for example, block 300 gives
            // the bytes 44 and 1.
            myList.add((curBlock % 256).toByte())
            myList.add((curBlock / 256).toByte())

            val dataOffset = curBlock * UBL_BLOCK_SIZE
            var dataLength = UBL_BLOCK_SIZE
            // The final block may be short: with 1000 bytes and a block size of 256, block 3
            // starts at 768 and carries 232 bytes.
            if (length < dataOffset + UBL_BLOCK_SIZE) {
                dataLength = length - dataOffset
            }

            for (counter in dataOffset until (dataOffset + dataLength)) {
                myList.add(firmwareInfo!!.rawData[counter])
            }

            val b = ByteArray(myList.size)

            for (counter in 0 until myList.size) {
                b[counter] = myList[counter]
            }

            // Advanced per packet so the next iteration builds the following block.
            curBlock++

            ByteBuffer().appendBytes(b)

            UpdateFirmwareCommand().run {
                generateInputData(b)
                BleCommandManager.sendCommand(this)

                // The percentage uses the end offset of the block just sent, so the last block
                // reports 100.
                val progress = dataOffset + dataLength
                progressObserver.onNext(((progress.toDouble() / length.toDouble()) * 100.0).toInt())
            }
        }

        checkStatus()
    }

    /**
     * The reply lands in the BOOTLOADER_UPDATE_STATUS branch, which keeps the transfer moving.
     */
    private fun checkStatus() {
        BootloaderControlCommand(false, CommandId.BOOTLOADER_UPDATE_STATUS).run {
            generateInputData()
            BleCommandManager.sendCommand(this)
        }
    }

    /**
     * Success and failure both end in a reboot; the caller sets isUpdateSuccess before calling
     * this.
     */
    private fun finishUpdate() {
        reboot()
    }

    /**
     * Used by downloadFirmwareFile when the device is not yet in bootloader mode.
     */
    private fun switchToBootLoader() {
        BootLoaderVersionCommand(false).also {
            it.generateInputData()
            BleCommandManager.sendCommand(it)
        }
    }

    /**
     * Sends the reboot command without changing any state held here.
     */
    fun reboot() {
        BootloaderControlCommand(false, CommandId.BOOTLOADER_REBOOT).run {
            generateInputData()
            BleCommandManager.sendCommand(this)
        }
    }
}

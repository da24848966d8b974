/*
 * Runs Bluetooth commands one at a time on the connect thread used by AppThread. sendCommand
 * queues a command, and executeCommand takes the head of the queue, sets isSending, arms a 500 ms
 * timeout and reads or writes through BleTransport. onWriteCompleted or onResponseReceived then
 * publishes the result to the matching subject and calls moveToNextCommand, which clears
 * isSending, cancels the timeout and starts the next command. The queue, wrapper and isSending are
 * shared by all of these and are changed inside runnables posted to the connect thread.
 */
package com.selvovex.legend.ble

import android.bluetooth.BluetoothGattCharacteristic
import com.selvovex.legend.ble.model.CommandId
import com.selvovex.legend.ble.model.CommandResponseItem
import com.selvovex.legend.ble.model.CommandWrapper
import com.selvovex.legend.ble.model.LightCommand
import com.selvovex.legend.ble.model.PowerCommand
import com.selvovex.legend.ble.model.ServiceId
import com.selvovex.legend.config.AppThread
import com.selvovex.legend.model.BootloaderVersion
import com.selvovex.legend.utils.Constants
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.ReplaySubject
import java.util.LinkedList
import java.util.UUID

object BleCommandManager {
    /**
     * Pending commands in arrival order: new ones are offered at the tail and executeCommand polls
     * from the head.
     */
    private val commandQueue: LinkedList<CommandWrapper>
    private var commandRunnable: Runnable? = null
    private val bleTransport: BleTransport
    /**
     * ReplaySubjects replay every earlier value to new subscribers, while PublishSubjects deliver
     * only later values.
     */
    private var powerObserverable: ReplaySubject<Int>
    private var ledObservable: ReplaySubject<Int>
    private var versionObservable: ReplaySubject<BootloaderVersion>
    private var bootloaderObservable: PublishSubject<Boolean> = PublishSubject.create()
    private var controlVersionObservable: PublishSubject<CommandResponseItem>
    private var updateFirmwareObserver: PublishSubject<Boolean> = PublishSubject.create()

    /**
     * The command in flight; the completion handlers read it to choose the subject that gets the
     * result, and it stays set until the next poll or clearQueue.
     */
    private var wrapper: CommandWrapper? = null

    private var workerRunnable: Runnable? = null

    /**
     * Handle of the posted timeout, cancelled together with timeoutRunnable.
     */
    private var tagetRunnable: Runnable? = null

    /**
     * This is a flag set when we are waiting for a command to respond
     */
    private var isSending: Boolean = false

    /**
     * This method is called before we execute a command
     * so that the command generated the same way when should be execute
     * @param command wrapped command
     */
    fun sendCommand(command: CommandWrapper) {
        // Enqueuing is posted to the connect thread instead of running on the caller's thread, so
        // the queue and isSending change there.
        workerRunnable = getRunnable(command)
        workerRunnable?.let {
            commandRunnable = AppThread.connectPost("send command : ${command.cmdId}", it)
        }
    }

    private fun getRunnable(command: CommandWrapper): Runnable {
        return Runnable {
            commandQueue.offer(command)
            // While a command is in flight the new one waits, and moveToNextCommand picks it up
            // later.
            if (isSending.not()) {
                executeCommand()
            }
        }
    }


    /**
     * With no completion within 500 ms, the current command goes to the tail for a retry and the
     * next one starts; for example, with A in flight and queue [B], the queue becomes [B, A] and B
     * runs.
     */
    private val timeoutRunnable = Runnable {
        wrapper?.let {
            commandQueue.offer(it)
        }
        moveToNextCommand()
    }

    private fun stopTimeoutRunnable() {
        AppThread.cancelConnectRunnable(timeoutRunnable)
        AppThread.cancelConnectRunnable(tagetRunnable)
    }

    /**
     * This method is called when we receive the confirmation of a command write
     */
    fun onWriteCompleted() {
        AppThread.connectPost("on write completed", Runnable {
            wrapper?.let {
                when (it.cmdId) {
                    CommandId.BOOTLOADER_VERSION -> {
                        bootloaderObservable.onNext(true)
                    }
                    // clearQueue sets wrapper to null, so the check below sees a null cmdId and
                    // still calls moveToNextCommand, which clears isSending with an empty queue.
                    CommandId.BOOTLOADER_REBOOT -> {
                        stopTimeoutRunnable()
                        clearQueue()
                    }
                    CommandId.BOOTLOADER_SEND_DATA -> {
                        updateFirmwareObserver.onNext(true)
                    }
                    CommandId.LED_INTENSITY -> {
                        val value: Int? = (wrapper as LightCommand).proValue
                        value?.let {
                            ledObservable.onNext(it)
                        }
                    }
                    CommandId.POWER -> {
                        val value: Int? = (wrapper as PowerCommand).index
                        value?.let {
                            powerObserverable.onNext(it)
                        }
                    }
                    else -> {}
                }
            }

            // After a BOOTLOADER_UPDATE_STATUS write, isSending stays true until its response or
            // the timeout advances the queue.
            if (wrapper?.cmdId != CommandId.BOOTLOADER_REBOOT && wrapper?.cmdId != CommandId.BOOTLOADER_UPDATE_STATUS) {
                moveToNextCommand()
            }
        })
    }

    fun onResponseReceived(characteristic: BluetoothGattCharacteristic,
                           response: ByteArray) {
        AppThread.connectPost("response received", Runnable {
            // A power increment characteristic update is handled as a power response,
            // unless a temperature threshold command is pending
            if (wrapper?.serviceId != ServiceId.TEMPERATURE_THRESHOLD && characteristic.uuid == UUID.fromString(Constants.Bluetooth.chPowerIncUUID)) {
                // For example, if a LED command is in flight, a notification on this
                // characteristic replaces it, so the bytes are parsed as a power value.
                wrapper = PowerCommand(false)
            }

            wrapper?.also {
                val res = it.handleResponseData(response)

                when (it.cmdId) {
                    CommandId.POWER -> {
                        res.intResponse?.let { value ->
                            powerObserverable.onNext(value)
                        }
                    }
                    CommandId.LED_INTENSITY -> {
                        res.intResponse?.let { value ->
                            ledObservable.onNext(value)
                        }
                    }
                    CommandId.BOOTLOADER_VERSION -> {
                        res.strResponse?.let { value ->
                            FirmwareUpdateManager.setBootLoaderVersion(value)
                            versionObservable.onNext(value)
                        }
                    }
                    // These three share one subject, so subscribers must tell them apart from the
                    // response item.
                    CommandId.BOOTLOADER_CONTROL_VERSION,
                    CommandId.BOOTLOADER_INITIALIZE,
                    CommandId.BOOTLOADER_UPDATE_STATUS -> {
                        controlVersionObservable.onNext(res)
                    }
                    else -> {}
                }
            }

            // Runs even when wrapper is null, so any response advances the queue.
            moveToNextCommand()
        })
    }

    /**
     * Move to the next command
     */
    fun moveToNextCommand() {
        clearAllExceptCmdQueue(true)
    }

    // Private methods
    /**
     * Execute a command
     */
    private fun executeCommand() {
        AppThread.connectPost("execute command", Runnable {
            // Extra calls while a command is in flight, or when the queue is empty, do nothing.
            if (isSending || commandQueue.size <= 0)
                return@Runnable

            isSending = true
            wrapper = commandQueue.poll()

            // Writes of the bootloader version command get no timeout
            if (!wrapper?.isRead!!) {
                // As a result, a timeout is armed for every read and for every write except
                // BOOTLOADER_VERSION.
                if (wrapper?.cmdId != CommandId.BOOTLOADER_VERSION) {
                    tagetRunnable = AppThread.connectPost("write timeout", timeoutRunnable, 500)
                }
            } else {
                tagetRunnable = AppThread.connectPost("write timeout", timeoutRunnable, 500)
            }

            if (wrapper?.isRead!!) {
                // A read passes only the service id, and its data comes back through
                // onResponseReceived.
                bleTransport.readCharacteristics(wrapper?.serviceId)
            } else {
                // If getInputData returns null nothing is written, and only an armed timeout
                // advances the queue.
                wrapper?.getInputData()?.let {
                    bleTransport.writeCharacteristics(it, wrapper?.serviceId, wrapper?.cmdId)
                }
            }
        })
    }

    private fun clearAllExceptCmdQueue(processNextCmd: Boolean) {
        //Ready for next cmd
        isSending = false
        stopTimeoutRunnable()
        if (processNextCmd) {
            executeCommand()
        }
    }

    /**
     * Leaves isSending and any armed timeout unchanged; the reboot path cancels the timeout
     * itself.
     */
    fun clearQueue() {
        wrapper = null
        commandQueue.clear()
    }

    init {
        commandQueue = LinkedList()

        powerObserverable = ReplaySubject.create()
        ledObservable = ReplaySubject.create()
        versionObservable = ReplaySubject.create()
        controlVersionObservable = PublishSubject.create()

        // Runs once, on first access to the object.
        bleTransport = BleTransport.getInstance()
    }

    fun getPowerResponseObservable(): ReplaySubject<Int> {
        return powerObserverable
    }

    fun getLEDResponseObservable(): ReplaySubject<Int> {
        return ledObservable
    }

    fun getVersionObservable(): ReplaySubject<BootloaderVersion> {
        return versionObservable
    }

    fun getControlVersionObservable(): PublishSubject<CommandResponseItem> {
        return controlVersionObservable
    }
}

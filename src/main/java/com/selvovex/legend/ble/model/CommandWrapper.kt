/*
 * The base for BLE commands. It pairs a service id, a command id and a read flag, holds the
 * payload that subclasses set, and decodes replies through handleResponseData.
 */
package com.selvovex.legend.ble.model

abstract class CommandWrapper(val serviceId: ServiceId,
                              val cmdId: CommandId,
                              val isRead: Boolean) {
    /**
     * Null until a subclass's generateInputData runs.
     */
    var inputBytes: ByteArray? = null
    var status: Boolean? = null
        set(value) {
            field = value
        }

    fun getInputData(): ByteArray? {
        return inputBytes
    }

    abstract fun handleResponseData(response: ByteArray): CommandResponseItem
}

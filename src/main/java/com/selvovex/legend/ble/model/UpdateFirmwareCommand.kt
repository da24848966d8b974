/*
 * A write-only bootloader data command that sends the caller's bytes unchanged and parses replies
 * into a BootloaderNotification.
 */
package com.selvovex.legend.ble.model

import com.selvovex.legend.model.BootloaderNotification

class UpdateFirmwareCommand: CommandWrapper(ServiceId.BOOTLOADER_DATA,
    CommandId.BOOTLOADER_SEND_DATA, false) {

    override fun handleResponseData(response: ByteArray): CommandResponseItem {
        val bootloaderNotification = BootloaderNotification(response)
        return CommandResponseItem(true, cmdId, null, null, bootloaderNotification)
    }

    fun generateInputData(data: ByteArray) {
        // Stores a reference to the caller's array, so later changes to that array change the
        // payload.
        this.inputBytes = data
    }
}

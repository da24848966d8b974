/*
 * A command on the bootloader control service whose id the caller chooses. generateInputData maps
 * that id to a one-byte opcode from BootloaderCommand, and any reply is parsed into a
 * BootloaderNotification inside a successful response item.
 */
package com.selvovex.legend.ble.model

import com.selvovex.legend.model.BootloaderNotification
import com.selvovex.legend.utils.Constants.BootloaderCommand

class BootloaderControlCommand(isRead: Boolean, cmdId: CommandId) :
    CommandWrapper(ServiceId.BOOTLOADER_CONTROL, cmdId, isRead) {

    override fun handleResponseData(response: ByteArray): CommandResponseItem {
        val bootloaderNotification = BootloaderNotification(response)
        return CommandResponseItem(true, cmdId, null, null, bootloaderNotification)
    }

    fun generateInputData() {
        inputBytes = ByteArray(1)
        // Ids without a branch here, such as BOOTLOADER_SEND_DATA, keep a one-byte payload of
        // zero.
        when (cmdId) {
            CommandId.BOOTLOADER_CONTROL_VERSION -> inputBytes!![0] = BootloaderCommand.getVersion
            CommandId.BOOTLOADER_REBOOT -> inputBytes!![0] = BootloaderCommand.reboot
            CommandId.BOOTLOADER_INITIALIZE -> inputBytes!![0] = BootloaderCommand.initialize
            CommandId.BOOTLOADER_UPDATE_STATUS -> inputBytes!![0] = BootloaderCommand.getStatus
            else -> { }
        }
    }
}

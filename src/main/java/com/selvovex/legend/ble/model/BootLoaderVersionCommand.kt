/*
 * A bootloader-service command for BOOTLOADER_VERSION. It can carry a fixed two-byte payload and
 * turns any reply into a BootloaderVersion inside a successful response item.
 */
package com.selvovex.legend.ble.model

import com.selvovex.legend.model.BootloaderVersion

class BootLoaderVersionCommand(isRead: Boolean):
    CommandWrapper(ServiceId.BOOTLOADER, CommandId.BOOTLOADER_VERSION, isRead) {
    override fun handleResponseData(response: ByteArray): CommandResponseItem {
        val bootloaderVersion = BootloaderVersion()
        bootloaderVersion.setData(response)
        return CommandResponseItem(true, cmdId, null, bootloaderVersion, null)
    }

    /**
     * inputBytes stays null until this runs.
     */
    fun generateInputData() {
        inputBytes = ByteArray(2).also {
            it[0] = 0x32
            it[1] = 0x6a
        }
    }
}

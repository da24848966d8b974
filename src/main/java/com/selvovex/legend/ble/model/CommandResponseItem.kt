/*
 * A parsed reply: a status, the command id, and one filled slot (integer, bootloader version or
 * notification), with the others null.
 */
package com.selvovex.legend.ble.model

import com.selvovex.legend.model.BootloaderNotification
import com.selvovex.legend.model.BootloaderVersion

data class CommandResponseItem (
    var status: Boolean,
    var cmdId: CommandId,
    var intResponse: Int?,
    var strResponse: BootloaderVersion?,
    var bootloader: BootloaderNotification?,
)

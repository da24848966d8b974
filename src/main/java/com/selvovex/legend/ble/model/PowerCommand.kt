/*
 * A power command sent on the TEMPERATURE_THRESHOLD service. It encodes an index as one byte and
 * decodes the reply as an int.
 */
package com.selvovex.legend.ble.model

import com.selvovex.legend.ble.bleUtil.Util

class PowerCommand(isRead: Boolean):
    CommandWrapper(ServiceId.TEMPERATURE_THRESHOLD, CommandId.POWER, isRead) {

    var index: Int? = null

    fun generateInputData(index: Int) {
        this.index = index
        // The index is masked to its low byte, so an index of 256 sends 0.
        inputBytes = ByteArray(1).also { it[0] = (this.index!! and 0xff).toByte() }
    }

    override fun handleResponseData(response: ByteArray): CommandResponseItem {
        return CommandResponseItem(true, cmdId, Util.byteArrayToInt(response), null, null)
    }
}

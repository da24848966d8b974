/*
 * An LED intensity command that sends a one-byte level and decodes the reply as an int.
 */
package com.selvovex.legend.ble.model

import com.selvovex.legend.ble.bleUtil.Util

class LightCommand(isRead: Boolean):
    CommandWrapper(ServiceId.LED_INTENSITY, CommandId.LED_INTENSITY, isRead) {

    var proValue: Int? = null

    override fun handleResponseData(response: ByteArray): CommandResponseItem {
        val value = Util.byteArrayToInt(response)
        return CommandResponseItem(true, cmdId, value, null, null)
    }

    fun generateInputData(pro: Int) {
        proValue = pro
        // Only the low eight bits are kept, so 300 (0x12C) becomes 0x2C, or 44.
        inputBytes = ByteArray(1).also { it[0] = (proValue!! and 0xff).toByte() }
    }
}

package com.selvovex.legend.ble

/**
 * A growing byte array that appended bytes go to the end of.
 */
class ByteBuffer {
    private var bytes = ByteArray(0)

    fun appendBytes(data: ByteArray): ByteBuffer {
        bytes += data
        return this
    }
}

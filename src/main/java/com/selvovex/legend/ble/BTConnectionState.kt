/*
 * Defines Bluetooth connection and firmware-update states, each tied to an integer code that
 * getState maps back to its state.
 */
package com.selvovex.legend.ble

enum class BTConnectionState(val code: Int) {
    BLE_CONNECTION_DISCONNECTED(0),
    BLE_BOOTLOADER_DISCONNECTED(0x02),
    BLE_CONNECTION_CONNECTED(0x01),
    BLE_SCANNING(0x10),
    BLE_CONNECTING(0x11),
    BLE_SCANNING_DONE(0x13),
    BLE_STATUS_UNKNOWN(0x30),
    BLE_FIRMWARE_UPDATE(0x40);

    companion object {
        fun getState(lookupVal: Int): BTConnectionState {
            // Throws IllegalArgumentException when no state has the code.
            return requireNotNull(values().firstOrNull { it.code == lookupVal })
        }
    }
}

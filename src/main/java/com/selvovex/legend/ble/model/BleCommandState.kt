/*
 * The outcome of a BLE command: either success or failure.
 */
package com.selvovex.legend.ble.model

enum class BleCommandState {
    BLE_COMMAND_SUCCESS,
    BLE_COMMAND_FAILED,
}

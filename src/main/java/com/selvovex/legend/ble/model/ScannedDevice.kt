/*
 * A found Bluetooth device with an isBootLoader flag that defaults to false.
 */
package com.selvovex.legend.ble.model

import android.bluetooth.BluetoothDevice

data class ScannedDevice (
    var device: BluetoothDevice,
    var isBootLoader: Boolean = false,
)

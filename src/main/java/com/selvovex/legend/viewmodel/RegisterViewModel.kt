/*
 * Exposes BleTransport's device name, read anew on each access, possibly null.
 */
package com.selvovex.legend.viewmodel

import androidx.lifecycle.ViewModel
import com.selvovex.legend.ble.BleTransport

class RegisterViewModel : ViewModel() {

    val deviceName: String?
        get() = BleTransport.getInstance().deviceName

}

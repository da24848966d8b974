/*
 * Operation ids. Every command subclass puts its own id in the response item it builds.
 */
package com.selvovex.legend.ble.model

enum class CommandId {
    LED_INTENSITY,
    POWER,
    BOOTLOADER_VERSION,
    BOOTLOADER_REBOOT,
    BOOTLOADER_CONTROL_VERSION,
    BOOTLOADER_INITIALIZE,
    BOOTLOADER_SEND_DATA,
    BOOTLOADER_UPDATE_STATUS,
}

/*
 * The service a command targets, which each subclass passes to CommandWrapper.
 */
package com.selvovex.legend.ble.model

enum class ServiceId {
    SYSTEM_INFO,
    TEMPERATURE,
    TEMPERATURE_THRESHOLD,
    LED_INTENSITY,
    SYSTEM_VOLTAGE,
    SYSTEM_CURRENT,
    BOOTLOADER,
    TEST,
    BOOTLOADER_CONTROL,
    BOOTLOADER_DATA,
}

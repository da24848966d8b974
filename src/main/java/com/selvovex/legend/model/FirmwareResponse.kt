package com.selvovex.legend.model

/**
 * Property name acf matches the JSON key, so it needs no SerializedName.
 */
data class FirmwareResponse(
        var acf:FirmwareGroup
)
// response data acf: firmware_latest, firmware_beta

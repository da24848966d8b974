/*
 * Gson model holding four firmware lists, each mapped from the JSON key in its SerializedName:
 * latest and beta, plus lux_ prefixed latest and beta.
 */
package com.selvovex.legend.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

data class FirmwareGroup(
    @SerializedName("firmware_latest")
    var firmwareLatest: ArrayList<FirmwareItem>,
    @SerializedName("firmware_beta")
    var firmwareBeta: ArrayList<FirmwareItem>,
    @SerializedName("lux_firmware_latest")
    var luxFirmwareLatest: ArrayList<FirmwareItem>,
    @SerializedName("lux_firmware_beta")
    var luxFirmwareBeta: ArrayList<FirmwareItem>)

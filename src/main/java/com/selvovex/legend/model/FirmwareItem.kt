/*
 * One firmware entry with a version and a file; only date may be null.
 */
package com.selvovex.legend.model

data class FirmwareItem(
        var version: String,
        var file:String,
        var date:String?
)

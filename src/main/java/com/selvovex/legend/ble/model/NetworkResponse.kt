/*
 * Pairs a numeric code with a message text.
 */
package com.selvovex.legend.ble.model

data class NetworkResponse (var code: Int, var message: String)

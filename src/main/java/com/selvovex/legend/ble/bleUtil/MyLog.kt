/*
 * Sends error-level messages to the Android log, tagged with the calling class's simple name or a
 * fixed app-wide tag.
 */
package com.selvovex.legend.ble.bleUtil

import android.util.Log

object MyLog {
    private const val TAG = "Legend"

    fun e(source: Class<*>, msg: String) {
        Log.e(source.simpleName, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }

    fun e(t: Throwable) {
        Log.e(TAG, t.message, t)
    }
}

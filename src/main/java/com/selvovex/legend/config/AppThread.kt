/*
 * Runs work on two Android message queues: a background HandlerThread named "connect-thread",
 * created once when the object is first used, and the main looper. Each post wraps the caller's
 * Runnable so that any Throwable is logged instead of propagating, and the elapsed time is logged
 * afterwards. The wrapper, not the caller's Runnable, is returned, so cancelConnectRunnable must
 * receive the wrapper to remove a pending connect task. Once stop has quit the background looper,
 * later connect posts are not run.
 */
package com.selvovex.legend.config

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.esotericsoftware.minlog.Log

object AppThread {

    private val TAG = AppThread::class.simpleName

    private var connectHandler: Handler? = null
    private var ui: Handler? = null

    init {
        val thread = HandlerThread("connect-thread")
        thread.start()
        connectHandler = Handler(thread.looper)
        ui = Handler(Looper.getMainLooper())
    }

    fun stop() {
        // Quitting also drops pending and delayed messages, and the thread is never recreated
        // because init runs only once per process.
        connectHandler?.looper?.quit()
    }

    fun uiPost(msg: String?, run: Runnable, delay: Long): Runnable {
        val runnable = Runnable {
            val st = System.nanoTime()
            try {
                run.run()
            } catch (e: Throwable) {
                Log.error(TAG, TAG, e)
            } finally {
                Log.debug(
                    TAG,
                    "UI THREAD " + (msg ?: "") + " (" + (System.nanoTime() - st) / 1000000 + "ms)"
                )
            }
        }
        ui?.postDelayed(runnable, delay)
        return runnable
    }

    fun uiPost(msg: String, run: Runnable): Runnable {
        return uiPost(msg, run, 0)
    }

    fun cancelConnectRunnable(runnable: Runnable?) {
        if (runnable != null)
            connectHandler?.removeCallbacks(runnable)
    }

    fun connectPost(msg: String?, runnable: Runnable?, delay: Long): Runnable {
        val rn: Runnable = getRunnable(runnable, msg)
        connectHandler?.postDelayed(rn, delay)
        return rn
    }

    private fun getRunnable(runnable: Runnable?, msg: String?): Runnable {
        return Runnable {
            val st = System.nanoTime()
            try {
                runnable?.run()
            } catch (e: Throwable) {
                Log.error(TAG, TAG, e)
            } finally {
                Log.debug(
                    TAG,
                    "Connect THREAD " + (msg ?: "") + " (" + (System.nanoTime() - st) / 1000000 + "ms)"
                )
            }
        }
    }

    fun connectPost(msg: String, runnable: Runnable): Runnable {
        return connectPost(msg, runnable, 0)
    }

    fun getConnectHandler(): Handler? {
        return connectHandler
    }


}

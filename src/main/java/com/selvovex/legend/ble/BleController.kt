/*
 * Runs one BLE scan at a time and publishes the addresses it found as a list of BluetoothDevice.
 * scanStart clears the found list and, on the AppThread connect queue, starts either the legacy
 * adapter scan or the LE scanner, then schedules scanStop after Constants.Bluetooth.SCANNING_TIME.
 * Each newly seen address cancels the pending stops and schedules a stop 1000 ms later, so a scan
 * ends one second after the last new device or at the overall timeout. scanStop halts the scan and
 * emits the list through deviceList. init must run first, since API 21+ paths dereference
 * bluetoothAdapter with !!.
 */
package com.selvovex.legend.ble

import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build

import com.selvovex.legend.ble.bleUtil.MyLog
import com.selvovex.legend.ble.bleUtil.Util
import com.selvovex.legend.ble.model.ScannedDevice
import com.selvovex.legend.config.AppThread
import com.selvovex.legend.utils.AppController
import com.selvovex.legend.utils.Constants

import io.reactivex.subjects.PublishSubject

import java.util.Date

object BleController {

    private var bluetoothManager: BluetoothManager? = null

    private var bluetoothAdapter: BluetoothAdapter? = null
    private var scanner: BluetoothLeScanner? = null
    private var settings: ScanSettings? = null

    /**
     * One entry per address, compared case-insensitively, with a flag for whether the
     * advertisement listed the bootloader service UUID.
     */
    private var devices = ArrayList<ScannedDevice>()

    /**
     * A PublishSubject, so a subscriber only receives lists emitted after it subscribes; subscribe
     * before calling scanStart.
     */
    var deviceList: PublishSubject<List<BluetoothDevice>> = PublishSubject.create<List<BluetoothDevice>>()
        private set

    /**
     * Holds the runnable returned by the overall timeout post in scanStart, and is what the 1000
     * ms reschedule reposts.
     */
    private var stopScanningRunnable: Runnable? = Runnable { scanStop() }
    private var scanRunnable: Runnable? = null

    /**
     * Legacy pre-API 21 callback; the duplicate check runs before taking the lock.
     */
    private val bleStopScanCallback = BluetoothAdapter.LeScanCallback { bluetoothDevice, _, scanRecord ->
        if (!devices.isEmpty()
            && devices.find { me -> me.device.address.equals(bluetoothDevice.address, true) } != null) {
            return@LeScanCallback
        }
        synchronized(BleController) {
            MyLog.e(BleController::class.java, "Device scanned : ${bluetoothDevice.address}, ${Date()}")

            // The bootloader flag comes from parsing the raw advertisement bytes with
            // Util.parseUUIDs.
            devices.add(ScannedDevice(bluetoothDevice, Util.parseUUIDs(scanRecord).any { uuid -> uuid == Constants.Bluetooth.BOOTLOADER_SERVICE_UUID.uuid }))

            // Example: new devices at 0.2 s and 0.7 s cancel and repost the stop, so scanning ends
            // near 1.7 s if SCANNING_TIME is longer.
            stopStopRunnable()

            // 1s timeout
            scanRunnable = AppThread.connectPost("stop scanning", stopScanningRunnable, 1000L)
        }
    }

    @TargetApi(21)
    private val bleScanCallback = object : ScanCallback() {

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val dev = result.device
            if (!devices.isEmpty()
                && devices.find { me -> me.device.address.equals(dev.address, true) } != null) {
                return
            }

            synchronized(this) {
                MyLog.e(BleController::class.java, "Device scanned : ${dev.address}, ${Date()}, ad :${result.toString()}")

                // Uses the parsed service UUID list here; with no scan record or no UUIDs the flag
                // is false.
                devices.add(ScannedDevice(result.device, result.scanRecord?.serviceUuids?.contains(Constants.Bluetooth.BOOTLOADER_SERVICE_UUID) ?: false))

                stopStopRunnable()

                // 1s timeout
                scanRunnable = AppThread.connectPost("stop scanning", stopScanningRunnable, 1000L)
            }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            super.onBatchScanResults(results)
        }

        // A failed scan still goes through scanStop, so subscribers receive the list, possibly
        // empty.
        override fun onScanFailed(errorCode: Int) {
            scanStop()
        }
    }

    fun init() {
        bluetoothManager = AppController.getInstance().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager?.adapter
    }

    /**
     * The clear happens on the caller's thread, while the scan start is queued on the connect
     * thread.
     */
    fun scanStart() {
        devices.clear()

        AppThread.connectPost("scan", Runnable {
            BleTransport.getInstance().scanRetryCount = 0
            MyLog.e(BleController::class.java, "BLE scan start")
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter?.startLeScan(bleStopScanCallback)
            } else {
                // When Bluetooth is off only a toast is shown, but the timeout below is still
                // scheduled, so scanStop later emits an empty list.
                if (!bluetoothAdapter!!.isEnabled) {
                    AppController.getInstance().mainUiThread.post {
                        AppController.getInstance().createToast("Bluetooth is Disabled")
                    }
                } else {
                    scanner = bluetoothAdapter!!.bluetoothLeScanner
                    // Report delay 0 delivers each result immediately to onScanResult instead of
                    // batching.
                    settings = ScanSettings.Builder()
                        .setReportDelay(0)
                        .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build()
                    scanner!!.startScan(null, settings, bleScanCallback)
                }
            }

            // scan stop timeout
            stopScanningRunnable = AppThread.connectPost("stop scanning", Runnable { scanStop() }, Constants.Bluetooth.SCANNING_TIME)
        })
    }

    /**
     * Cancels both the overall timeout and the latest one-second stop so only the newly posted
     * stop remains.
     */
    fun stopStopRunnable() {
        stopScanningRunnable?.let { AppThread.cancelConnectRunnable(it) }
        scanRunnable?.let { AppThread.cancelConnectRunnable(it) }
    }

    fun scanStop() {
        AppThread.connectPost("scan stop", Runnable {
            MyLog.e(BleController::class.java, "BLE scan stop")
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter?.stopLeScan(bleStopScanCallback)
            } else {
                // Any exception from stopping, such as a missing scanner, is logged and the list
                // is still emitted.
                scanner = bluetoothAdapter!!.bluetoothLeScanner
                try {
                    scanner!!.stopScan(bleScanCallback)
                } catch (ex: Exception) {
                    MyLog.e(ex)
                }
            }
            // Hands on what this scan found, an empty list when nothing was found
            deviceList.onNext(devices.map { it.device })
        })
    }

    /**
     * Queued on the same connect thread as scan start and stop, so it runs after any of them
     * already posted.
     */
    fun connectDevice(device: BluetoothDevice) {
        AppThread.connectPost("connect device", Runnable {
            BleTransport.getInstance().connect(device)
        })
    }
}

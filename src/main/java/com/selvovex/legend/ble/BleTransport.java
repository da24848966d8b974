/*
 * Keeps one BLE GATT connection to a peripheral and reports its state through an Rx subject.
 * connect() emits BLE_CONNECTING, hands a timeout to AppThread and opens the GATT link. A
 * connected callback then triggers service discovery, which maps known characteristic UUIDs to
 * ServiceId keys and queues notification descriptors. Those descriptors are written one at a time
 * before BLE_CONNECTION_CONNECTED is emitted. Read, write and notification callbacks are passed to
 * BleCommandManager. All connection state (bluetoothGatt, characteristicMap, descriptorWriteQueue,
 * currentWriteChar) is shared across these paths, and reset() clears it and emits the matching
 * disconnected state.
 */
package com.selvovex.legend.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.util.Log;

import com.selvovex.legend.ble.model.CommandId;
import com.selvovex.legend.ble.model.ServiceId;
import com.selvovex.legend.config.AppThread;
import com.selvovex.legend.utils.AppController;
import com.selvovex.legend.utils.Constants;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class BleTransport {

    static final String TAG = BleTransport.class.getName();
    /**
     * Handed to connectPost together with stopConnectRunnable in connect(); stopRunnables()
     * cancels it once services are discovered or the link drops.
     */
    private static final int CONNECTION_TIME_LIMIT = 20000;
    /**
     * Descriptor looked up on notifying characteristics; when present it is set to
     * ENABLE_NOTIFICATION_VALUE and queued for writing.
     */
    static final UUID NOTIY = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Lazily created singleton; getInstance is synchronized so concurrent first calls still create
     * only one instance.
     */
    private static BleTransport bleTransport;
    /**
     * Starts with zero permits; reset() releases one permit on every call.
     */
    private Semaphore requestWriteCompletionSemaphore;
    /**
     * A PublishSubject only delivers states emitted after subscription, so late subscribers should
     * also read btConnectionState.
     */
    private Subject<BTConnectionState> mObserverable = PublishSubject.create();
    public BTConnectionState btConnectionState = BTConnectionState.BLE_STATUS_UNKNOWN;
    public int scanRetryCount = 0;

    public static synchronized BleTransport getInstance(){
        if(null == bleTransport){
            bleTransport = new BleTransport();
        }
        return bleTransport;
    }

    /**
     * Current link handle, null when disconnected. Callbacks compare the gatt they receive against
     * it and ignore events from an earlier, replaced connection.
     */
    BluetoothGatt bluetoothGatt;
    /**
     * Filled during service discovery and cleared in reset(); whether BOOTLOADER_CONTROL is
     * present decides bootloader mode.
     */
    Map<ServiceId, BluetoothGattCharacteristic> characteristicMap = new HashMap<>();
    /**
     * Descriptor writes go out one at a time; the head is the write in flight and is only removed
     * in onDescriptorWrite.
     */
    final Queue<BluetoothGattDescriptor> descriptorWriteQueue = new LinkedList<>();

    /**
     * Handle returned by connectPost for the connection timeout, kept so stopRunnables() can
     * cancel it.
     */
    private Runnable stopRunnable;
    /**
     * Timeout action. With a handle it requests a disconnect, and the disconnected callback then
     * resets. Without one it resets directly, because no callback will arrive.
     */
    private Runnable stopConnectRunnable = ()-> {

            if(bluetoothGatt != null) {
                disconnect();
            }else{
                reset();
            }

    };

    /**
     * Characteristic last reported by onCharacteristicWrite; used to match the next notification
     * to the command that caused it.
     */
    BluetoothGattCharacteristic currentWriteChar;

    private BleTransport(){
        requestWriteCompletionSemaphore = new Semaphore(0);
    }

    private final BluetoothGattCallback bleGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {

           // Events for any gatt other than the current one only cancel the pending timers.
           if(gatt == bluetoothGatt) {
               try {
                   if (status == BluetoothGatt.GATT_SUCCESS) {
                       if (newState == BluetoothProfile.STATE_CONNECTED) {
                           bluetoothGatt = gatt;
                           // Discovery is posted to AppThread rather than run inside this
                           // callback.
                           handleServices();
                       } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                           stopRunnables();
                           reset();
                       }
                   } else {
                       // A failed status with a disconnected state, such as a connection that
                       // never came up, still resets; other failed states are ignored.
                       if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                           reset();
                           stopRunnables();
                       }
                   }
               }catch(Exception e){
                   stopRunnables();
                   Log.e(TAG, "Oops, exception caught in " + e.getStackTrace()[0].getMethodName() + ": " + e.getMessage());
               }
           }else{
               stopRunnables();
           }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {


            if(gatt == bluetoothGatt) {
                if (status == BluetoothGatt.GATT_SUCCESS) {

                    // Every characteristic of every service is checked; UUIDs are compared
                    // case-insensitively against the Constants values.
                    for (BluetoothGattService service : gatt.getServices()) {
                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            String uuid = characteristic.getUuid().toString().toUpperCase();
                            if (uuid.equalsIgnoreCase(Constants.Bluetooth.chPowerIncUUID)) {
                                characteristicMap.put(ServiceId.TEMPERATURE_THRESHOLD, characteristic);

                                // Enabling notification here is local only; the queued descriptor
                                // write asks the peripheral to send updates.
                                bluetoothGatt.setCharacteristicNotification(characteristic, true);

                                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(NOTIY);
                                if (descriptor != null) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    descriptorWriteQueue.add(descriptor);
                                }

                            } else if (uuid.equalsIgnoreCase(Constants.Bluetooth.chLEDIntensityUUID)) {
                                characteristicMap.put(ServiceId.LED_INTENSITY, characteristic);

                            }else if(uuid.equalsIgnoreCase(Constants.Bluetooth.chBootloaderUUID)){

                                characteristicMap.put(ServiceId.BOOTLOADER, characteristic);

                                // Notifications enabled locally only; no descriptor is queued for
                                // this characteristic.
                                bluetoothGatt.setCharacteristicNotification(characteristic, true);

                            }else if(uuid.equalsIgnoreCase(Constants.Bluetooth.chBootloaderControl) || uuid.equalsIgnoreCase(Constants.Bluetooth.chBootloaderData)) {

                                if (uuid.equalsIgnoreCase(Constants.Bluetooth.chBootloaderControl)) {
                                    characteristicMap.put(ServiceId.BOOTLOADER_CONTROL, characteristic);
                                }else{
                                    // Data packets are written without waiting for a peripheral
                                    // acknowledgement.
                                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                    characteristicMap.put(ServiceId.BOOTLOADER_DATA, characteristic);
                                }

                                bluetoothGatt.setCharacteristicNotification(characteristic, true);

                                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(NOTIY);
                                if (descriptor != null) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    descriptorWriteQueue.add(descriptor);
                                }
                            }
                        }
                    }

                    // With nothing queued the link is usable at once. Otherwise only the head is
                    // written and onDescriptorWrite chains the rest. Example: three descriptors
                    // found means three writes, with CONNECTED emitted after the third callback.
                    if (descriptorWriteQueue.size() == 0) {

                        setBtState(BTConnectionState.BLE_CONNECTION_CONNECTED);
                    } else {

                        bluetoothGatt.writeDescriptor(descriptorWriteQueue.peek());
                    }

                    // The timeout is cancelled as soon as discovery succeeds, even while
                    // descriptor writes are still pending.
                    stopRunnables();
                } else {
                    // The disconnected callback that follows performs the reset.
                    disconnect();
                    Log.e(TAG, "fail to discover services");
                }
            }else{
                disconnect();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            currentWriteChar = characteristic;
            // On failure the command queue still advances, so one failed write does not stall it.
            if(status == BluetoothGatt.GATT_SUCCESS) BleCommandManager.INSTANCE.onWriteCompleted();
            else BleCommandManager.INSTANCE.moveToNextCommand();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            byte[] data = characteristic.getValue();
            if(status == BluetoothGatt.GATT_SUCCESS){
                BleCommandManager.INSTANCE.onResponseReceived(characteristic, data);
            }else{
                // A failed read advances the queue instead of delivering data.
                BleCommandManager.INSTANCE.moveToNextCommand();
            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            byte[] data = characteristic.getValue();
            // Forwards a notification only when it comes from the characteristic just written, or
            // from the chPowerIncUUID characteristic, which may notify without a preceding write.
            if( (currentWriteChar != null && currentWriteChar == characteristic) ||  characteristic.getUuid().toString().equalsIgnoreCase(Constants.Bluetooth.chPowerIncUUID)){
                BleCommandManager.INSTANCE.onResponseReceived(characteristic, data);
            }

            // Cleared after every notification, so only the first notification after a write can
            // match through currentWriteChar.
            currentWriteChar = null;
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            // Queue changes run on AppThread, the same channel used by handleServices and
            // disconnect.
            AppThread.INSTANCE.connectPost("on descriptor write",() -> {
                if(gatt == bluetoothGatt) {
                    try {
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            Log.w(TAG, "Error writing GATT descriptor with status: " + status);
                        }

                        // The head is removed even when the write failed, so the chain continues
                        // and the link is still reported connected.
                        descriptorWriteQueue.remove();
                        if (descriptorWriteQueue.size() > 0) {
                            bluetoothGatt.writeDescriptor(descriptorWriteQueue.peek());
                        } else {
                            setBtState(BTConnectionState.BLE_CONNECTION_CONNECTED);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Oops, exception caught in " + e.getStackTrace()[0].getMethodName() + ": " + e.getMessage());
                    }
                }
            });
        }
    };

    final void handleServices(){
        AppThread.INSTANCE.connectPost(  "handle services", ()-> {
                // The null check covers a reset() that ran between posting and execution.
                if (bluetoothGatt != null) {
                    bluetoothGatt.discoverServices();
                }
        });
    }

    public BluetoothDevice getCurrentDevice() {

        // In bootloader mode this returns null even while a link is open; getDeviceName does not
        // apply that rule.
        if(!isBootLoaderMode()) {
            if (bluetoothGatt != null && bluetoothGatt.getDevice() != null)
                return bluetoothGatt.getDevice();
        }
        return null;
    }

    public String getDeviceName() {
        if (bluetoothGatt != null && bluetoothGatt.getDevice() != null)
            return bluetoothGatt.getDevice().getName();
        return null;
    }

    public boolean connect(final BluetoothDevice bluetoothDevice) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A missing or disabled adapter returns false without emitting any state.
        if (mBluetoothAdapter == null || !(mBluetoothAdapter.isEnabled())) {
            return false;
        }
        try {

            if (bluetoothDevice == null) {
                Log.w(TAG, "Unable to connect because device was not found");
                return false;
            }

            setBtState(BTConnectionState.BLE_CONNECTING);

            // The timeout is armed before connectGatt, so a connection that never reports back is
            // still torn down.
            stopRunnable = AppThread.INSTANCE.connectPost("connect stop",stopConnectRunnable,CONNECTION_TIME_LIMIT);

            // From Android M the LE transport is requested explicitly. Passing autoConnect false
            // makes this a direct, one-time attempt.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                bluetoothGatt = bluetoothDevice.connectGatt(AppController.getInstance(), false, bleGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                bluetoothGatt = bluetoothDevice.connectGatt(AppController.getInstance(), false, bleGattCallback);
            }

            Log.d(TAG, "Attempting to create a new Bluetooth connection");
            // True only means an attempt started; the outcome arrives through the observable.
            return true;
        }catch (Exception e){
            Log.e(TAG, "Oops, exception caught in " + e.getStackTrace()[0].getMethodName() + ": " + e.getMessage());
        }
        return false;
    }

    public void disconnect() {
        // When a handle exists, reset happens later in the disconnected callback; otherwise it
        // happens on AppThread right away.
        AppThread.INSTANCE.connectPost("disconnect",() -> {
            if (bluetoothGatt != null) {
                bluetoothGatt.disconnect();
            }else{
                reset();
            }
        });
    }

    final void reset(){
        // Records whether a link existed, so a second reset with a null handle emits no extra
        // disconnected state.
        boolean isWasNull = bluetoothGatt == null;
        if(bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        // Read before characteristicMap is cleared; afterwards it would always be false.
        boolean isFromBoot = isBootLoaderMode();

        BleCommandManager.INSTANCE.clearQueue();

        requestWriteCompletionSemaphore.release();

        characteristicMap.clear();
        descriptorWriteQueue.clear();
        currentWriteChar  = null;

        // The else binds to the inner if: bootloader links emit BLE_BOOTLOADER_DISCONNECTED,
        // others BLE_CONNECTION_DISCONNECTED.
        if(!isWasNull)
            if(isFromBoot)
                setBtState(BTConnectionState.BLE_BOOTLOADER_DISCONNECTED);
            else
                setBtState(BTConnectionState.BLE_CONNECTION_DISCONNECTED);

    }

    public boolean isBootLoaderMode(){

        return characteristicMap.containsKey(ServiceId.BOOTLOADER_CONTROL);
    }

    final void stopRunnables(){
        // Cancels both the runnable itself and the handle connectPost returned for it.
        if(stopConnectRunnable != null)
            AppThread.INSTANCE.cancelConnectRunnable(stopConnectRunnable);
        if(stopRunnable != null)
            AppThread.INSTANCE.cancelConnectRunnable(stopRunnable);
    }

    public Subject<BTConnectionState> getBTObservable() {
        return mObserverable;
    }

    public void setBtState(BTConnectionState btConnectionState) {
        this.btConnectionState = btConnectionState;
        // onNext runs on whichever thread calls setBtState, either a GATT callback or AppThread.
        mObserverable.onNext(btConnectionState);
    }

    public void readCharacteristics(final ServiceId serviceId){
        try {
            BluetoothGattCharacteristic characteristic = characteristicMap.get(serviceId);
            // With no connection the NullPointerException is caught here, so nothing is read and
            // nothing is reported.
            bluetoothGatt.readCharacteristic(characteristic);
        }catch (Exception e){
        }
    }

    public void writeCharacteristics(final byte[] value, final ServiceId serviceId,final CommandId commandId){
        try {
            BluetoothGattCharacteristic characteristic = characteristicMap.get(serviceId);

            // A missing key, for example LED_INTENSITY on a device without it, makes this call log
            // and do nothing.
            if (bluetoothGatt == null || characteristic == null) {
                Log.w(TAG, "Write attempted with Bluetooth uninitialized or not connected");
                return;
            }

            characteristic.setValue(value);
            // The result arrives in onCharacteristicWrite, which tells BleCommandManager whether
            // to complete the command or move to the next one.
            bluetoothGatt.writeCharacteristic(characteristic);

        }catch (Exception e){
            Log.e(TAG, "Oops, exception caught in " + e.getStackTrace()[0].getMethodName() + ": " + e.getMessage());
        }
    }
}

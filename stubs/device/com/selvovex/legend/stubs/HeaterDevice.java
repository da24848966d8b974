/*
 * Stand-in for the Legend heater, the Bluetooth LE device the app drives (no device can be had
 * here). It plays the device under Robolectric through Robolectric's Bluetooth shadows: it
 * advertises to the running LE scans, accepts GATT connections, serves the characteristics of
 * Constants.Bluetooth, keeps a power level and an LED intensity, and in its bootloader mode takes a
 * firmware image block by block. Test code only; not part of the app.
 */
package com.selvovex.legend.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import com.selvovex.legend.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class HeaterDevice {
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Bootloader status codes: the next block is wanted, or the image is complete. */
    static final int STATUS_NEXT = 1, STATUS_SUCCESS = 7;
    static final int BLOCK_SIZE = Constants.UBLConstants.UBL_BLOCK_SIZE;

    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final String name;

    private int power = 20;
    private int led = 60;
    private byte[] firmwareVersion = {1, 0, 0, 0};
    private int firmwareDate = 1672531200; // 2023-01-01 00:00:00 UTC
    private byte[] image = new byte[0];
    private boolean bootloaderMode = false;
    private int firmwareStatus = 1;
    private boolean dropConnections = false;
    private int failStatus = 0;
    private final TreeMap<Integer, byte[]> blocks = new TreeMap<>();

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic powerChar;

    public HeaterDevice(String address, String name) {
        this.name = name;
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        radio.scheduleWithFixedDelay(this::advertise, 0, 50, TimeUnit.MILLISECONDS);
    }

    /** Switched off: a connected app loses the link. */
    public synchronized void stop() {
        radio.shutdownNow();
        if (gatt != null) restart(false);
    }

    /** Makes every later connection attempt fail while connecting. */
    public synchronized void dropConnections() {
        dropConnections = true;
    }

    /** The next status request of an update is answered with this error status. */
    public synchronized void failUpdateWith(int status) {
        failStatus = status;
    }

    /** As after an interrupted update: only the bootloader runs, with no valid firmware. */
    public synchronized void leaveInBootloader() {
        bootloaderMode = true;
        firmwareStatus = 0;
    }

    public synchronized int getPower() {
        return power;
    }

    public synchronized int getLed() {
        return led;
    }

    public synchronized byte[] getImage() {
        return image;
    }

    public synchronized boolean isBootloaderMode() {
        return bootloaderMode;
    }

    /** The power button on the device: the new level is notified to a connected app. */
    public void pressPower(int level) {
        radio.execute(() -> {
            synchronized (this) {
                power = level;
                if (gatt != null) notify(powerChar, new byte[]{(byte) level});
            }
        });
    }

    private synchronized void advertise() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (gatt != null || scanner == null) return;
        UUID service = (bootloaderMode ? Constants.Bluetooth.BOOTLOADER_SERVICE_UUID : Constants.Bluetooth.LEGEND_SERVICE_UUID).getUuid();
        ByteBuffer record = ByteBuffer.allocate(21 + 2 + name.length()).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        record.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        record.put((byte) (name.length() + 1)).put((byte) 0x09).put(name.getBytes());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50, System.nanoTime());
        try {
            for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        } catch (ConcurrentModificationException e) {
            // a scan started or stopped meanwhile: the next advertisement reaches it
        }
    }

    private synchronized void onConnect(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        if (dropConnections) {
            radio.schedule(() -> appCallback.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED), 100, TimeUnit.MILLISECONDS);
            return;
        }
        gatt = newGatt;
        app = appCallback;
        shadow.setGattCallback(new DeviceSide());
        shadow.addDiscoverableService(bootloaderMode ? bootloaderService() : heaterService());
        // a link takes a moment to come up
        radio.schedule(() -> shadow.notifyConnection(device.getAddress()), 100, TimeUnit.MILLISECONDS);
    }

    private BluetoothGattService heaterService() {
        BluetoothGattService service = new BluetoothGattService(Constants.Bluetooth.LEGEND_SERVICE_UUID.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int readWrite = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        powerChar = characteristic(service, Constants.Bluetooth.chPowerIncUUID, readWrite | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(service, Constants.Bluetooth.chLEDIntensityUUID, readWrite);
        characteristic(service, Constants.Bluetooth.chBootloaderUUID, readWrite | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        return service;
    }

    private BluetoothGattService bootloaderService() {
        BluetoothGattService service = new BluetoothGattService(Constants.Bluetooth.BOOTLOADER_SERVICE_UUID.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(service, Constants.Bluetooth.chBootloaderControl, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(service, Constants.Bluetooth.chBootloaderData, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        return service;
    }

    private BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
        }
        // Robolectric delivers no read of a characteristic without a value; the read answers the device's own
        characteristic.setValue(new byte[0]);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** Runs on the radio thread, after the callback of the write that caused it. */
    private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGatt current = gatt;
        characteristic.setValue(value);
        app.onCharacteristicChanged(current, characteristic, value);
    }

    private void later(Runnable runnable) {
        radio.execute(() -> {
            synchronized (this) {
                if (gatt != null) runnable.run();
            }
        });
    }

    /** A restart takes the device a moment. */
    private void restartLater(boolean intoBootloader) {
        radio.schedule(() -> {
            synchronized (this) {
                if (gatt != null) restart(intoBootloader);
            }
        }, 100, TimeUnit.MILLISECONDS);
    }

    /** Leaves the connection and starts the firmware the device now has. */
    private void restart(boolean intoBootloader) {
        bootloaderMode = intoBootloader || firmwareStatus == 0;
        BluetoothGatt current = gatt;
        gatt = null;
        shadowOf(current).notifyDisconnection(device.getAddress());
    }

    private byte[] read(UUID uuid) {
        if (uuid.toString().equalsIgnoreCase(Constants.Bluetooth.chPowerIncUUID)) return new byte[]{(byte) power};
        if (uuid.toString().equalsIgnoreCase(Constants.Bluetooth.chLEDIntensityUUID)) return new byte[]{(byte) led};
        // BootloaderVersion's layout: version, date, hardware version, serial number
        return ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN)
                .put(firmwareVersion).putInt(firmwareDate).put((byte) 2).put((byte) 0).putInt(1234).array();
    }

    private void write(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        String id = characteristic.getUuid().toString();
        if (id.equalsIgnoreCase(Constants.Bluetooth.chPowerIncUUID)) {
            power = value[0] & 0xff;
        } else if (id.equalsIgnoreCase(Constants.Bluetooth.chLEDIntensityUUID)) {
            led = value[0] & 0xff;
        } else if (id.equalsIgnoreCase(Constants.Bluetooth.chBootloaderUUID)) {
            if (Arrays.equals(value, new byte[]{0x32, 0x6a})) restartLater(true);
        } else if (id.equalsIgnoreCase(Constants.Bluetooth.chBootloaderData)) {
            blocks.put((value[0] & 0xff) | (value[1] & 0xff) << 8, Arrays.copyOfRange(value, 2, value.length));
        } else {
            control(characteristic, value[0]);
        }
    }

    private void control(BluetoothGattCharacteristic control, int command) {
        switch (command) {
            case Constants.BootloaderCommand.getVersion:
                byte[] version = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
                        .put(new byte[]{0x60, 0x04}).put(firmwareVersion).putInt(firmwareDate)
                        .put((byte) 2).put((byte) 0).put((byte) firmwareStatus).array();
                later(() -> notify(control, version));
                break;
            case Constants.BootloaderCommand.initialize:
                blocks.clear();
                later(() -> notify(control, status(0, STATUS_NEXT)));
                break;
            case Constants.BootloaderCommand.getStatus:
                byte[] status = failStatus != 0 ? status(next(), failStatus)
                        : status(next(), imageComplete() ? STATUS_SUCCESS : STATUS_NEXT);
                later(() -> notify(control, status));
                break;
            case Constants.BootloaderCommand.reboot:
                if (failStatus == 0 && imageComplete()) install();
                failStatus = 0;
                restartLater(false);
                break;
        }
    }

    private static byte[] status(int block, int code) {
        return new byte[]{0x60, 0x03, (byte) block, (byte) (block >> 8), (byte) code};
    }

    private int next() {
        int block = 0;
        while (blocks.containsKey(block)) block++;
        return block;
    }

    /**
     * The first UBL_HEADER_BLOCKS of the image are its header: version (4 bytes), date and the
     * count of all its blocks (little-endian int and short).
     */
    private ByteBuffer header() {
        return ByteBuffer.wrap(blocks.get(0)).order(ByteOrder.LITTLE_ENDIAN);
    }

    private boolean imageComplete() {
        return blocks.containsKey(0) && next() == header().getShort(8);
    }

    private void install() {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        blocks.values().forEach(received::writeBytes);
        image = received.toByteArray();
        header().get(firmwareVersion);
        firmwareDate = header().getInt(4);
        firmwareStatus = 1;
    }

    /** What the device does on each request of the app's GATT client; then the app is told. */
    private class DeviceSide extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            synchronized (HeaterDevice.this) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == g) gatt = null;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            byte[] data;
            synchronized (HeaterDevice.this) {
                data = read(characteristic.getUuid());
            }
            characteristic.setValue(data);
            app.onCharacteristicRead(g, characteristic, data, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // told while the device is held, so that the replies the write causes come after it
            synchronized (HeaterDevice.this) {
                write(characteristic);
                app.onCharacteristicWrite(g, characteristic, status);
            }
        }
    }
}

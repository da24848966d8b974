/*
 * Tests of BleCommandManager that call onWriteCompleted and onResponseReceived directly in place
 * of GATT callbacks. They check how commands encode one byte, that a confirmed write publishes the
 * value sent, and that a power notification replaces a pending read. They also check that commands
 * go out one at a time and that a timed-out command moves to the back of the queue.
 */
package com.selvovex.legend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.selvovex.legend.ble.BleCommandManager;
import com.selvovex.legend.ble.model.LightCommand;
import com.selvovex.legend.ble.model.PowerCommand;
import com.selvovex.legend.utils.Constants;

import java.time.Duration;
import java.util.UUID;

import org.junit.Test;

/** The command manager's rules, with no device to answer: the test plays its answers. */
public class CommandTest extends LegendTestBase {
    /**
     * The manager is a singleton shared by every test, so its observables keep values between
     * tests. Tests therefore compare against counts taken at their start.
     */
    private final BleCommandManager manager = BleCommandManager.INSTANCE;
    /**
     * Created with zero properties and permissions; the tests pass it to onResponseReceived as the
     * LED characteristic.
     */
    private final BluetoothGattCharacteristic led = characteristic(Constants.Bluetooth.chLEDIntensityUUID);

    private static BluetoothGattCharacteristic characteristic(String uuid) {
        return new BluetoothGattCharacteristic(UUID.fromString(uuid), 0, 0);
    }

    @Test
    public void commandsSendOneByteAndReadItUnsigned() {
        LightCommand light = new LightCommand(false);
        // 300 does not fit in a byte, so 300 - 256 = 44 is what is kept.
        light.generateInputData(300);
        assertArrayEquals(new byte[]{44}, light.getInputData());
        PowerCommand power = new PowerCommand(false);
        power.generateInputData(200);
        assertArrayEquals(new byte[]{(byte) 200}, power.getInputData());
        // 200 is sent as the signed byte -56 and read back unsigned as 200.
        assertEquals(200, (int) power.handleResponseData(new byte[]{(byte) 200}).getIntResponse());
    }

    @Test
    public void aConfirmedWriteReportsTheValueSent() throws InterruptedException {
        LightCommand light = new LightCommand(false);
        light.generateInputData(42);
        manager.sendCommand(light);
        // The pauses give the manager's own thread time to send the command before the write is
        // confirmed.
        Thread.sleep(200);
        manager.onWriteCompleted();
        Thread.sleep(200);
        assertEquals(42, (int) manager.getLEDResponseObservable().getValue());
    }

    @Test
    public void aPowerNotificationReplacesThePendingCommand() throws InterruptedException {
        int ledValues = manager.getLEDResponseObservable().getValues().length;
        manager.sendCommand(new LightCommand(true));
        // Power arrives on its own characteristic while the light read is pending. The LED count
        // from the start of the test shows that the pending read got no answer.
        answer(characteristic(Constants.Bluetooth.chPowerIncUUID), 9);
        assertEquals(9, (int) manager.getPowerResponseObservable().getValue());
        assertEquals(ledValues, manager.getLEDResponseObservable().getValues().length);
    }

    @Test
    public void commandsGoOutOneAtATimeAndATimeoutRequeues() throws InterruptedException {
        manager.sendCommand(new LightCommand(true));
        manager.sendCommand(new PowerCommand(true));
        // the light read is in flight; its answer moves on to the power read
        answer(led, 5);
        assertEquals(5, (int) manager.getLEDResponseObservable().getValue());
        // Same LED characteristic, yet the value goes to power: an answer is credited to whichever
        // command is in flight.
        answer(led, 6);
        assertEquals(6, (int) manager.getPowerResponseObservable().getValue());

        manager.sendCommand(new LightCommand(true));
        manager.sendCommand(new PowerCommand(true));
        Thread.sleep(200);
        // unanswered for 500 ms, the light read goes to the back of the queue
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // After the requeue, power is in flight, so this answer counts as power's and the next one
        // as the light's.
        answer(led, 9);
        assertEquals(9, (int) manager.getPowerResponseObservable().getValue());
        answer(led, 8);
        assertEquals(8, (int) manager.getLEDResponseObservable().getValue());
    }

    /** An answer from the device once the connect thread has sent what it had queued. */
    private static void answer(BluetoothGattCharacteristic characteristic, int value) throws InterruptedException {
        Thread.sleep(200);
        BleCommandManager.INSTANCE.onResponseReceived(characteristic, new byte[]{(byte) value});
        Thread.sleep(200);
    }
}

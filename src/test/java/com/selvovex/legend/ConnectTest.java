/*
 * Robolectric tests of the connect screen against the HeaterDevice held in LegendTestBase's device
 * field. They cover a successful connection, no device found, and a device that drops connections.
 */
package com.selvovex.legend;

import static org.junit.Assert.assertEquals;

import com.selvovex.legend.ble.BTConnectionState;
import com.selvovex.legend.ble.BleCommandManager;
import com.selvovex.legend.ble.BleTransport;
import com.selvovex.legend.stubs.HeaterDevice;
import com.selvovex.legend.vcs.main.BleConnectActivity;
import com.selvovex.legend.vcs.main.SliderActivity;


import org.junit.Test;

public class ConnectTest extends LegendTestBase {

    @Test
    public void connectsReadsPowerAndLedThenOpensTheSlider() throws Exception {
        device = new HeaterDevice("00:11:22:33:44:01", "Legend");
        // Counts are taken before connecting because the command manager's observables are shared
        // across tests.
        int powerValues = BleCommandManager.INSTANCE.getPowerResponseObservable().getValues().length;
        int ledValues = BleCommandManager.INSTANCE.getLEDResponseObservable().getValues().length;
        BleConnectActivity connect = connectScreen();

        waitFor("connected", () -> hudShows("Device Connected Successfully"));
        // The first power and LED reads after connecting fill both observables before the slider
        // screen opens.
        waitFor("power and LED read", () -> BleCommandManager.INSTANCE.getPowerResponseObservable().getValues().length > powerValues
                && BleCommandManager.INSTANCE.getLEDResponseObservable().getValues().length > ledValues);
        assertEquals(20, (int) BleCommandManager.INSTANCE.getPowerResponseObservable().getValue());
        assertEquals(60, (int) BleCommandManager.INSTANCE.getLEDResponseObservable().getValue());
        waitForNext(connect, SliderActivity.class);
    }

    @Test
    public void saysSoWhenNoDeviceIsFound() throws Exception {
        // No device is set in this test, so the scan finds nothing.
        connectScreen();
        waitForToast("No device found");
    }

    @Test
    public void saysSoWhenTheConnectionFails() throws Exception {
        device = new HeaterDevice("00:11:22:33:44:02", "Legend");
        // The device drops every connection, and the transport must end in the disconnected state
        // rather than stay mid-connect.
        device.dropConnections();
        connectScreen();
        waitForToast("Could not connect to the device");
        assertEquals(BTConnectionState.BLE_CONNECTION_DISCONNECTED, BleTransport.getInstance().btConnectionState);
    }
}

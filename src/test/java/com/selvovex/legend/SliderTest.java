/*
 * Checks the slider screen against a connected HeaterDevice: it shows the device's starting power
 * 20 and LED 60, sends dragged values, shows a level set on the device, and returns to the connect
 * screen when the device is switched off.
 */
package com.selvovex.legend;

import com.selvovex.legend.vcs.main.BleConnectActivity;
import com.selvovex.legend.vcs.main.SliderActivity;

import org.junit.Test;

public class SliderTest extends LegendTestBase {

    @Test
    public void setsPowerAndLedAndFollowsTheDevice() throws Exception {
        SliderActivity slider = connectTo(SliderActivity.class);
        waitFor("device's values", () -> text(slider, R.id.txt_power).equals("Power 20") && text(slider, R.id.txt_led).equals("LED 60"));

        drag(slider, R.id.seek_power, 35);
        waitFor("power set", () -> device.getPower() == 35);
        drag(slider, R.id.seek_led, 70);
        waitFor("LED set", () -> device.getLed() == 70);

        device.pressPower(5);
        waitFor("power shown", () -> text(slider, R.id.txt_power).equals("Power 5"));

        device.stop();
        waitForToast("Connection to the device lost");
        waitForNext(slider, BleConnectActivity.class);
    }
}

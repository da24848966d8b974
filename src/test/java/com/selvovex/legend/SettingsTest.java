/*
 * Drives the settings screen reached from the slider: it must show the device's LED, firmware
 * version and model, send an LED change to the device, offer newer firmware from the web API, and
 * start the right screen for each entry.
 */
package com.selvovex.legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.selvovex.legend.utils.Constants;
import com.selvovex.legend.vcs.auth.LogInActivity;
import com.selvovex.legend.vcs.main.NameActivity;
import com.selvovex.legend.vcs.main.SettingActivity;
import com.selvovex.legend.vcs.main.SliderActivity;
import com.selvovex.legend.vcs.tools.PlayerActivity;
import com.selvovex.legend.vcs.tools.WebViewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends LegendTestBase {

    @Test
    public void showsAndChangesTheDeviceSettingsAndOpensEachPage() throws Exception {
        SliderActivity slider = connectTo(SliderActivity.class);
        click(slider, "Settings");
        SettingActivity settings = next(slider, SettingActivity.class);
        waitFor("LED, version and model", () -> text(settings, R.id.txt_led).equals("LED 60")
                && text(settings, R.id.txt_version).equals("1.0.0.0") && text(settings, R.id.txt_model).equals("Legend 1234"));
        drag(settings, R.id.seek_led, 30);
        waitFor("LED set", () -> device.getLed() == 30);

        click(settings, "Check for update");
        waitFor("newer firmware offered", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        click(settings, "Log in");
        assertTrue(Constants.isFromSettings);
        // getNextStartedActivity hands out started intents in order and removes each, so the
        // log-in intent is taken here; each later check then reads only the intent its own click
        // started.
        next(settings, LogInActivity.class);
        // next() pauses and stops the settings screen, destroying it only if it finished, and
        // clicks on its views still reach it.
        click(settings, "Privacy Policy");
        Intent privacy = shadowOf(settings).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals(Constants.privacyPolicyURL, privacy.getStringExtra("url"));
        assertEquals("Privacy Policy", privacy.getStringExtra("title"));
        click(settings, "Terms of Use");
        assertEquals(Constants.termsOfUseURL, shadowOf(settings).getNextStartedActivity().getStringExtra("url"));
        click(settings, "Tutorial");
        assertEquals(PlayerActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        click(settings, "Rename device");
        assertEquals(NameActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}

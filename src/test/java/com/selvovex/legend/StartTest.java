/*
 * Launches the app with location denied and Bluetooth off and checks the start screen: its four
 * buttons, a request to enable Bluetooth, a location permission request, and the toast shown when
 * that request is denied.
 */
package com.selvovex.legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;

import com.selvovex.legend.utils.AppController;
import com.selvovex.legend.vcs.auth.StartActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class StartTest extends LegendTestBase {

    @Test
    public void startsOnTheStartScreenAskingForBluetoothAndLocation() throws Exception {
        // The @Before of LegendTestBase grants location and enables the adapter, so both are
        // undone here, before launch, while the start screen is not yet created.
        shadowOf(AppController.getInstance()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity start = launch();

        assertTrue(start instanceof StartActivity);
        for (String button : Arrays.asList("Tutorial", "Register", "Log in", "Skip")) {
            assertTrue(button, views(start.getWindow().getDecorView()).stream()
                    .anyMatch(v -> v instanceof Button && button.contentEquals(((Button) v).getText())));
        }
        List<String> asked = new ArrayList<>();
        // Drains every started intent in order, so the check holds wherever the Bluetooth request
        // falls among them.
        for (Intent i; (i = shadowOf(start).getNextStartedActivity()) != null; ) asked.add(i.getAction());
        assertTrue(asked.toString(), asked.contains(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        // The denial is delivered by calling the callback directly with the request's own code and
        // permissions.
        start.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        waitForToast("Since location access has not been granted, this app will not be able to discover the device when in the background.");
    }
}

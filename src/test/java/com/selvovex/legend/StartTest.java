package com.selvovex.legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.Button;

import com.selvovex.legend.utils.AppController;
import com.selvovex.legend.vcs.auth.StartActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StartTest extends LegendTestBase {

    @Test
    public void startsOnTheStartScreenAskingForBluetoothAndLocation() throws Exception {
        shadowOf(AppController.getInstance()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity start = launch();

        assertTrue(start instanceof StartActivity);
        for (String button : Arrays.asList("Tutorial", "Register", "Log in", "Skip")) {
            assertTrue(button, views(start.getWindow().getDecorView()).stream()
                    .anyMatch(v -> v instanceof Button && button.contentEquals(((Button) v).getText())));
        }
        List<String> asked = new ArrayList<>();
        for (Intent i; (i = shadowOf(start).getNextStartedActivity()) != null; ) asked.add(i.getAction());
        assertTrue(asked.toString(), asked.contains(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(start).getLastRequestedPermission().requestedPermissions[0]);
    }
}

/*
 * Tests of firmware updating. They cover a full update from the settings screen, failure on an
 * error status or a missing image, and recovery of a device left in bootloader mode at connect
 * time. They also cover the rule for what counts as newer, and parsing of the image header and the
 * device's bootloader records. Flows run through the screens' buttons and dialogs, and the image
 * the device received is compared with the file's payload.
 */
package com.selvovex.legend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.selvovex.legend.ble.FirmwareUpdateManager;
import com.selvovex.legend.model.BootloaderNotification;
import com.selvovex.legend.model.BootloaderVersion;
import com.selvovex.legend.model.FirmwareInfo;
import com.selvovex.legend.model.FirmwareItem;
import com.selvovex.legend.stubs.HeaterDevice;
import com.selvovex.legend.utils.Constants;
import com.selvovex.legend.vcs.main.BleConnectActivity;
import com.selvovex.legend.vcs.main.SettingActivity;
import com.selvovex.legend.vcs.main.SliderActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FirmwareTest extends LegendTestBase {
    /**
     * The firmware image file, read both by payload and by the header-parsing test.
     */
    private static final File IMAGE = new File("src/test/resources/firmware/legend-1.2.0.0.bin");

    private static byte[] payload() throws Exception {
        byte[] image = Files.readAllBytes(IMAGE.toPath());
        // The first 32 bytes are the header that initFirmwareData parses; the device should
        // receive only the rest.
        return Arrays.copyOfRange(image, 32, image.length);
    }

    /**
     * Holds the last value from FirmwareUpdateManager's progress observable. It is atomic because
     * the subscription sets it while the test reads it.
     */
    private final AtomicInteger progress = new AtomicInteger();

    /** From the slider screen to the settings' offer of newer firmware, accepted. */
    private SettingActivity updateFromSettings() throws Exception {
        SliderActivity slider = connectTo(SliderActivity.class);
        click(slider, "Settings");
        SettingActivity settings = next(slider, SettingActivity.class);
        // Waits for the version read on connect, so the update check compares against the device's
        // own data.
        waitFor("version", () -> text(settings, R.id.txt_version).equals("1.0.0.0"));
        click(settings, "Check for update");
        waitFor("offer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Subscribed before the offer is accepted, so no progress value from the update is missed.
        FirmwareUpdateManager.INSTANCE.getProgressObservable().subscribe(progress::set);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return settings;
    }

    @Test
    public void updatesFromSettings() throws Exception {
        SettingActivity settings = updateFromSettings();
        waitForToast("Firmware updated successfully");
        // Progress ends at 100 on success.
        assertEquals(100, progress.get());
        assertArrayEquals(payload(), device.getImage());
        // After the update the device reconnects, and the new version is read and shown.
        waitFor("new version shown", () -> text(settings, R.id.txt_version).equals("1.2.0.0"));

        click(settings, "Check for update");
        // A second check now finds nothing newer.
        waitForToast("Firmware is up to date");
    }

    @Test
    public void anErrorStatusOrAFailedDownloadEndsTheUpdate() throws Exception {
        SettingActivity settings = updateFromSettings();
        // The device starts answering the update with an error status.
        device.failUpdateWith(6);
        waitForToast("Firmware update failed");
        assertFalse(FirmwareUpdateManager.INSTANCE.isUpdatingInProgress());
        // The failed update leaves the old firmware in place, read again after reconnecting.
        waitFor("old version shown", () -> text(settings, R.id.txt_version).equals("1.0.0.0"));

        // the image is gone from the server
        ShadowToast.reset();
        click(settings, "Check for update");
        waitFor("offer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The download is pointed at a path the server does not serve. It is swapped in after the
        // offer appears, so the accepted update uses it.
        String gone = Constants.API.apiRootURL.replace("wp-json/", "firmware/gone.bin");
        FirmwareUpdateManager.INSTANCE.setFirmwareInfo(new FirmwareInfo(new FirmwareItem("1.2.0.0", gone, "2024-06-01 10:00:00")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Firmware update failed");
        assertFalse(FirmwareUpdateManager.INSTANCE.isUpdatingInProgress());
        // A failed download also takes down the progress overlay.
        assertFalse(hudShows("Updating firmware…"));
    }

    @Test
    public void recoversADeviceLeftInBootloaderMode() throws Exception {
        FirmwareUpdateManager.INSTANCE.getProgressObservable().subscribe(progress::set);
        device = new HeaterDevice("00:11:22:33:44:66", "Legend");
        // The device starts in bootloader mode, so the connect screen must run an update before
        // anything else.
        device.leaveInBootloader();
        // else the update can be over before the screen is told that it began
        server.holdDownloads();
        BleConnectActivity connect = connectScreen();
        waitFor("update", () -> hudShows("Updating firmware…"));
        // Releasing the downloads lets the update finish. The screen then reconnects normally and
        // moves on to the slider.
        server.releaseDownloads();
        waitFor("connected again", () -> hudShows("Device Connected Successfully"));
        assertFalse(hudShows("Updating firmware…"));
        assertEquals(100, progress.get());
        assertArrayEquals(payload(), device.getImage());
        assertFalse(device.isBootloaderMode());
        waitForNext(connect, SliderActivity.class);
    }

    @Test
    public void newerIsDecidedByTheFirmwareDate() {
        // The version strings are not compared. The date string is converted to seconds and
        // compared with the device's firmwareDate.
        FirmwareInfo info = new FirmwareInfo(new FirmwareItem("1.2.0.0", "f", "2024-06-01 10:00:00"));
        assertEquals(1717236000, info.date);
        BootloaderVersion device = new BootloaderVersion();
        device.firmwareDate = 1717236000;
        FirmwareUpdateManager.INSTANCE.setFirmwareInfo(info);
        FirmwareUpdateManager.INSTANCE.setBootLoaderVersion(device);
        assertFalse(FirmwareUpdateManager.INSTANCE.isNewerVesion());
        // A device date one second earlier is enough for the server's firmware to count as newer.
        device.firmwareDate = 1717235999;
        assertTrue(FirmwareUpdateManager.INSTANCE.isNewerVesion());
        // With both dates at zero, nothing is offered.
        device.firmwareDate = 0;
        info.date = 0;
        assertFalse(FirmwareUpdateManager.INSTANCE.isNewerVesion());
    }

    @Test
    public void parsesTheImageHeaderAndTheDevicesRecords() throws Exception {
        FirmwareInfo info = new FirmwareInfo(new FirmwareItem("", "", null));
        // The whole file goes in. The header supplies version and date, and the rest becomes
        // rawData.
        info.initFirmwareData(Files.readAllBytes(IMAGE.toPath()));
        assertEquals("1.2.0.0", info.version);
        assertEquals(1717236000, info.date);
        assertArrayEquals(payload(), info.rawData);

        BootloaderVersion version = new BootloaderVersion();
        // Only the parse results are checked: the version string, a zero date and the model name.
        version.setData(new byte[]{1, 2, 3, 4, -1, -1, -1, -1, 1, 30, 7, 0, 0, 0, 0, 0});
        assertEquals("1.2.3.4", version.firmwareVersionString());
        assertEquals(0, version.firmwareDate);
        assertEquals("Lux", version.modelNumberString());

        // A status notification yields a block number and a status value.
        BootloaderNotification status = new BootloaderNotification(new byte[]{0x60, 0x03, 0x02, 0x01, 7});
        assertEquals(258, status.blockNumber);
        assertEquals(7, status.status.getValue());
        // A version notification yields an fstatus and a version string.
        BootloaderNotification versionNote = new BootloaderNotification(new byte[]{0x60, 0x04, 1, 2, 3, 4, 0, 0, 0, 0, 2, 0, 0});
        assertEquals(0, versionNote.fstatus.getValue());
        assertEquals("1.2.4.3", versionNote.getVersion());
    }
}

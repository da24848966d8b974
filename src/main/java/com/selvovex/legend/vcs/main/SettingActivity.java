/*
 * Settings screen for the connected device. It has an LED slider, shows the firmware version and
 * model read from the device, checks the server for newer firmware, and links to login, legal
 * pages, the tutorial and renaming. Everything it shows comes from SettingViewModel LiveData
 * observed in onCreate. onResume registers the view model for device responses and onPause
 * unregisters it. An update runs through FirmwareUpdateManager: accepting the offer shows progress
 * and the device is reconnected from its bootloader. A bootloader disconnect ends the update with
 * a toast and a reconnect to the saved device.
 */
package com.selvovex.legend.vcs.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProviders;

import com.selvovex.legend.R;
import com.selvovex.legend.ble.BTConnectionState;
import com.selvovex.legend.ble.FirmwareUpdateManager;
import com.selvovex.legend.utils.Constants;
import com.selvovex.legend.vcs.auth.LogInActivity;
import com.selvovex.legend.vcs.tools.PlayerActivity;
import com.selvovex.legend.vcs.tools.WebViewActivity;
import com.selvovex.legend.viewmodel.SettingViewModel;

public class SettingActivity extends BaseActivity {

    private SettingViewModel viewModel;
    private SeekBar seekLed;
    private TextView txtLed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        seekLed = findViewById(R.id.seek_led);
        txtLed = findViewById(R.id.txt_led);
        TextView txtVersion = findViewById(R.id.txt_version);
        TextView txtModel = findViewById(R.id.txt_model);
        viewModel = ViewModelProviders.of(this).get(SettingViewModel.class);
        // Only moves made by the user send a command, so setting progress from a device reading
        // does not echo a write back.
        seekLed.setOnSeekBarChangeListener(new SliderActivity.SeekListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                txtLed.setText("LED " + progress);
                viewModel.sendLightCommand(false, progress);
            }
        });
        viewModel.getLedState().observe(this, led -> {
            seekLed.setProgress(led);
            txtLed.setText("LED " + led);
        });
        viewModel.getBootLoaderVersion().observe(this, version -> {
            txtVersion.setText(version.firmwareVersionString());
            txtModel.setText(version.modelNumberString());
        });
        // Fires after opCheckUpdate fetches the server's firmware info. The fetched value itself
        // is ignored, and isNewerVersion decides between the update offer and the up-to-date
        // toast.
        viewModel.getSystemVersionInfo().observe(this, fetched -> {
            if (viewModel.isNewerVersion()) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.new_firmware)
                        .setPositiveButton("Update", (dialog, which) -> startUpdate())
                        .setNegativeButton("Later", null)
                        .show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.firmware_up_to_date, Toast.LENGTH_LONG).show();
            }
        });
        viewModel.updateProgress().observe(this, progress -> {
            // While no overlay exists, progress values are dropped.
            if (progressHUD != null) {
                progressHUD.setProgress(progress);
            }
        });
        // The device leaves for its bootloader and comes back: reconnect to each
        viewModel.getDeviceList().observe(this, devices -> {
            // Acts only during an update and only on the first device listed. At any other time a
            // scan result is ignored here.
            if (FirmwareUpdateManager.INSTANCE.isUpdatingInProgress() && !devices.isEmpty()) {
                viewModel.connectDevice(devices.get(0));
            }
        });
        viewModel.getConnectionState().observe(this, state -> {
            // Ends an update. The toast reports FirmwareUpdateManager's success flag, and the
            // saved device, if there is one, is connected again.
            if (state == BTConnectionState.BLE_BOOTLOADER_DISCONNECTED) {
                stopProgress();
                Toast.makeText(getApplicationContext(), FirmwareUpdateManager.INSTANCE.getUpdateSuccess()
                        ? R.string.success_update : R.string.fail_update, Toast.LENGTH_LONG).show();
                if (viewModel.getSavedDevice() != null) {
                    viewModel.connectDevice(viewModel.getSavedDevice());
                }
            } else if (state == BTConnectionState.BLE_CONNECTION_CONNECTED && !FirmwareUpdateManager.INSTANCE.isUpdatingInProgress()) {
                viewModel.getVersionInfo();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on resume and removed on pause, so device responses reach this screen only
        // while it is in front.
        viewModel.registerBlercsResponse();
        if (!FirmwareUpdateManager.INSTANCE.isUpdatingInProgress()) {
            viewModel.getVersionInfo();
        }
    }

    @Override
    protected void onPause() {
        viewModel.unregisterObserver();
        super.onPause();
    }

    private void startUpdate() {
        // The overlay is created before the update starts, so the first progress values have
        // somewhere to go.
        generateProgress();
        viewModel.startFirmwareUpdate();
    }

    private void stopProgress() {
        // Clears the keep-screen-on flag together with the overlay, so the screen can sleep again
        // after an update.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        stopDialog();
    }

    public void opCheckUpdate(View v) {
        viewModel.fetchVersionInfo();
    }

    public void opLogin(View v) {
        // Tells the login screen it was opened from here. AccountTest shows that login then closes
        // back to the caller and clears this flag.
        Constants.isFromSettings = true;
        startActivity(new Intent(this, LogInActivity.class));
    }

    public void opPrivacy(View v) {
        openPage(Constants.privacyPolicyURL, getString(R.string.privacy_policy));
    }

    public void opTerms(View v) {
        openPage(Constants.termsOfUseURL, getString(R.string.terms_of_use));
    }

    private void openPage(String url, String title) {
        // Every legal page opens in the same in-app web view; only the url and title extras
        // differ.
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    public void opTutorial(View v) {
        startActivity(new Intent(this, PlayerActivity.class));
    }

    public void opRename(View v) {
        startActivity(new Intent(this, NameActivity.class));
    }
}

/*
 * Finds and connects to the device through ConnectViewModel, driven by two LiveData observers.
 * opConnect checks Bluetooth and permission, shows a message HUD and starts scanning.
 * deviceObserver connects to the first device found. bleObserver reacts to each connection state:
 * on connect it sends the power and light commands and moves on to the next screen. During a
 * firmware update it shows a progress HUD, and after the bootloader disconnects it reconnects if
 * FirmwareUpdateManager reports success. onStop disconnects unless the screen is handing off
 * (isMoved) or an update is running. The previous state is kept so a failed connection attempt can
 * be told apart from other disconnects.
 */
package com.selvovex.legend.vcs.main;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.selvovex.legend.R;
import com.selvovex.legend.ble.BTConnectionState;
import com.selvovex.legend.ble.FirmwareUpdateManager;
import com.selvovex.legend.config.AppThread;
import com.selvovex.legend.utils.Constants;
import com.selvovex.legend.viewmodel.ConnectViewModel;

import java.util.List;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public class BleConnectActivity extends BaseActivity {

    private ConnectViewModel viewModel;
    private Button connectBtn;
    /**
     * Set in deviceFound before navigating, so the onStop caused by leaving keeps the connection
     * for the next screen.
     */
    private boolean isMoved = false;
    /**
     * Dialog shown while waiting to navigate; dismissDlg closes it and clears the field.
     */
    ProgressDialog dialog;
    /**
     * State seen on the previous callback, null before the first one. It is checked only to spot a
     * disconnect that directly follows BLE_CONNECTING.
     */
    private BTConnectionState preBtState = null;
    static final int REQUEST_ENABLE_BT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_connect);
        Nammu.init(BleConnectActivity.this);
        connectBtn = findViewById(R.id.btn_connect);
        // The listener is set in code, so opConnect takes no View.
        connectBtn.setOnClickListener(view -> opConnect());
        viewModel = ViewModelProviders.of(this).get(ConnectViewModel.class);
        viewModel.getDeviceList().observe(this, deviceObserver);
        viewModel.getBLEState().observe(this, bleObserver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and paired with unregisterObservers in onStop.
        viewModel.registerObservers();
        // The control observer is skipped while FirmwareUpdateManager reports an update in
        // progress.
        if (!FirmwareUpdateManager.INSTANCE.isUpdatingInProgress()) {
            viewModel.registerControlObserver();
        }
        checkPerm();
        // onStop's stopDialog destroys the progress HUD, so returning mid-update has to build it
        // again.
        if (FirmwareUpdateManager.INSTANCE.isUpdatingInProgress()) {
            generateProgress();
        }
    }

    @Override
    protected void onStop() {
        viewModel.unregisterObservers();
        // The message HUD is hidden separately, by BaseActivity.onStop in super.onStop below.
        stopDialog();
        if (!isMoved && !FirmwareUpdateManager.INSTANCE.isUpdatingInProgress()) {
            // Disconnect unless moving on to the next screen or updating firmware
            viewModel.disconnect();
        }
        // Scanning stops on every onStop, whether or not the device is disconnected.
        viewModel.stopScanning();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
            checkPerm();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Unlike the version in StartActivity, this returns right after launching the enable prompt.
     * The location check therefore waits for the next call, from onResume or from a cancelled
     * prompt via onActivityResult.
     */
    void checkPerm() {
        // check bluetooth is enabled in phone settings
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if ((mBluetoothAdapter != null) && (!mBluetoothAdapter.isEnabled())) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return;
        }
        String perm = Manifest.permission.ACCESS_FINE_LOCATION;
        if (!Nammu.checkPermission(perm)) {
            Nammu.askForPermission(BleConnectActivity.this, perm, new PermissionCallback() {
                @Override
                public void permissionGranted() {

                }

                @Override
                public void permissionRefused() {
                    Toast.makeText(BleConnectActivity.this, "Since location access has not been granted, " +
                            "this app will not be able to discover the device when in the background.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Does nothing until both requirements hold. The scan result comes back through
     * deviceObserver, not as a return value.
     */
    public void opConnect() {
        if (!checkPermissions()) return;
        showMsg(BleConnectActivity.this, "Connecting Loto Legend Device...");
        viewModel.startScanning();
    }

    /**
     * A no-op when no dialog is showing, so every state branch can call it freely.
     */
    void dismissDlg() {
        if (dialog == null || !dialog.isShowing()) return;
        dialog.dismiss();
        dialog = null;
    }

    public void opBack(View v) {
        finish();
    }

    /**
     * isMoved is set before the wait, so an onStop during that time does not disconnect. The
     * navigation step is handed to AppThread.INSTANCE.uiPost along with 5000L.
     */
    private void deviceFound() {
        dismissDlg();
        dialog = ProgressDialog.show(this, "", "Loading Data...", true);
        isMoved = true;
        AppThread.INSTANCE.uiPost("device found", () -> {
            dismissDlg();
            Intent i;
            // With no logged-in user, as after skipping login in StartActivity, the flow goes to
            // SliderActivity; otherwise it goes to RegisterActivity.
            if (Constants.currentUser == null) {
                i = new Intent(BleConnectActivity.this, SliderActivity.class);
            } else {
                i = new Intent(BleConnectActivity.this, RegisterActivity.class);
            }
            // NEW_TASK together with CLEAR_TASK empties the back stack, so Back cannot return to
            // this screen. The onStop this causes keeps the link open because isMoved is already
            // true.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }, 5000L);
    }

    /**
     * Same gate as in StartActivity: passes only with Bluetooth absent or enabled and fine
     * location granted, and otherwise re-prompts through checkPerm.
     */
    boolean checkPermissions() {
        // check bluetooth is enabled in phone settings
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if ((mBluetoothAdapter != null) && (!mBluetoothAdapter.isEnabled())) {
            checkPerm();
            return false;
        }
        String perm = Manifest.permission.ACCESS_FINE_LOCATION;
        if (!Nammu.checkPermission(perm)) {
            checkPerm();
            return false;
        }
        return true;
    }

    private Observer<BTConnectionState> bleObserver = state -> {
        if (state == BTConnectionState.BLE_CONNECTION_CONNECTED) {
            // updateMsg(msg, context) relabels the connecting HUD and dismisses it 1000 ms later;
            // with no HUD it does nothing.
            updateMsg("Device Connected Successfully", BleConnectActivity.this);
            viewModel.sendPowerCommand();
            viewModel.sendLightCommand();
            deviceFound();
        } else if (state == BTConnectionState.BLE_BOOTLOADER_DISCONNECTED) {
            // Ends a firmware update: both HUDs close and the keep-screen-on flag set by
            // generateProgress is cleared. The update's success decides between a fresh opConnect
            // and a failure toast.
            hideMsg();
            stopDialog();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (FirmwareUpdateManager.INSTANCE.getUpdateSuccess()) {
                opConnect();
            } else {
                Toast.makeText(getApplicationContext(), R.string.fail_update, Toast.LENGTH_LONG).show();
            }
        } else if (state == BTConnectionState.BLE_FIRMWARE_UPDATE) {
            dismissDlg();
            hideMsg();
            generateProgress();
            // progressHUD can be nulled by stopDialog while updates are still arriving, hence the
            // check.
            viewModel.updateProgress().observe(this, progress -> {
                if (progressHUD != null) {
                    progressHUD.setProgress(progress);
                }
            });
        } else if (state == BTConnectionState.BLE_CONNECTION_DISCONNECTED && preBtState == BTConnectionState.BLE_CONNECTING) {
            hideMsg();
            Toast.makeText(getApplicationContext(), R.string.fail_connect, Toast.LENGTH_LONG).show();
        }
        // Recorded after every callback, including states that no branch handles.
        preBtState = state;
    };

    private Observer<List<BluetoothDevice>> deviceObserver = deviceList -> {
        // A null or empty list reports that no device was found. Otherwise only the first entry is
        // connected; with three devices, index 0 is used and the rest are ignored.
        if (deviceList != null && deviceList.size() > 0) {
            viewModel.connectDevice(deviceList.get(0));
        } else {
            dismissDlg();
            hideMsg();
            Toast.makeText(getApplicationContext(), R.string.no_device, Toast.LENGTH_LONG).show();
        }
    };
}

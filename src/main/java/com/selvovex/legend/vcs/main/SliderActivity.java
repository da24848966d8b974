/*
 * Main control screen. Two sliders set power and LED level on the connected device through
 * SliderViewModel, and both follow the values the device reports back. A full disconnect shows a
 * toast and returns the user to the connect screen. As in the settings screen, device responses
 * are registered only between onResume and onPause.
 */
package com.selvovex.legend.vcs.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProviders;

import com.selvovex.legend.R;
import com.selvovex.legend.ble.BTConnectionState;
import com.selvovex.legend.viewmodel.SliderViewModel;

public class SliderActivity extends BaseActivity {

    private SliderViewModel viewModel;
    private SeekBar seekPower;
    private SeekBar seekLed;
    private TextView txtPower;
    private TextView txtLed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slider);
        seekPower = findViewById(R.id.seek_power);
        seekLed = findViewById(R.id.seek_led);
        txtPower = findViewById(R.id.txt_power);
        txtLed = findViewById(R.id.txt_led);
        viewModel = ViewModelProviders.of(this).get(SliderViewModel.class);
        seekPower.setOnSeekBarChangeListener(new SeekListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores changes made by setProgress when a device reading arrives, so only the
                // user's moves are sent to the device.
                if (!fromUser) return;
                showPower(progress);
                viewModel.sendPowerCommand(false, progress);
            }
        });
        seekLed.setOnSeekBarChangeListener(new SeekListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                showLed(progress);
                viewModel.sendLightCommand(false, progress);
            }
        });
        // A device reading moves the slider and its label together. SeekBar clamps any reading to
        // its own minimum and maximum.
        viewModel.getPowerState().observe(this, power -> {
            seekPower.setProgress(power);
            showPower(power);
        });
        viewModel.getLedState().observe(this, led -> {
            seekLed.setProgress(led);
            showLed(led);
        });
        viewModel.getBLEState().observe(this, state -> {
            // Only a full disconnect leaves this screen. finish keeps Back on the connect screen
            // from returning here.
            if (state == BTConnectionState.BLE_CONNECTION_DISCONNECTED) {
                Toast.makeText(getApplicationContext(), R.string.connection_lost, Toast.LENGTH_LONG).show();
                startActivity(new Intent(SliderActivity.this, BleConnectActivity.class));
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        viewModel.registerBlercsResponse();
    }

    @Override
    protected void onPause() {
        viewModel.unregisterObserver();
        super.onPause();
    }

    private void showPower(int power) {
        txtPower.setText("Power " + power);
    }

    private void showLed(int led) {
        txtLed.setText("LED " + led);
    }

    public void opSetting(View v) {
        startActivity(new Intent(this, SettingActivity.class));
    }

    /**
     * Empty touch callbacks, so the listeners above only need to implement onProgressChanged.
     * SettingActivity reuses this class for its LED slider.
     */
    abstract static class SeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}

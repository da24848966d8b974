/*
 * Shows the device name supplied by RegisterViewModel. On continue it opens the naming screen, and
 * this activity stays on the back stack beneath it.
 */
package com.selvovex.legend.vcs.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.selvovex.legend.R;
import com.selvovex.legend.viewmodel.RegisterViewModel;

public class RegisterActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		RegisterViewModel viewModel = ViewModelProviders.of(this).get(RegisterViewModel.class);
		((TextView) findViewById(R.id.txt_device_name)).setText(viewModel.getDeviceName());
	}

	/**
	 * Takes a View so it can serve as a click handler; nothing from this screen is passed to the
	 * next one.
	 */
	public void opContinue(View view) {
		Intent intent = new Intent(this, NameActivity.class);
		startActivity(intent);
	}
}

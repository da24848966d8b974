/*
 * Landing screen that requires Bluetooth to be on and fine location permission to be granted
 * before the user can sign up, log in, or skip straight to BleConnectActivity. checkPerm asks for
 * whichever is missing. It runs on every onResume and again whenever the enable-Bluetooth prompt
 * is cancelled, so the prompts return until both conditions hold. Nammu is initialised in onCreate
 * and receives the permission results forwarded from onRequestPermissionsResult. Each navigation
 * handler goes through checkPermissions, which re-prompts and blocks navigation while a
 * requirement is missing.
 */
package com.selvovex.legend.vcs.auth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selvovex.legend.R;
import com.selvovex.legend.utils.Constants;
import com.selvovex.legend.vcs.main.BleConnectActivity;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public class StartActivity extends AppCompatActivity {
	/**
	 * Request code used to recognise the enable-Bluetooth result in onActivityResult.
	 */
	static final int REQUEST_ENABLE_BT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		Nammu.init(StartActivity.this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		checkPerm();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Nammu needs the raw results to call the PermissionCallback passed to askForPermission.
		Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled enable prompt calls checkPerm again, which shows the prompt again while
		// Bluetooth stays off.
		if(requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED){
			checkPerm();
		}else{
			super.onActivityResult(requestCode,resultCode,data);
		}
	}

	/**
	 * There is no return after the enable request, so the location prompt can be queued in the
	 * same pass. A null adapter, meaning the phone has no Bluetooth, skips the Bluetooth step.
	 */
	void checkPerm(){
		// check bluetooth is enabled in phone settings
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if ((mBluetoothAdapter != null) && (!mBluetoothAdapter.isEnabled())) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
		String perm = Manifest.permission.ACCESS_FINE_LOCATION;
		if(!Nammu.checkPermission(perm)){
			Nammu.askForPermission(StartActivity.this, perm, new PermissionCallback() {
				@Override
				public void permissionGranted() {

				}

				// Refusal only shows a toast. The next onResume or button tap asks again.
				@Override
				public void permissionRefused() {
					Toast.makeText(StartActivity.this, "Since location access has not been granted, this app will not be able to discover the device when in the background.", Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	public void opPlay(View v){
		// Hands the tutorial URL to whatever app handles VIEW intents.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.tutorialVideoURL));
		startActivity(intent);
	}
	public void opRegister(View v){
		if(!checkPermissions()){
			return;
		}
		Intent i = new Intent(this, SignupActivity.class);
		startActivity(i);
	}
	public void opLogin(View v){
		if(!checkPermissions()){
			return;
		}
		Intent i = new Intent(this, LogInActivity.class);
		startActivity(i);
	}

	public void opSkip(View v){
		if(!checkPermissions()){
			return;
		}
		Intent i = new Intent(this, BleConnectActivity.class);
		startActivity(i);
	}
	/**
	 * Returns true only when the adapter is absent or enabled and location permission is granted.
	 * For example, Bluetooth on with permission denied re-prompts and returns false.
	 */
	boolean checkPermissions(){
		// check bluetooth is enabled in phone settings
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if ((mBluetoothAdapter != null) && (!mBluetoothAdapter.isEnabled())) {
			checkPerm();
			return false;
		}
		String perm = Manifest.permission.ACCESS_FINE_LOCATION;
		if(!Nammu.checkPermission(perm)){
			checkPerm();
			return false;
		}
		return true;
	}
}

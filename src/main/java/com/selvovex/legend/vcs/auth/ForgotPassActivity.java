/*
 * Sends a password-reset request for the typed email and reports the server's answer. onCreate
 * finds the email field and builds a spinner HUD through initComponents; opReset later relies on
 * both. opReset checks the input, posts it through NetworkManager and shows the HUD until one of
 * the listener callbacks dismisses it. On a response with code 200 the server's message is shown
 * and the screen closes two seconds later; any other code only shows the message.
 */
package com.selvovex.legend.vcs.auth;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.selvovex.legend.R;
import com.selvovex.legend.utils.Constants;
import com.selvovex.legend.utils.NetworkManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassActivity extends AppCompatActivity {
	private EditText txt_email;
	/**
	 * Spinner shared by opReset and both listener callbacks; it is created in initComponents, so
	 * it exists only after onCreate has run.
	 */
	KProgressHUD progressHUD;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_pass);
		getWindow().setSoftInputMode(7);
		txt_email = findViewById(R.id.txt_email);
		initComponents();
	}

	/**
	 * Sets up the HUD once for reuse. The label is set for each request in opReset. Because the
	 * HUD is cancellable, cancelling it only hides the spinner, since nothing here links it to the
	 * request.
	 */
	private void initComponents() {
		progressHUD = new KProgressHUD(ForgotPassActivity.this);
		progressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
				.setCancellable(true)
				.setAnimationSpeed(2)
				.setDimAmount(0.5f);
	}

	/**
	 * Takes a View so it can act as a click handler. Only an empty string is rejected, so an email
	 * made of spaces is still sent.
	 */
	public void opReset(View v){
		String email = txt_email.getText().toString();
		String errorMsg = "";
		if(email.length() == 0){
			errorMsg = "Please enter email.";
		}
		if(errorMsg.length() > 0){
			Toast.makeText(getApplicationContext(),errorMsg,Toast.LENGTH_LONG).show();
			return;
		}
		// The server reads the address under the key "user_login".
		Map<String,String> map = new HashMap<>();
		map.put("user_login",email);
		progressHUD.setLabel("Checking...");
		progressHUD.show();
		new NetworkManager(getApplicationContext(), Request.Method.POST, Constants.API.forgotPass, map).setNetworkListener(new NetworkManager.NetworkListener() {
			@Override
			public void onResult(JSONObject response) {
				progressHUD.dismiss();
				Log.e("result",response.toString());
				try {
					// getInt throws JSONException when "code" is missing or not numeric, which
					// sends control to the catch block below.
					int code = response.getInt("code");
					if(code == 200){
						String msg = response.getString("message");
						Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_LONG).show();
						// finish runs 2000 ms later, so the success toast shows over this screen
						// for that long before it closes.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								finish();
							}
						}, 2000L);
					}else{
						String msg = response.getString("message");
						Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					// A malformed response surfaces as a toast with the parser's own message.
					e.printStackTrace();
					Toast.makeText(getApplicationContext(),e.getLocalizedMessage(),Toast.LENGTH_LONG).show();
				}
			}

			// Shows whatever failure text NetworkManager passes in and clears the spinner.
			@Override
			public void onFail(String message) {
				Toast.makeText(getApplicationContext(),message,Toast.LENGTH_LONG).show();
				progressHUD.dismiss();
			}
		});
	}

	public void opBack(View v){
		finish();
	}
}

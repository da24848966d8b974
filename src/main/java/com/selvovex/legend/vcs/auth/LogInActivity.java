/*
 * Signs the user in with email and password and keeps the session. opLogin checks both fields,
 * posts them through NetworkManager and, on a result, builds a UserInfo from the JSON. That user
 * is put in Constants.currentUser and four of its fields are written to Paper storage, which is
 * why Paper.init must run in onCreate before any write. After login the screen either just closes,
 * when Constants.isFromSettings is set, or opens BleConnectActivity. A separate eye button
 * switches the password field between masked and plain text.
 */
package com.selvovex.legend.vcs.auth;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.selvovex.legend.R;
import com.selvovex.legend.model.UserInfo;
import com.selvovex.legend.utils.Constants;
import com.selvovex.legend.utils.NetworkManager;
import com.selvovex.legend.vcs.main.BleConnectActivity;

import io.paperdb.Paper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LogInActivity extends AppCompatActivity {
	private EditText txt_email;
	private EditText txt_password;
	private ImageView btn_pass_show_hide;
	/**
	 * Tracks the eye toggle. It starts false, so the first tap reveals the password.
	 */
	Boolean isShowPassword = false;
	KProgressHUD progressHUD;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login2);
		getWindow().setSoftInputMode(7);
		txt_email = findViewById(R.id.txt_email);
		txt_password = findViewById(R.id.txt_password);
		btn_pass_show_hide = findViewById(R.id.btn_pass_show_hide);
		Paper.init(this);
		initComponents();
	}

	private void initComponents() {
		progressHUD = new KProgressHUD(LogInActivity.this);
		progressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
				.setCancellable(true)
				.setAnimationSpeed(2)
				.setDimAmount(0.5f);
	}

	/**
	 * Flips the flag, then swaps both the eye icon and the input type so the two always match.
	 */
	public void opShowHidePass(View v){
		if(isShowPassword){
			isShowPassword = false;
			btn_pass_show_hide.setBackgroundResource(R.mipmap.ic_eye_hide);
			// TEXT_VARIATION_PASSWORD masks the characters. Below, plain TYPE_CLASS_TEXT shows
			// them.
			txt_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}else{
			isShowPassword = true;
			btn_pass_show_hide.setBackgroundResource(R.mipmap.ic_eye_show);
			txt_password.setInputType(InputType.TYPE_CLASS_TEXT);
		}
	}

	public void opLogin(View v){
		String email = txt_email.getText().toString();
		String password = txt_password.getText().toString();
		// The checks are chained with else-if, so when both fields are empty only the email
		// message appears.
		String errorMsg = "";
		if(email.length() == 0){
			errorMsg = "Please enter email.";
		}else if(password.length() == 0){
			errorMsg = "Please enter password.";
		}
		if(errorMsg.length() > 0){
			Toast.makeText(getApplicationContext(),errorMsg,Toast.LENGTH_LONG).show();
			return;
		}
		Map<String,String> map = new HashMap<>();
		// The server expects the keys "username" and "password".
		map.put("username",email);
		map.put("password",password);
		progressHUD.setLabel("Logging In...");
		progressHUD.show();
		new NetworkManager(getApplicationContext(), Request.Method.POST, Constants.API.login, map).setNetworkListener(new NetworkManager.NetworkListener() {
			@Override
			public void onResult(JSONObject response) {
				progressHUD.dismiss();
				// onResult checks no status field. Any response delivered here is parsed by
				// UserInfo and treated as a successful login.
				UserInfo user = new UserInfo(response);
				Constants.currentUser = user;
				// The session is persisted under the keys user_nicename, user_email, token and
				// user_display_name.
				Paper.book().write("user_nicename", user.name);
				Paper.book().write("user_email", user.email);
				Paper.book().write("token", user.token);
				Paper.book().write("user_display_name", user.displayName);
				// With the flag set, this screen just closes. The flag is cleared first, so a
				// later login from elsewhere goes on to BleConnectActivity.
				if(Constants.isFromSettings){
					Constants.isFromSettings = false;
					finish();
				}else{
					Intent i = new Intent(LogInActivity.this, BleConnectActivity.class);
					startActivity(i);
					finish();
				}
			}

			// The message argument is ignored, so every failure, network errors included, shows
			// the same wrong-credentials text.
			@Override
			public void onFail(String message) {
				Toast.makeText(getApplicationContext(),"Email or password is incorrect",Toast.LENGTH_LONG).show();
				progressHUD.dismiss();
			}
		});
	}

	/**
	 * ForgotPassActivity opens on top of this screen, which stays in the back stack.
	 */
	public void opForgot(View v){
		Intent i = new Intent(this, ForgotPassActivity.class);
		startActivity(i);
	}

	public void opBack(View v){
		finish();
	}
}

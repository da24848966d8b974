/*
 * Sign-up screen. It checks that name, email and password are non-empty, then asks SignupViewModel
 * to register the account while a spinning overlay is shown. On success it shows a toast, opens
 * the login screen and closes itself; on failure it shows a toast and stays. initComponents must
 * run in onCreate before opSignup can show the overlay. opSignup and opBack take a View so they
 * can serve as click handlers.
 */
package com.selvovex.legend.vcs.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.selvovex.legend.R;
import com.selvovex.legend.viewmodel.SignupViewModel;

public class SignupActivity extends AppCompatActivity {
	private EditText txt_name;
	private EditText txt_email;
	private EditText txt_password;
	private SignupViewModel viewModel;
	KProgressHUD progressHUD;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		getWindow().setSoftInputMode(7);
		txt_name = findViewById(R.id.txt_name);
		txt_email = findViewById(R.id.txt_email);
		txt_password = findViewById(R.id.txt_password);
		viewModel = ViewModelProviders.of(this).get(SignupViewModel.class);
		initComponents();
	}

	private void initComponents() {
		progressHUD = new KProgressHUD(SignupActivity.this);
		progressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
				.setCancellable(true)
				.setAnimationSpeed(2)
				.setDimAmount(0.5f);
	}

	public void opSignup(View v){
		String name = txt_name.getText().toString();
		String email = txt_email.getText().toString();
		String password = txt_password.getText().toString();
		String errorMsg = "";
		// Fields are checked in order and only the first empty one is reported. A field holding
		// only spaces counts as filled.
		if(name.length() == 0){
			errorMsg = "Please enter name.";
		}else if(email.length() == 0){
			errorMsg = "Please enter email.";
		}else if(password.length() == 0){
			errorMsg = "Please enter password.";
		}
		if(errorMsg.length() > 0){
			Toast.makeText(getApplicationContext(),errorMsg,Toast.LENGTH_LONG).show();
			return;
		}
		progressHUD.setLabel("Signing Up...");
		progressHUD.show();
		// The result arrives as LiveData observed with this activity's lifecycle, so it is not
		// delivered after the screen is destroyed. Each tap adds a new observer.
		viewModel.registerUser(name, email, password).observe(this, isRegistered -> {
			progressHUD.dismiss();
			if(isRegistered){
				Toast.makeText(getApplicationContext(),"Account created successfully",Toast.LENGTH_LONG).show();
				// finish removes sign-up from the back stack, so Back on the login screen does not
				// return to the filled form.
				startActivity(new Intent(SignupActivity.this, LogInActivity.class));
				finish();
			}else{
				Toast.makeText(getApplicationContext(),"Sign up failed",Toast.LENGTH_LONG).show();
			}
		});
	}

	public void opBack(View v){
		finish();
	}
}

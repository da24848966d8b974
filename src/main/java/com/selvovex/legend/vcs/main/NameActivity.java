/*
 * Lets the user give the connected device a display name. Constants.DevNames is a shared two-row
 * table: row 0 holds device names as reported by BleTransport, and row 1 holds the user's name at
 * the same index. onCreate fills the field with the stored name when row 0 matches the device name
 * ignoring case, and otherwise with the raw name. opContinue updates that pair or appends a new
 * one, writes the whole table to Paper under "device_names" and opens SliderActivity.
 */
package com.selvovex.legend.vcs.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selvovex.legend.R;
import com.selvovex.legend.ble.BleTransport;
import com.selvovex.legend.utils.Constants;

import io.paperdb.Paper;

import java.util.Arrays;

public class NameActivity extends AppCompatActivity {
	private EditText txt_edit;
	/**
	 * Device name as read from BleTransport in onCreate. opContinue uses it as the lookup key in
	 * row 0.
	 */
	String ogName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_name);

		txt_edit = findViewById(R.id.txt_edit);

		Paper.init(this);
		ogName = BleTransport.getInstance().getDeviceName();
		if(!TextUtils.isEmpty(ogName)){
			Boolean exist = false;
			for(int i = 0; i < Constants.DevNames[0].length; i++){
				// Null slots are overwritten with " " in the shared table itself, so
				// equalsIgnoreCase can be called on every entry.
				if (Constants.DevNames[0][i] == null) {
					Constants.DevNames[0][i] = " ";
				}
				if(Constants.DevNames[0][i].equalsIgnoreCase(ogName)){
					txt_edit.setText(Constants.DevNames[1][i]);
					exist = true;
					break;
				}
			}
			if(!exist){
				txt_edit.setText(ogName);
			}

		}else{
			txt_edit.setText("");
		}
	}

	public void opContinue(View view) {
		String name = txt_edit.getText().toString();
		if(name.isEmpty()){
			Toast.makeText(this,"Please enter device name.", Toast.LENGTH_LONG).show();
			return;
		}
		Boolean exist = false;
		for(int i = 0; i < Constants.DevNames[0].length; i++){
			// Here null entries are skipped instead of replaced. The first case-insensitive match
			// gets the new name.
			if(Constants.DevNames[0][i] != null && Constants.DevNames[0][i].equalsIgnoreCase(ogName)){
				Constants.DevNames[1][i] = name;
				exist = true;
				break;
			}
		}
		if(!exist) {
			// Both rows grow by one and the new pair goes at the old length. For example, with
			// length 3 the arrays become length 4 and the pair lands at index 3. This assumes both
			// rows have the same length.
			int count = Constants.DevNames[0].length;
			try {
				Constants.DevNames[0] = Arrays.copyOf(Constants.DevNames[0], count + 1);
				Constants.DevNames[1] = Arrays.copyOf(Constants.DevNames[1], count + 1);
				Constants.DevNames[0][count] = ogName;
				Constants.DevNames[1][count] = name;
			}catch (Exception ex){

			}
		}
		// The whole table is stored, whether it was updated in place or extended.
		Paper.book().write("device_names", Constants.DevNames);
		Intent intent = new Intent(this, SliderActivity.class);
		startActivity(intent);
	}
}

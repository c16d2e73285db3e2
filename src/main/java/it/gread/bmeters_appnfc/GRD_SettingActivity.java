/*
 * Edits two stored secrets: an 8-character password and a 32-character AES password. Both live in
 * the private SharedPreferences file GRDUtils.PREF under PREF_PWD and PREF_PWD_AES. onCreate fills
 * both fields from the stored values, or with empty text when nothing is stored. saveConfig and
 * saveAES each validate, store and confirm only their own field, so editing one field and pressing
 * the other's button leaves the edit unsaved. onResume enables NFC foreground dispatch so tags
 * scanned here come back to this activity.
 */
package it.gread.bmeters_appnfc;

import android.app.ActionBar;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import it.gread.bmeters_appnfc.utils.GRDUtils;

public class GRD_SettingActivity extends Activity {
	
	private PendingIntent mPendingIntent;
	private IntentFilter[] mFilters;
	private String[][] mTechLists;
	
	EditText txtPwd, txtPwdAES;
	GRD_SettingActivity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting);
		setActionBar();
		activity = this;

		txtPwd = (EditText) findViewById(R.id.etPwd);
		txtPwdAES = (EditText) findViewById(R.id.etPwdAES);
		
		SharedPreferences prefs = getSharedPreferences(GRDUtils.PREF,
				Context.MODE_PRIVATE);
		txtPwd.setText(prefs.getString(GRDUtils.PREF_PWD,""));
		txtPwdAES.setText(prefs.getString(GRDUtils.PREF_PWD_AES,""));
		
		// Gives the AES field, the last input, a Done key on the soft keyboard.
		txtPwdAES.setImeOptions(EditorInfo.IME_ACTION_DONE);

		mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		mFilters = new IntentFilter[] { ndef, };

		mTechLists = new String[][] { new String[] { NfcV.class.getName() } };
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// devices without NFC have no adapter
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
		if (adapter != null) {
			adapter.enableForegroundDispatch(this,
					mPendingIntent, mFilters, mTechLists);
		}
	}
	
	public void setActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar);
		TextView title = (TextView)findViewById(R.id.action_bar_title);
		title.setText(R.string.SettingActivity_title);
		Button b = (Button)findViewById(R.id.back);
		
		Typeface tf = Typeface.createFromAsset(getAssets(), GRDUtils.FONT_PATH);
		b.setTypeface(tf);
		
		b.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
					
			}});
		
		Button bMenu = (Button)findViewById(R.id.menu);
		bMenu.setText("");
		bMenu.setEnabled(false);
	}

	/**
	 * Bound from the layout; it stores PREF_PWD only when validateInput passes, and otherwise the
	 * error stays on the field.
	 */
	public void saveConfig(View v) {
		if (validateInput()) {

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Expects a focused view, because the window token comes from getCurrentFocus().
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

			SharedPreferences prefs = getSharedPreferences(GRDUtils.PREF,
					Context.MODE_PRIVATE);
			// apply updates the in-memory preferences at once and writes to disk in the
			// background.
			prefs.edit().putString(GRDUtils.PREF_PWD, txtPwd.getText().toString())
					.apply();
			
			Toast.makeText(activity,getResources().getString(R.string.SettingActivity_Pwd_Saved), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Same sequence as saveConfig, for the AES field and key.
	 */
	public void saveAES(View v) {
		if (validateAES()) {

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

			SharedPreferences prefs = getSharedPreferences(GRDUtils.PREF,
					Context.MODE_PRIVATE);
			prefs.edit().putString(GRDUtils.PREF_PWD_AES, txtPwdAES.getText().toString())
					.apply();
			
			Toast.makeText(activity,getResources().getString(R.string.SettingActivity_PwdAES_Saved), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Rules: empty text shows the empty-password error; otherwise the length must be exactly 8.
	 * For example, "1234567" (7 characters) fails and "12345678" passes. Content is not checked,
	 * and a pass clears any earlier error.
	 */
	public boolean validateInput() {
		boolean isValid = true;
		if (txtPwd.getText().toString() == null
				|| txtPwd.getText().toString().equals("")) {
			txtPwd.setError(getResources().getString(
					R.string.SettingActivity_Error_EmptyPwd));
			isValid = false;
		} else if (txtPwd.getText().toString().length() != 8) {
			txtPwd.setError(getResources().getString(
					R.string.SettingActivity_Error_WrongLenghtPwd));
			isValid = false;
		} else {
			txtPwd.setError(null);
		}
		return isValid;
	}
	
	/**
	 * Same rules as validateInput with a length of 32: 31 or 33 characters fail, and any 32
	 * characters pass.
	 */
	public boolean validateAES() {
		boolean isValid = true;
		if (txtPwdAES.getText().toString() == null
				|| txtPwdAES.getText().toString().equals("")) {
			txtPwdAES.setError(getResources().getString(
					R.string.SettingActivity_Error_EmptyPwdAES));
			isValid = false;
		} else if (txtPwdAES.getText().toString().length() != 32) {
			txtPwdAES.setError(getResources().getString(
					R.string.SettingActivity_Error_WrongLenghtPwdAES));
			isValid = false;
		} else {
			txtPwdAES.setError(null);
		}
		return isValid;
	}

}

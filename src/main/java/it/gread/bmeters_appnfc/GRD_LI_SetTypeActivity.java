/*
 * Lets the user pick one of eight LI device types and returns the pick to the caller. Each type
 * has a radio button, an image and a text, and a click on any of them selects the type and returns
 * at once. The radios are kept exclusive in code through list_rb, and the "type" extra preselects
 * one of them. Every exit through back() finishes with RESULT_OK and a "type_text" extra holding
 * the label of the checked radio, or the empty-type text when none is checked. NFC foreground
 * dispatch is enabled only when the "isnfcnull" extra is 0.
 */
package it.gread.bmeters_appnfc;

import android.app.ActionBar;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import it.gread.bmeters_appnfc.utils.GRDUtils;

import java.util.ArrayList;
import java.util.List;

public class GRD_LI_SetTypeActivity extends Activity {
	
	private PendingIntent mPendingIntent;
	private IntentFilter[] mFilters;
	private String[][] mTechLists;
	/**
	 * Starts at 1 and is overwritten from the bundle in onCreate; onResume enables dispatch only
	 * for 0.
	 */
	int isnfcnull = 1;
	/**
	 * All eight radios; back() and the click handlers loop over it to clear or read checks. A new
	 * type needs a radio here plus cases in the preselect switch, getTextFromRadio, onImgClicked
	 * and onTextViewClicked.
	 */
	List<RadioButton> list_rb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_li_settype);

		setActionBar();
		
	
		RadioButton rb;
		list_rb = new ArrayList<RadioButton>();
		
		rb = (RadioButton)findViewById(R.id.radio_gmdm_af);
		list_rb.add(rb);
		
		rb = (RadioButton)findViewById(R.id.radio_gmdm_ac);
		list_rb.add(rb);

		rb = (RadioButton)findViewById(R.id.radio_wde_ac1);
		list_rb.add(rb);
		
		rb = (RadioButton)findViewById(R.id.radio_wde_ac2);
		list_rb.add(rb);
		
		rb = (RadioButton)findViewById(R.id.radio_wde_af1);
		list_rb.add(rb);
		
		rb = (RadioButton)findViewById(R.id.radio_wde_af2);
		list_rb.add(rb);
		
		rb = (RadioButton)findViewById(R.id.radio_m3_af);
		list_rb.add(rb);
		
		rb = (RadioButton)findViewById(R.id.radio_m3_ac);
		list_rb.add(rb);
		
		Bundle b = getIntent().getExtras();
		// Without a bundle the type stays -1. Any value that matches no case leaves every radio
		// unchecked.
		int type = -1;
		if (b != null) {
			type = b.getInt("type");
		}
		
		// There is no radio for LI_TYPE_GMB.
		switch(type){
			case GRDUtils.LI_TYPE_GMDM_AF:
				((RadioButton)findViewById(R.id.radio_gmdm_af)).setChecked(true);
				break;
			case GRDUtils.LI_TYPE_GMDM_AC:
				((RadioButton)findViewById(R.id.radio_gmdm_ac)).setChecked(true);
				break;
			case GRDUtils.LI_TYPE_WDE_AC_1:
				((RadioButton)findViewById(R.id.radio_wde_ac1)).setChecked(true);
				break;
			case GRDUtils.LI_TYPE_WDE_AC_2:
				((RadioButton)findViewById(R.id.radio_wde_ac2)).setChecked(true);
				break;
			case GRDUtils.LI_TYPE_WDE_AF_1:
				((RadioButton)findViewById(R.id.radio_wde_af1)).setChecked(true);
				break;
			case GRDUtils.LI_TYPE_WDE_AF_2:
				((RadioButton)findViewById(R.id.radio_wde_af2)).setChecked(true);
				break;
			case GRDUtils.LI_TYPE_CPR_M3_AF:
				((RadioButton)findViewById(R.id.radio_m3_af)).setChecked(true);
				break;
			case GRDUtils.LI_TYPE_CPR_M3_AC:
				((RadioButton)findViewById(R.id.radio_m3_ac)).setChecked(true);
				break;
		}			

		// Same-activity SINGLE_TOP target, so a dispatched tag returns to this instance.
		mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		// Only 0 enables dispatch in onResume. getInt yields 0 when the key is absent; without a
		// bundle the field keeps 1.
		if (b != null) isnfcnull = b.getInt("isnfcnull");

		IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		mFilters = new IntentFilter[] { ndef, };
	
		mTechLists = new String[][] { new String[] { NfcV.class.getName() } };
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Precondition: callers pass isnfcnull 0 only on a device that has an NFC adapter, because
		// the adapter is used here without a null check.
		if (isnfcnull == 0){
			NfcAdapter.getDefaultAdapter(this).enableForegroundDispatch(this,
					mPendingIntent, mFilters, mTechLists);
		}
	}

	public void setActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar);
		TextView title = (TextView)findViewById(R.id.action_bar_title);
		title.setText(R.string.SetTypeActivity_Title);
		Button b = (Button)findViewById(R.id.back);
		
		Typeface tf = Typeface.createFromAsset(getAssets(), GRDUtils.FONT_PATH);
		b.setTypeface(tf);
		
		// The action-bar back returns the current pick through back(). The system back key is not
		// overridden and finishes without setting this result.
		b.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				back();
					
			}});
		
		Button bMenu = (Button)findViewById(R.id.menu);
		bMenu.setText("");
		bMenu.setEnabled(false);
	}

	/**
	 * Builds the caller's result. For example, with radio_m3_ac checked, "type_text" is the
	 * Type_cpr_m3_ac string; with nothing checked, it is ConfigLanciaImpulsiActivity_TipoEmpty.
	 */
	private void back() {
		Intent resultIntent = new Intent();
		
		String text = getResources().getString(
				R.string.ConfigLanciaImpulsiActivity_TipoEmpty);
		// There is no break, so if several radios were checked, the last one in list_rb order
		// would decide the text.
		for (RadioButton rb : list_rb) {
			if(rb.isChecked()) {
				text = getTextFromRadio(rb);
			}
		}
		resultIntent.putExtra("type_text", text);
		setResult(Activity.RESULT_OK, resultIntent);
		
		finish();
	}
	
	/**
	 * Maps a radio's id to its display label. An id outside the eight cases falls back to the
	 * empty-type text.
	 */
	public String getTextFromRadio(RadioButton rb) {

		String ret = getResources().getString(
				R.string.ConfigLanciaImpulsiActivity_TipoEmpty);
		switch (rb.getId()) {
		case R.id.radio_m3_af:
			ret = getResources().getString(R.string.Type_cpr_m3_af);
			break;
		case R.id.radio_m3_ac:
			ret = getResources().getString(R.string.Type_cpr_m3_ac);
			break;
		case R.id.radio_gmdm_af:
			ret = getResources().getString(R.string.Type_gmdm_i_af);
			break;
		case R.id.radio_gmdm_ac:
			ret = getResources().getString(R.string.Type_gmdm_i_ac);
			break;
		case R.id.radio_wde_af1:
			ret = getResources().getString(R.string.Type_wde_k50_af_dn125);
			break;
		case R.id.radio_wde_af2:
			ret = getResources().getString(R.string.Type_wde_k50_af_dn150_dn200);
			break;
		case R.id.radio_wde_ac1:
			ret = getResources().getString(R.string.Type_wde_k50_ac_dn125);
			break;
		case R.id.radio_wde_ac2:
			ret = getResources().getString(R.string.Type_wde_k50_ac_dn150_dn200);
			break;
		default:
			break;

		}
		return ret;
	}
	
    /**
     * Clicking a radio leaves it checked, so clearing every other radio leaves exactly that one
     * checked before the result is returned.
     */
    public void onRadioButtonClicked(View view) {
        for (RadioButton rb : list_rb) {
        	if(rb != view)
        		rb.setChecked(false);
		}

        back();
    }

    /**
     * Clears all radios, then checks the one paired with the clicked image. An unknown image id
     * leaves none checked, so back() returns the empty-type text.
     */
    public void onImgClicked(View view) {
    	for (RadioButton rb : list_rb) {
			rb.setChecked(false);
		}
    	
    	switch (view.getId()) {
		case R.id.img_m3_af:
			((RadioButton)findViewById(R.id.radio_m3_af)).setChecked(true);
			break;
		case R.id.img_m3_ac:
			((RadioButton)findViewById(R.id.radio_m3_ac)).setChecked(true);
			break;
		case R.id.img_gmdm_af:
			((RadioButton)findViewById(R.id.radio_gmdm_af)).setChecked(true);
			break;
		case R.id.img_gmdm_ac:
			((RadioButton)findViewById(R.id.radio_gmdm_ac)).setChecked(true);
			break;
		case R.id.img_wde_af1:
			((RadioButton)findViewById(R.id.radio_wde_af1)).setChecked(true);
			break;
		case R.id.img_wde_af2:
			((RadioButton)findViewById(R.id.radio_wde_af2)).setChecked(true);
			break;
		case R.id.img_wde_ac1:
			((RadioButton)findViewById(R.id.radio_wde_ac1)).setChecked(true);
			break;
		case R.id.img_wde_ac2:
			((RadioButton)findViewById(R.id.radio_wde_ac2)).setChecked(true);
			break;
		default:
			break;

		}
    	back();
    }
    
    /**
     * Same as onImgClicked, but keyed on the text views' ids.
     */
    public void onTextViewClicked(View view) {
    	for (RadioButton rb : list_rb) {
			rb.setChecked(false);
		}
    	
    	switch (view.getId()) {
		case R.id.tv_m3_af:
			((RadioButton)findViewById(R.id.radio_m3_af)).setChecked(true);
			break;
		case R.id.tv_m3_ac:
			((RadioButton)findViewById(R.id.radio_m3_ac)).setChecked(true);
			break;
		case R.id.tv_gmdm_af:
			((RadioButton)findViewById(R.id.radio_gmdm_af)).setChecked(true);
			break;
		case R.id.tv_gmdm_ac:
			((RadioButton)findViewById(R.id.radio_gmdm_ac)).setChecked(true);
			break;
			
		case R.id.tv_wde_af1:
			((RadioButton)findViewById(R.id.radio_wde_af1)).setChecked(true);
			break;
		case R.id.tv_wde_af2:
			((RadioButton)findViewById(R.id.radio_wde_af2)).setChecked(true);
			break;	
		case R.id.tv_wde_ac1:
			((RadioButton)findViewById(R.id.radio_wde_ac1)).setChecked(true);
			break;
		case R.id.tv_wde_ac2:
			((RadioButton)findViewById(R.id.radio_wde_ac2)).setChecked(true);
			break;
		default:
			break;

		}
    	back();
    }

}

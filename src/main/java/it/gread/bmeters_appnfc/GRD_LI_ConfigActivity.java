/*
 * Reads a device configuration from an NFC-V tag through MyNFCCommand, shows it in three spinners,
 * two numeric fields, a type field and four alarm check boxes, checks the user's edits, and writes
 * them back as a fixed-length byte array; it can also change the tag password to block or unblock
 * the tag. onCreate builds the widgets, registers for NFC adapter state changes and runs a first
 * read, while btnRead, btnWrite and btnBlock take a View so they can serve as click handlers. Each
 * of read, btnWrite and btnBlock calls initFTM and then PresentPwd before touching tag data.
 * parsingDatagram maps read bytes onto the widgets and prepareDatagram maps widgets back to bytes,
 * both using spinner position minus one as the stored code. The isReading and isFirst* flags keep
 * values set by code black while user edits turn blue, and the tag, its blocked state and the
 * status text are shared with other screens through static fields of GRDUtils.
 */
package it.gread.bmeters_appnfc;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.gread.bmeters_appnfc.nfc.MyNFCCommand;
import it.gread.bmeters_appnfc.nfc.MyTag;
import it.gread.bmeters_appnfc.nfc.Protocol;
import it.gread.bmeters_appnfc.nfc_st.MBCommandV;
import it.gread.bmeters_appnfc.utils.GRDUtils;
import it.gread.bmeters_appnfc.utils.Helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class GRD_LI_ConfigActivity extends Activity {


	/**
	 * Reference to this Activity for use inside anonymous listeners, where this names the
	 * listener; it is assigned in onCreate and only read later, in click handlers.
	 */
	GRD_LI_ConfigActivity activity;
	
	/* Control Initial Value*/
	int pesoY_MIN= 1;
	/**
	 * Inclusive bounds for txtPesoY checked by validateInput, with pesoY_MIN above; 65535 is the
	 * largest unsigned value that fits in the two bytes prepareDatagram writes for it.
	 */
	int pesoY_MAX = 65535;
	
	/**
	 * Inclusive bounds for txtDurataImp: validateInput accepts 50 through 300 and rejects anything
	 * else, including unparsable text.
	 */
	int durataImpulso_MIN= 50;
	int durataImpulso_MAX = 300;
	
	/*Spinner*/
	Spinner spinnerIndiceK;
	/**
	 * For every spinner, position 0 is a placeholder that validateInput rejects; positions 1 and
	 * up are stored on the tag as position minus one.
	 */
	Spinner spinnerOUT3;
	Spinner spinnerPesoX;
	
	/*EditText*/
	EditText txtPesoY;
	EditText txtDurataImp;
	/**
	 * Not stored on the tag: parsingDatagram resets it to the empty-type text, and it is filled
	 * only from the GRD_LI_SetTypeActivity result.
	 */
	EditText txtTipo;
	
	/**
	 * These boxes only display alarm bits read from byte 18 of the tag data; prepareDatagram
	 * writes nothing from them.
	 */
	CheckBox ckAllarmeMagnetico;
	CheckBox ckAllarmeRimozione;
	CheckBox ckAllarmeImpImpulso ;
	CheckBox ckAllarmeBatteria;
	
	/*NFC*/
	NfcAdapter mNfcAdapter;   
	private TextView mTextView;
	/**
	 * Foreground dispatch parameters built in onCreate and passed to enableForegroundDispatch in
	 * onResume.
	 */
	private PendingIntent mPendingIntent ;
	private IntentFilter [] mFilters;
	private String [][] mTechLists;
	
	/**
	 * Written by the worker thread started in read() and read on the calling thread once continua
	 * is true; continua is volatile so the polling loop sees the worker's update.
	 */
	byte[] res;
    volatile boolean continua;
    
    /**
     * Starts true so text set while the screen is built stays black; parsingDatagram also sets it
     * around its own widget updates and onCreate clears it after the first read.
     */
    boolean isReading=true;
    /**
     * Each flag is true until its spinner's next selection event, so that event paints black
     * instead of blue; parsingDatagram sets all three back to true.
     */
    boolean isFirstSpinnerIndiceK =true;
    boolean isFirstSpinnerPesoX =true;
    boolean isFirstSpinnerOUT3 =true;
    
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/*Crea la View*/
		setContentView(R.layout.activity_li_config);
	
		/*Crea e setta la ActionBar*/
		setActionBar();
		
		/*Crea lo Spinner*/
		setupSpinner();
		setupTextBox();
		
		activity= this;    
		/*//
		//   Sezione NFC
		//*/   
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		/*TextView*/
		mTextView = (TextView) findViewById(R.id.status);
		mTextView.setText(GRDUtils.nfcStatus);

		ckAllarmeBatteria=(CheckBox) findViewById(R.id.chAllarmeBatteria);
		ckAllarmeImpImpulso=(CheckBox) findViewById(R.id.chAllarmeImpImpulsi);
		ckAllarmeMagnetico=(CheckBox) findViewById(R.id.chAllarmeMagnetico);
		ckAllarmeRimozione=(CheckBox) findViewById(R.id.chAllarmeRimozione);
		
		// SINGLE_TOP makes a discovered tag come back to this same instance through onNewIntent
		// instead of starting a new one.
		mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		mFilters = new IntentFilter[] {
				ndef,
		};
		
		// Limits foreground dispatch to tags that expose the NfcV technology.
		mTechLists = new String[][] { new String[] { NfcV.class.getName() } };
		
				
		IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
		
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(mReceiver, filter);
		
			try {
				// First read uses whatever tag GRDUtils already holds; any exception is reported
				// in the status bar instead of ending onCreate.
				read();
			} catch (Exception e) {
				writeStatus(true,getString(R.string.Error_TagKO));
			}
		/*//
		//   Fine Sezione NFC
		//*/ 
		isReading=false;
		// Relabels the block button from GRDUtils.tag.isBlocked, which the read may have updated.
		updateBtnBlock();
		
		// goBack stays false while this screen is open; onDestroy, onBackPressed and the action
		// bar back button set it to true.
		GRDUtils.goBack=false;
	}

	@Override
	protected void onResume(){
		super.onResume();
		
		// getDefaultAdapter returns null on devices without NFC, so dispatch is enabled only when
		// an adapter exists.
		if (mNfcAdapter!= null){          
			mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, mTechLists);         
		}
    
	}
	
	@Override
	public void onDestroy(){
	    super.onDestroy();
	    GRDUtils.goBack=true;	    

		unregisterReceiver(mReceiver);
	  
	}
	
	@Override
	protected void onNewIntent(final Intent intent){
		super.onNewIntent(intent);

		/** Capture che TAG is touched */
		String action = intent.getAction(); 
		// Only ACTION_TECH_DISCOVERED is handled: the tag is stored globally and wrapped in MyTag,
		// but no read starts until the user presses Read.
		if ((mNfcAdapter!= null) &&  NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)){ 
			Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

			GRDUtils.currentTag =tagFromIntent;
			GRDUtils.tag = new MyTag(tagFromIntent);

			GRDUtils.nfcStatus=getString(R.string.statusTAGok);
			writeStatus(false,GRDUtils.nfcStatus);
		}
	}
	
	@Override 
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) { 
		super.onActivityResult(requestCode, resultCode, data);
	  
	    switch(requestCode) { 
	    // Request code 1 matches startActivityForResult in the txtTipo click listener.
	    case (1) : 
	    	if (resultCode == Activity.RESULT_OK) {
		    	String text = data.getStringExtra("type_text");
		    	txtTipo.setText(text);
		    	txtTipo.setError(null);
		    	txtTipo.setTextColor(Color.BLACK);
		    	// Preselects the K position that validateK requires for the chosen type; for
		    	// example a WDE_AC_1 type selects position 2, and a type not listed leaves the
		    	// spinner unchanged.
		    	int type = getTypeFromText(text);

		    	if(type==GRDUtils.LI_TYPE_GMDM_AC || type==GRDUtils.LI_TYPE_GMDM_AF || type==GRDUtils.LI_TYPE_GMB ||
		    			type==GRDUtils.LI_TYPE_CPR_M3_AF || type==GRDUtils.LI_TYPE_CPR_M3_AC)
		    		spinnerIndiceK.setSelection(1);
		    	if(type==GRDUtils.LI_TYPE_WDE_AC_1 || type==GRDUtils.LI_TYPE_WDE_AF_1)
		    		spinnerIndiceK.setSelection(2);
		    	if(type==GRDUtils.LI_TYPE_WDE_AC_2 || type==GRDUtils.LI_TYPE_WDE_AF_2)
		    		spinnerIndiceK.setSelection(3);
	    	}
	    	break;
	    } 
	}
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// On an adapter on/off change the shared status text is updated and shown red when NFC
			// is disabled.
			if (intent.getAction().equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
				if (!mNfcAdapter.isEnabled()) 
					GRDUtils.nfcStatus=getString(R.string.statusNFCDisable);
				else
					GRDUtils.nfcStatus=getString(R.string.statusNFCEnable);  

				writeStatus(!mNfcAdapter.isEnabled(),GRDUtils.nfcStatus);
	        	
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		// Set before super.onBackPressed, which finishes the Activity.
		GRDUtils.goBack=true;
		super.onBackPressed();
	}
	
	/**
	 * Reload the config from the tag
	 * @param v
	 */
	public void btnRead(final View v){ 
		try {
			// Errors and colours are reset only after read() returns without throwing, so fields
			// reloaded from the tag start clean.
			read();
			clearError();
			setBlack();

		} catch (Exception e) {
			writeStatus(true,getString(R.string.Error_TagKO));
		}
	
	}
	
	/**
	 * Execute the read
	 */
	public void read(){
		// Without a prepared tag connection nothing is sent and Error_TagKO is shown; otherwise
		// the password is presented first and any result other than CMD_OK stops the read.
		if(MyNFCCommand.initFTM()){
			int resPwd = MyNFCCommand.PresentPwd(this);
			if (resPwd!=Protocol.CMD_OK )
				writeStatus(true,MyNFCCommand.getErrorPWD(getApplicationContext(),resPwd));
			else{
				// Cleared before the worker starts so an earlier result or done flag cannot be
				// mistaken for this read.
				continua=false;
				res=null;
				
				Date lastreceved=new Date(); 
				
				// GetData runs on its own thread while this thread polls it every 500 ms; this
				// loop blocks its caller, which is the UI thread for btnRead and onCreate.
				Thread th=new Thread(new Runnable(){
					@Override
					public void run() {
						res=MyNFCCommand.GetData(Protocol.DEVICE_TYPE_LANCIAIMPULSI,Protocol.LEN_GETEEDATA_LI_H2R);
						continua=true;
					}});
				th.start();
				while(!continua)
				{
					try {
						Thread.sleep(500);
						long diffInMs = (new Date()).getTime()- lastreceved.getTime();

						// toSeconds truncates, so diffInSec first exceeds 3 at about 4000 ms: the
						// checks at 500 through 3500 ms give 0 to 3, and the check at 4000 ms
						// gives 4.
						long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
						
						Log.e("TimeDiff", String.valueOf(diffInSec));
						if(diffInSec>3){
							// On timeout both stop flags are raised and the loop ends without
							// waiting for the worker, so res may still be null.
							MyNFCCommand.stopReading = true;
							MBCommandV.stopreading();
							continua=true;
						}
					} catch (Exception e) {							
					}
				}
				// A null res (timeout) or any status byte other than CMD_OK is passed to
				// getErrorGetData to build the message.
				if (res!=null && res[Protocol.ERROR_INDEX] ==Protocol.CMD_OK)
					parsingDatagram(res);
				else
					writeStatus(true,MyNFCCommand.getErrorGetData(getApplicationContext(),res,this));
			}
		}else{
			GRDUtils.nfcStatus=getString(R.string.Error_TagKO); 
			writeStatus(true,GRDUtils.nfcStatus);
		}	
	}
	
	/**
	 * Execute the write
	 * @param v
	 */
	@SuppressLint("NewApi")
	public void btnWrite(final View v){ 
		
		// Nothing is sent to the tag unless every field passes validateInput, which also marks
		// each failing field.
		if(validateInput())
		{
	    	if(MyNFCCommand.initFTM()){
	    		int resPwd = MyNFCCommand.PresentPwd(this);
	    		if (resPwd!=Protocol.CMD_OK )
	    			writeStatus(true,MyNFCCommand.getErrorPWD(getApplicationContext(),resPwd));
	    		else{	
	    			// SetData receives the whole array from prepareDatagram; only CMD_OK counts as
	    			// success.
	    			byte[] payload = prepareDatagram();

	    			int res = MyNFCCommand.SetData(payload);
					if(res!=Protocol.CMD_OK){
						
	    				writeStatus(true,MyNFCCommand.getErrorSetData(getApplicationContext(),res,this));
	    			
					}else{
	    				writeStatus(false,getString(R.string.Config_EndWrite)); 
	    				setBlack();
	    				// After a successful write all four alarm boxes are shown grey, whatever
	    				// their state was before.
	    				setErrorCheckBox(ckAllarmeMagnetico,false);
						setErrorCheckBox(ckAllarmeRimozione,false);
						setErrorCheckBox(ckAllarmeImpImpulso,false);
						setErrorCheckBox(ckAllarmeBatteria,false);
	    			}
	    		}
	    	}else{
	    		GRDUtils.nfcStatus=getString(R.string.Error_TagKO); 
	    		writeStatus(true,GRDUtils.nfcStatus);
	    	}
		}else{
			writeStatus(true,getString(R.string.Error_InvalidDataInput)); 
		}
			
	}
	
	/**
	 * Block or unblock the tag
	 * @param v
	 */
	public void btnBlock(final View v){

		// The password comes from private shared preferences; an empty one opens
		// GRD_SettingActivity instead of talking to the tag.
		SharedPreferences prefs = getSharedPreferences(GRDUtils.PREF,MODE_PRIVATE);
		String pwd=prefs.getString(GRDUtils.PREF_PWD,"");
		
		if(pwd.equals("")){
			Toast.makeText(getApplicationContext(), R.string.Error_EmptyPwd, Toast.LENGTH_SHORT).show();
			Intent intent =new Intent(activity, GRD_SettingActivity.class);
			startActivity(intent);
		}
		else if(MyNFCCommand.initFTM()){
			int resPwd = MyNFCCommand.PresentPwd(this);
			if (resPwd!=Protocol.CMD_OK )
				writeStatus(true,MyNFCCommand.getErrorPWD(getApplicationContext(),resPwd));
			else{	
				// The stored password is kept as a hex string and converted to bytes here.
				byte[] new_pwd =GRDUtils.hexStringToByteArray(pwd);
				
				// Unblocking writes Protocol.DEFAULT_PWD, and blocking writes the stored password,
				// so the same button toggles the two states.
				if(GRDUtils.tag.isBlocked)
					new_pwd=Protocol.DEFAULT_PWD;

				int res = MyNFCCommand.SetPwd(new_pwd);
				if(res!=Protocol.CMD_OK)
					writeStatus(true,MyNFCCommand.getErrorPWD(getApplicationContext(),res));
				else	{
					writeStatus(false,getString(R.string.Config_EndWritePwd));
					// The local blocked flag changes only after SetPwd returns CMD_OK, keeping the
					// button label in step with the tag.
					GRDUtils.tag.isBlocked=GRDUtils.tag.isBlocked?false:true;
					updateBtnBlock();
				}
			}
		}else{
			GRDUtils.nfcStatus=getString(R.string.Error_TagKO);
			writeStatus(true,GRDUtils.nfcStatus);
		}
	}
	
	/**
	 * 
	 * prepare the array of bytes to write
	 */
	private byte[] prepareDatagram(){
		// Write layout: byte 0 device type, 1 K code, 2 PesoX code, 3 and 4 PesoY, 5 OUT3 code, 6
		// and 7 duration, 8 to 12 fixed values; indexes reach 12, so LEN_SETEEDATA_LI_H2R must be
		// at least 13, and any later bytes stay 0.
		byte[] datagram = new byte[Protocol.LEN_SETEEDATA_LI_H2R];
		
		datagram[0] =Protocol.DEVICE_TYPE_LANCIAIMPULSI;
		// Spinner position minus one: K at position 2 is stored as 1; validateInput has already
		// rejected position 0, which would give -1.
		datagram[1] =(byte) (spinnerIndiceK.getSelectedItemPosition() -1); 
		datagram[2] =(byte) (spinnerPesoX.getSelectedItemPosition() -1);
		
		// parseInt is safe here only because validateInput has already checked this field; the two
		// bytes come back in the order Helper uses.
		byte[] temp=Helper.ConvertIntTo2bytesHexaFormat(Integer.parseInt(txtPesoY.getText().toString()));
		datagram[3] =temp[0];
		datagram[4] =temp[1];
		
		datagram[5] =(byte) (spinnerOUT3.getSelectedItemPosition() -1);
		
		temp=Helper.ConvertIntTo2bytesHexaFormat((Integer.parseInt(txtDurataImp.getText().toString())));
		
		datagram[6] =temp[0];
		datagram[7] =temp[1];
		
		// Bytes 8 to 12 are written with the same values every time, whatever the screen shows.
		datagram[8]=1;
		datagram[9]=0;
		datagram[10]=0;
		datagram[11]=0;
		datagram[12]=0;
		
		return datagram;
	}
	
	/**
	 * 
	 * parse the array of bytes read from the tag
	 */
	private void parsingDatagram(final byte[] datagram){
		// Selection events caused by the setSelection calls below paint black, because isReading
		// is true and the isFirst flags are set again.
		isReading=true;
		isFirstSpinnerIndiceK=true;
		isFirstSpinnerPesoX=true;
		isFirstSpinnerOUT3=true;
		
		// Read layout differs from the write layout: byte 7 holds the K code and the spinner shows
		// code plus one, so a stored 0 selects position 1.
		spinnerIndiceK.setSelection(datagram[7]+1);
		// The tag does not supply the type, so after a read validateInput fails until the user
		// chooses a type again.
		txtTipo.setText(getResources().getString(R.string.ConfigLanciaImpulsiActivity_TipoEmpty));
		spinnerPesoX.setSelection(datagram[8]+1);		
		byte[] temp=new byte[2];
		temp[0] =datagram[9];
		temp[1] =datagram[10];
		
		// Bytes 9 and 10 are joined as an unsigned two-byte value and shown in decimal; bytes 12
		// and 13 are handled the same way for the duration.
		txtPesoY.setText(""+Helper.Convert2bytesHexaFormatToUInt(temp));
		
		spinnerOUT3.setSelection(datagram[11]+1);
										
		temp[0] =datagram[12];
		temp[1] =datagram[13];
		
		txtDurataImp.setText(""+Helper.Convert2bytesHexaFormatToUInt(temp));
		
		// Low four bits of byte 18 drive the alarm boxes: 0x01 ckAllarmeMagnetico, 0x02
		// ckAllarmeRimozione, 0x04 ckAllarmeImpImpulso, 0x08 ckAllarmeBatteria; for example 0x05
		// marks the first and third red.
		byte err = datagram[18];


		setErrorCheckBox(ckAllarmeMagnetico,(err &0x01) == 0x01 );
		setErrorCheckBox(ckAllarmeRimozione,(err &0x02) == 0x02 );
		setErrorCheckBox(ckAllarmeImpImpulso,(err &0x04) == 0x04 );
		setErrorCheckBox(ckAllarmeBatteria,(err &0x08) == 0x08 );
		
		writeStatus(false,getString(R.string.Config_EndRead)); 
		updateBtnBlock();
		isReading=false;
		
		
	}
	
	/**
	 * Validate the input fields
	 * return true if all the inputs are valid
	 */
	public boolean validateInput(){
		// Old errors are cleared first, and every check runs even after a failure, so all invalid
		// fields are marked in one pass.
		clearError();
		boolean resp=true;

		
		if(txtTipo.getText().toString().equals(getResources().getString(R.string.ConfigLanciaImpulsiActivity_TipoEmpty))){
			txtTipo.setError(getResources().getString(R.string.Config_Error_EmptyField));
			txtTipo.setTextColor(Color.RED);
			resp = false;
		}
		if(txtPesoY.getText().toString()==null || txtPesoY.getText().toString().equals("")){
			txtPesoY.setError(getResources().getString(R.string.Config_Error_EmptyField));
			txtPesoY.setTextColor(Color.RED);
			resp = false;
		}
		else{
			// -1 stays when parsing fails, for example on text too large for an int, so the range
			// check below rejects it.
			int temp= -1;
			try{
				temp=Integer.parseInt(txtPesoY.getText().toString());

			}catch (Exception e) {}

			if(temp<pesoY_MIN || temp>pesoY_MAX)
			{
				txtPesoY.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_PesoY));
				txtPesoY.setTextColor(Color.RED);
				resp = false;
			}
			else
			{
				// K at position 2 requires PesoY to be a multiple of 10 and position 3 a multiple
				// of 100; 250 passes for position 2 but fails for position 3.
				if(spinnerIndiceK.getSelectedItemPosition() ==2 && temp % 10!=0){
					txtPesoY.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_PesoY_2));
					txtPesoY.setTextColor(Color.RED);
					resp = false;	
				}
				if(spinnerIndiceK.getSelectedItemPosition() ==3 && temp % 100!=0){
					txtPesoY.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_PesoY_2));
					txtPesoY.setTextColor(Color.RED);
					resp = false;	
				}
			}
		}
		if(txtDurataImp.getText().toString()==null || txtDurataImp.getText().toString().equals("")){
			txtDurataImp.setError(getResources().getString(R.string.Config_Error_EmptyField));
			txtDurataImp.setTextColor(Color.RED);
			resp = false;
		}
		else{
			
			int temp= -1;
			try{
				temp=Integer.parseInt(txtDurataImp.getText().toString());
			}catch (Exception e) {}
			if(temp<durataImpulso_MIN || temp>durataImpulso_MAX)
			{
				txtDurataImp.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_DurataImpulso));
				txtDurataImp.setTextColor(Color.RED);
				resp = false;
			}
			else
				txtDurataImp.setError(null);
		}
		if(spinnerIndiceK.getSelectedItemPosition() ==0){
			// The spinner's selected view is cast to TextView so it can show the error popup and
			// red text.
			TextView errorText = (TextView)spinnerIndiceK.getSelectedView();
			errorText.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Spinner));
			errorText.setTextColor(Color.RED);
			resp = false;
		}
		else
		{
			// The &= keeps any earlier failure while adding the type and K compatibility check.
			resp&=validateK(txtTipo.getText().toString());
		}
		
		if(spinnerPesoX.getSelectedItemPosition() ==0){
			TextView errorText = (TextView)spinnerPesoX.getSelectedView();
			errorText.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Spinner));
			errorText.setTextColor(Color.RED);
			resp = false;
		}
		else if (!isEntryEnable(spinnerPesoX.getSelectedItemPosition())){
			TextView errorText = (TextView)spinnerPesoX.getSelectedView();
			errorText.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_SpinnerPesoX));
			errorText.setTextColor(Color.RED);
			resp = false;
		}else{
			TextView errorText = (TextView)spinnerPesoX.getSelectedView();
			errorText.setError(null);
		}
		
		if(spinnerOUT3.getSelectedItemPosition() ==0){
			TextView errorText = (TextView)spinnerOUT3.getSelectedView();
			errorText.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Spinner));
			errorText.setTextColor(Color.RED);
			resp = false;
		}
		else{
			TextView errorText = (TextView)spinnerOUT3.getSelectedView();
			errorText.setError(null);
		}
		
		return resp;
	}

	/**
	 * Compatibility beetwen K and type
	 */
	private boolean validateK(String t){
		// Both the K spinner and the invisible TextView are cleared first, so a passing check
		// leaves no old error behind.
		TextView errorText = (TextView)spinnerIndiceK.getSelectedView();
		TextView invisible =(TextView)findViewById(R.id.tvInvisibleErrorIndiceK);
		
		invisible.setError(null);
		errorText.setError(null);
		errorText.setTextColor(Color.BLACK);
		
		int type=getTypeFromText(t);
		// An empty or unrecognised type gives -1 and passes; otherwise GMDM, GMB and CPR types
		// require K position 1, WDE_*_1 position 2 and WDE_*_2 position 3.
		if(type>0)
			try {
				if((type==GRDUtils.LI_TYPE_GMDM_AC || type==GRDUtils.LI_TYPE_GMDM_AF || type==GRDUtils.LI_TYPE_GMB ||
						type==GRDUtils.LI_TYPE_CPR_M3_AF || type==GRDUtils.LI_TYPE_CPR_M3_AC)&&
						spinnerIndiceK.getSelectedItemPosition()!=1){
					errorText.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_1));
					// The same message also goes on tvInvisibleErrorIndiceK, which takes focus.
					invisible.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_1));
					invisible.requestFocus();
					errorText.setTextColor(Color.RED);
					return false;
				}
				if((type==GRDUtils.LI_TYPE_WDE_AC_1 || type==GRDUtils.LI_TYPE_WDE_AF_1 )&&
						spinnerIndiceK.getSelectedItemPosition()!=2){
					errorText.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_10));
					invisible.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_10));
					invisible.requestFocus();
					errorText.setTextColor(Color.RED);
					return false;
				}
				if((type==GRDUtils.LI_TYPE_WDE_AC_2 || type==GRDUtils.LI_TYPE_WDE_AF_2)&&
						spinnerIndiceK.getSelectedItemPosition()!=3){
					errorText.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_100));
					invisible.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_100));
					invisible.requestFocus();
					errorText.setTextColor(Color.RED);
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		
		return true;
	}

	/**
	 * Matching is exact against the localised resource strings, so any text not listed returns -1,
	 * the same as the empty-type text.
	 */
	public int getTypeFromText(final String t){
		int type = -1;
		if(t.equals(getResources().getString(R.string.ConfigLanciaImpulsiActivity_TipoEmpty)))
			type=-1;
		else if(t.equals(getResources().getString(R.string.Type_gmdm_i_af)))
			type=GRDUtils.LI_TYPE_GMDM_AF;
		else if(t.equals(getResources().getString(R.string.Type_gmdm_i_ac)))
			type=GRDUtils.LI_TYPE_GMDM_AC;
		else if(t.equals(getResources().getString(R.string.Type_gmb_i)))
			type=GRDUtils.LI_TYPE_GMB;
		else if(t.equals(getResources().getString(R.string.Type_wde_k50_af_dn125)))
			type=GRDUtils.LI_TYPE_WDE_AF_1;
		else if(t.equals(getResources().getString(R.string.Type_wde_k50_af_dn150_dn200)))
			type=GRDUtils.LI_TYPE_WDE_AF_2;
		else if(t.equals(getResources().getString(R.string.Type_wde_k50_ac_dn125)))
			type=GRDUtils.LI_TYPE_WDE_AC_1;
		else if(t.equals(getResources().getString(R.string.Type_wde_k50_ac_dn150_dn200)))
			type=GRDUtils.LI_TYPE_WDE_AC_2;
		else if(t.equals(getResources().getString(R.string.Type_cpr_m3_af)))
			type=GRDUtils.LI_TYPE_CPR_M3_AF;
		else if(t.equals(getResources().getString(R.string.Type_cpr_m3_ac)))
			type=GRDUtils.LI_TYPE_CPR_M3_AC;
		
		return type;
	}

	/**
	 * Create ActionBar 
	 */
	public void setActionBar(){
		//Creo la barra dell'actionBar 
		ActionBar actionBar = getActionBar();
		// The custom layout replaces the standard title, and the title, back and help buttons are
		// looked up in it after setCustomView.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		//Setto il layout presente nella cartella [res/layout/actionbar.xml]
		actionBar.setCustomView(R.layout.actionbar);
		
		//Setto il nome particolare dell'actionBar
		((TextView) findViewById(R.id.action_bar_title)).setText(R.string.ConfigLanciaImpulsiActivity_Title);
	  
		
		Button backButton=(Button)findViewById(R.id.back);
		Typeface font = Typeface.createFromAsset(getAssets(), GRDUtils.FONT_PATH);
		backButton.setTypeface(font);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Same goBack rule as onBackPressed, applied to the action bar back button.
				GRDUtils.goBack=true;
				finish();
			}
		}); 	  
		
		Button menuButton=(Button)findViewById(R.id.menu);
		menuButton.setText(R.string.btn_help);
		menuButton.setTypeface(font);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				Intent intent =new Intent(activity, GRD_DocActivity.class);
				// The help screen gets the documentation location through the path extra.
				intent.putExtra("path", getResources().getString(R.string.DocActivity_LanciaImpulsiURL));
				startActivity(intent);
				
			}
		});
	}

	/**
	 * Configure Spinner object
	 */
	private void setupSpinner(){
		 /**
		 * Spinner index K
		 */
		ArrayList<String> indiceK=new ArrayList<>();
		
		// Exactly four K entries are copied, so the array resource must hold at least four items.
		indiceK.add(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[0]);
		indiceK.add(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[1]);
		indiceK.add(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[2]);
		indiceK.add(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[3]);
	    spinnerIndiceK =(Spinner) findViewById(R.id.spIndiceK);
			ArrayAdapter<String> indiceKAdapter =
				new ArrayAdapter<String>(this, R.layout.spinner_item, indiceK){
			      
    			@Override
    			public boolean isEnabled(int position) {
    				return  true;
    			}
    		
    			@Override
    			public boolean areAllItemsEnabled() {
    			  return false;
    			}
			 
				@Override
			    public View getDropDownView(int position, View convertView, ViewGroup parent) {
			        View v = convertView;
			        // convertView is reused when given; otherwise a row is inflated from
			        // R.layout.row.
			        if (v == null) {
			            // Get layout from file
			            v = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row, null);
			        }
			        // Set value for spinner each option
			        TextView tv = (TextView)v.findViewById(R.id.spinnerTarget);
			        tv.setTextColor(Color.BLACK);
			        tv.setText(indiceK.get(position));
			        return v;
				}
			};
				
	    spinnerIndiceK.setAdapter(indiceKAdapter);
	    spinnerIndiceK.setOnItemSelectedListener(new OnItemSelectedListener(){
					
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int i, final long l) {
                // The framework fires onItemSelected once after setAdapter. isFirstSpinnerIndiceK
                // keeps that first event, and events during a tag read, black. Later user changes
                // turn blue.
                if (!isReading && !isFirstSpinnerIndiceK){
                	((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.colorBlueHover));
                	((TextView)findViewById(R.id.tvInvisibleErrorIndiceK)).setError(null);
                }
                else{
	                ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.colorBlackText));
	                
	                // On the black path the K choice is checked against the current type right
	                // away, so a mismatch after a read is flagged at once.
	                validateK(txtTipo.getText().toString());

                }
	                // Cleared after every event, so only the first event after setup or after
	                // parsingDatagram is treated as set by code.
	                isFirstSpinnerIndiceK=false;
            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapterView) {}
	    });
	    /**
		 * Spinner peso x 
		 */
	    ArrayList<String> pesoX=new ArrayList<>();
		
		pesoX.add(getResources().getStringArray(R.array.ConfigLanciaImpulsiActivity_PesoX)[0]);
		pesoX.add(getResources().getStringArray(R.array.ConfigLanciaImpulsiActivity_PesoX)[1]);
		pesoX.add(getResources().getStringArray(R.array.ConfigLanciaImpulsiActivity_PesoX)[2]);
		pesoX.add(getResources().getStringArray(R.array.ConfigLanciaImpulsiActivity_PesoX)[3]);
		pesoX.add(getResources().getStringArray(R.array.ConfigLanciaImpulsiActivity_PesoX)[4]);
		pesoX.add(getResources().getStringArray(R.array.ConfigLanciaImpulsiActivity_PesoX)[5]);
		pesoX.add(getResources().getStringArray(R.array.ConfigLanciaImpulsiActivity_PesoX)[6]);
		pesoX.add(getResources().getStringArray(R.array.ConfigLanciaImpulsiActivity_PesoX)[7]);
		pesoX.add(getResources().getStringArray(R.array.ConfigLanciaImpulsiActivity_PesoX)[8]);
		pesoX.add(getResources().getStringArray(R.array.ConfigLanciaImpulsiActivity_PesoX)[9]);
		pesoX.add(getResources().getStringArray(R.array.ConfigLanciaImpulsiActivity_PesoX)[10]);
	   
	    spinnerPesoX =(Spinner) findViewById(R.id.spPesoX);
		ArrayAdapter<String> pesoXAdapter =
			new ArrayAdapter<String>(this, R.layout.spinner_item, pesoX){
		    	
		    	@Override
				public boolean isEnabled(final int position) {
					// PesoX rows depend on the current K position through isEntryEnable;
					// disallowed rows are drawn light grey below.
					return isEntryEnable(position);
		        }

		    	@Override
				public boolean areAllItemsEnabled() {
		          return false;
		        }
		      
		    	@Override
		        public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
		            View v = convertView;
		            if (v == null) {
		                // Get layout from file
		                v = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row, null);
		            }
		            // Set value for spinner each option
		            TextView tv = (TextView)v.findViewById(R.id.spinnerTarget);
		            
		            tv.setText(pesoX.get(position));
		            
		            if(isEnabled(position))
		        		tv.setTextColor(Color.BLACK);
		        	else
		        		tv.setTextColor(Color.LTGRAY);
		            
		            return v;
		        }
		    };
		    
		spinnerPesoX.setAdapter(pesoXAdapter);
		spinnerPesoX.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int i, final long l) {
				// Same first-event and reading rule as spinnerIndiceK, using isFirstSpinnerPesoX.
				if (!isReading && !isFirstSpinnerPesoX)
			    	((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.colorBlueHover));
				else
					((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.colorBlackText));
			       
				 isFirstSpinnerPesoX=false;
					
			}

			@Override
			public void onNothingSelected(final AdapterView<?> adapterView) {
					
			}
		});  
		
		 /**
		 * Spinner Out3
		 */
	    ArrayList<String> out3=new ArrayList<>();
		
		// Five OUT3 entries are copied, so the array resource must hold at least five items.
		out3.add(getResources().getStringArray(R.array.ConfigLanciaImpulsiActivity_OUT3)[0]);
		out3.add(getResources().getStringArray(R.array.ConfigLanciaImpulsiActivity_OUT3)[1]);
		out3.add(getResources().getStringArray(R.array.ConfigLanciaImpulsiActivity_OUT3)[2]);
		out3.add(getResources().getStringArray(R.array.ConfigLanciaImpulsiActivity_OUT3)[3]);
		out3.add(getResources().getStringArray(R.array.ConfigLanciaImpulsiActivity_OUT3)[4]);

	    spinnerOUT3 =(Spinner) findViewById(R.id.spOUT3);
		ArrayAdapter<String> out3Adapter =
			new ArrayAdapter<String>(this, R.layout.spinner_item, out3){
			      
    			@Override
    			public boolean isEnabled(final int position) {
    				return  true;
    			}
    		
    			@Override
    			public boolean areAllItemsEnabled() {
    			  return false;
    			}
			 
				@Override
			    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
			        View v = convertView;
			        if (v == null) {
			            // Get layout from file
			            v = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row, null);
			        }
			        // Set value for spinner each option
			        TextView tv = (TextView)v.findViewById(R.id.spinnerTarget);
			        tv.setTextColor(Color.BLACK);
			        tv.setText(out3.get(position));
			        return v;
				}
			};
				
		spinnerOUT3.setAdapter(out3Adapter);
		spinnerOUT3.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int i, final long l) {
				// Same first-event and reading rule, using isFirstSpinnerOUT3.
				if (!isReading && !isFirstSpinnerOUT3)
			    	((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.colorBlueHover));
				else
					((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.colorBlackText));
			       
				 isFirstSpinnerOUT3=false;
					
			}

			@Override
			public void onNothingSelected(final AdapterView<?> adapterView) {
					
			}

		});  

	}
	
	/**
	 * Allowed PesoX rows by K position: 0 allows rows 0 and 1; 1 allows all; 2 allows 0, 1, 4, 6,
	 * 7, 8, 9 and 10; any other position allows 0, 1, 7, 9 and 10, so K 3 with row 4 gives false.
	 */
	public boolean isEntryEnable(final int position){
		boolean enabled = false;
		
		if(spinnerIndiceK.getSelectedItemPosition() == 0)
		{
			if(position==0||position==1)
				enabled=true;
		}
		else if(spinnerIndiceK.getSelectedItemPosition() == 1) //K=1
			enabled=true;
		else if(spinnerIndiceK.getSelectedItemPosition() == 2) //K=10
		{
			if(position==0||position==1||position==4||position==6||
					position==7||position==8||position==9||position==10)
				enabled = true;
		}
		else if(position==0||position==1||position==7||
				position==9||position==10)
				enabled=true;
		return enabled;
		
	}
	
	private void setupTextBox() {
		txtPesoY =(EditText)findViewById(R.id.etPesoY);
		txtDurataImp=(EditText)findViewById(R.id.etDurataImpulso);
		txtTipo =(EditText)findViewById(R.id.etTipo);
		// Typing turns the field blue to mark an unsaved edit, while text set during a read stays
		// black.
		txtPesoY.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(final Editable s) {				
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count,final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before,final int count) {
				if(!isReading)
					txtPesoY.setTextColor(getResources().getColor(R.color.colorBlueHover));
				else
					txtPesoY.setTextColor(getResources().getColor(R.color.colorBlackText));

			}});

		txtDurataImp.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(final Editable s) {				
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count,final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before,final int count) {
				if(!isReading)
					txtDurataImp.setTextColor(getResources().getColor(R.color.colorBlueHover));
				else
					txtDurataImp.setTextColor(getResources().getColor(R.color.colorBlackText));

			}});

		// Opens the type picker with the current type code and isnfcnull set to 1 when the device
		// has no NFC adapter; its result comes back in onActivityResult with request code 1.
		txtTipo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				Intent intent = new Intent(activity, GRD_LI_SetTypeActivity.class);
				Bundle args = new Bundle();
				args.putInt("type", getTypeFromText(txtTipo.getText().toString()) );
			    if(mNfcAdapter==null) 
			    	args.putInt("isnfcnull", 1);
			    else
			    	args.putInt("isnfcnull", 0);
			    
			    intent.putExtras(args);
				startActivityForResult(intent, 1);
			}
		}); 	  
	}
	
	/**
	 * getChildAt(0) is the spinner's displayed item view, so this assumes the spinners have
	 * already been laid out.
	 */
	private void setBlack() {
		txtDurataImp.setTextColor(getResources().getColor(R.color.colorBlackText));
		txtPesoY.setTextColor(getResources().getColor(R.color.colorBlackText));
		txtTipo.setTextColor(getResources().getColor(R.color.colorBlackText));
		
		((TextView)spinnerIndiceK.getChildAt(0)).setTextColor(getResources().getColor(R.color.colorBlackText));
		((TextView)spinnerOUT3.getChildAt(0)).setTextColor(getResources().getColor(R.color.colorBlackText));
		((TextView)spinnerPesoX.getChildAt(0)).setTextColor(getResources().getColor(R.color.colorBlackText));
	}
	
	private void updateBtnBlock(){
		
		// Before any tag has been wrapped in MyTag, the button keeps its current label.
		if(GRDUtils.tag!=null){
			Button btn=(Button)findViewById(R.id.btnBlock);
			if(GRDUtils.tag.isBlocked)	
				btn.setText(getResources().getString(R.string.Config_btnUnblock));	
			else
				btn.setText(getResources().getString(R.string.Config_btnBlock));	
		}
	}
	
	/**
	 * Clear the Error
	 */
	public void clearError(){
		// Errors are removed and text set to black, including the invisible K error holder used by
		// validateK.
		txtPesoY.setError(null);
		txtPesoY.setTextColor(Color.BLACK);
		txtDurataImp.setError(null);
		txtDurataImp.setTextColor(Color.BLACK);
		txtTipo.setError(null);
		txtTipo.setTextColor(Color.BLACK);
		TextView invisible =(TextView)findViewById(R.id.tvInvisibleErrorIndiceK);
		invisible.setError(null);
		
		TextView errorText = (TextView)spinnerIndiceK.getSelectedView();
		errorText.setError(null);
		
		errorText = (TextView)spinnerPesoX.getSelectedView();
		errorText.setError(null);
		
		errorText = (TextView)spinnerOUT3.getSelectedView();
		errorText.setError(null);
	}
	
	/**
	 * Red text marks an active alarm and light grey an inactive one.
	 */
	private void setErrorCheckBox(final CheckBox c, final boolean isError){	  
		if(isError)
		{
			c.setError("");
			c.setTextColor(Color.RED);
		}
		else{
			c.setError(null,null);
			c.setTextColor(Color.LTGRAY);
		}
	  
	}

	/**
	 * Empty text clears the background; otherwise red marks an error and blue marks a normal
	 * message.
	 */
	public void writeStatus(final boolean isError,final String text){
		if(text.equals(""))
			mTextView.setBackgroundColor(Color.TRANSPARENT);
		else if(isError){
			mTextView.setBackgroundColor(Color.RED);
		}
		else{
	    	mTextView.setBackgroundResource(R.color.colorBlueHover);
		}
		mTextView.setText(text);
	}
}

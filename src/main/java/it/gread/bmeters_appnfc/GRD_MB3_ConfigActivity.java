/*
 * Reads and writes the configuration of an MB3 device over NFC-V and shows it in a form. onCreate
 * builds the views, prepares foreground dispatch and an adapter-state receiver, then runs read()
 * at once. read() starts a worker thread for GetData and the revolution counter, waits on it with
 * a timeout, then parses the replies into a popup, the form fields and the alarm checkboxes.
 * write() validates the form, then sends SetData followed by the revolution-counter command;
 * blocca() toggles the tag password. The shared GRDUtils fields (tag, nfcStatus) carry tag state,
 * and res, revolution, continua, stopthread and lastreceved are shared between read() and its
 * worker thread.
 */
package it.gread.bmeters_appnfc;

import android.app.ActionBar;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import it.gread.bmeters_appnfc.nfc.MyNFCCommand;
import it.gread.bmeters_appnfc.nfc.MyTag;
import it.gread.bmeters_appnfc.nfc.Protocol;
import it.gread.bmeters_appnfc.nfc.ProtocolTX3;
import it.gread.bmeters_appnfc.nfc_st.MBCommandV;
import it.gread.bmeters_appnfc.utils.GRDUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class GRD_MB3_ConfigActivity extends Activity {
	NfcAdapter mNfcAdapter;
	/**
	 * Self reference used as the Context inside anonymous listeners, where this would be the
	 * listener object.
	 */
	GRD_MB3_ConfigActivity activity;
	private TextView  mTextView;
    /**
     * The pending intent, filters and tech list are built in onCreate and handed to
     * enableForegroundDispatch in onResume.
     */
    private PendingIntent mPendingIntent;
    private IntentFilter[] mFilters;
    private String[][] mTechLists;
	//Control vars
	boolean isReading=true;
	//read general values
	EditText txtRevCounter,txtTipo,txtPrimInd;
	/**
	 * The first onItemSelected call, fired when the adapter is attached, takes the validation
	 * branch instead of the user-edit branch; the listener then clears this flag.
	 */
	boolean isFirstSpinner1=true;
	Spinner spinnerIndiceK;
	/**
	 * Eight 0/1 flags of the alarm word, filled by parsingDatagram and read by checkErrors; null
	 * until a read has parsed a reply.
	 */
	int[] AlarmFlags;
	CheckBox ckAllarmeMagnetico,ckAllarmeRimozione,ckAllarmeSensore,ckAllarmeFlusso;
	CheckBox ckAllarmePerdita;
	
	/**
	 * Raw GetData reply written by the reader thread in read(); reset to null before each read so
	 * an old reply is never parsed.
	 */
	byte[] res;
	/**
	 * Raw revolution-counter reply, also written by the reader thread and reset to null before
	 * each read.
	 */
	byte[] revolution;
	/**
	 * Time of the last progress by the reader thread; read() stops waiting when it is more than 3
	 * whole seconds old.
	 */
	volatile Date lastreceved;
	/**
	 * continua ends the wait loop in read(); stopthread tells the reader thread to skip the
	 * counter request after a timeout. Both are volatile because two threads write and read them.
	 */
	volatile boolean continua,stopthread;
	boolean popupIsShowing=false;
	PopupWindow pw;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grd__mb34__config);
		activity=this;
		mNfcAdapter=NfcAdapter.getDefaultAdapter(this);

		//Set view item
		mTextView=(TextView)findViewById(R.id.status);
		// Starts with the status text kept in the shared GRDUtils.nfcStatus.
		mTextView.setText(GRDUtils.nfcStatus);
		setActionBar();
		setupTextBox();
		setupSpinner();
		
		ckAllarmeMagnetico=(CheckBox)findViewById(R.id.chAllarmeMagnetico);
		ckAllarmeFlusso=(CheckBox)findViewById(R.id.chAllarmeFlussoInv);
		ckAllarmePerdita=(CheckBox)findViewById(R.id.chAllarmePerdita);
		ckAllarmeRimozione=(CheckBox)findViewById(R.id.chAllarmeRimozione);
		ckAllarmeSensore=(CheckBox)findViewById(R.id.chAllarmeSensore);
		
		//Setup NFC tag read
		//Each time new NFC message is detected, send pending intent to current activity
		mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		// Together with the tech list, restricts foreground dispatch to NfcV (ISO 15693) tags;
		// onNewIntent acts only on ACTION_TECH_DISCOVERED intents.
		IntentFilter ndef=new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		mFilters = new IntentFilter[] {ndef,};
		mTechLists =new String[][] {new String[] {  NfcV.class.getName() }};
		
		//Setup receiver for detect in out tag in/from field
		IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        // Paired with unregisterReceiver in onDestroy; the receiver updates the status line when
        // NFC is switched on or off.
        this.registerReceiver(mReceiver, filter);
	

		//Check if current tag has all ft parameter
		try{
			// Loads the tag content as soon as the screen opens; any exception here, for example
			// when no tag is present, shows Error_TagKO.
			read();
		}catch(Exception e){
			writeStatus(true,getString(R.string.Error_TagKO));
		}
		// From here on, spinner selections count as user edits in the spinner listener.
		isReading=false;		
	}


	@Override
    protected void onResume() {
        super.onResume();
        // The adapter is null on devices without NFC, so dispatch is only enabled when it exists.
        if (mNfcAdapter != null)
        	mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, mTechLists);	
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    String action = intent.getAction();
	        // Stores the new tag both raw and wrapped in MyTag in GRDUtils; updateBtnBlock and
	        // blocca read GRDUtils.tag.isBlocked from there.
	        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action))
	        {
	            Tag tagFromIntent=intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
	            GRDUtils.currentTag=tagFromIntent;
	    		GRDUtils.tag=new MyTag(tagFromIntent);
	            GRDUtils.nfcStatus=getString(R.string.statusTAGok);
	            writeStatus(false, GRDUtils.nfcStatus);
	        }
	}
	
    /**
     * Replaces the action bar with a custom view holding a title, a back button and a help button,
     * both using the icon font from GRDUtils.FONT_PATH.
     */
    public void setActionBar(){
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar);
		TextView title=(TextView)findViewById(R.id.action_bar_title);
		title.setText(R.string.mb3_Activity_Title);
		Button b=(Button)findViewById(R.id.back);
		Typeface icon = Typeface.createFromAsset(getAssets(), GRDUtils.FONT_PATH);
		b.setTypeface(icon);
		
		b.setOnClickListener(new OnClickListener() {
				public void onClick(View v){
					GRDUtils.goBack=true;
					finish();
					}
				}
		);
		Button b1=(Button)findViewById(R.id.menu);
		b1.setText(R.string.btn_help);
		b1.setTypeface(icon);

		b1.setOnClickListener(new OnClickListener() {
				public void onClick(View v){
					//Open the documentation page
					Intent intent = new Intent(activity,GRD_DocActivity.class);
					// The documentation screen receives the MB3 documentation address in the
					// "path" extra.
					intent.putExtra("path", getResources().getString(R.string.DocActivity_MB3URL));
					startActivity(intent);
				}
		});     
	       
	}
	
	/*Create text box with listerner for input action on control*/
	private void setupTextBox(){
		// The type field is not typed into: clicking it opens the type picker with request code 1,
		// and onActivityResult writes the choice back.
		txtRevCounter=(EditText)findViewById(R.id.etRevolutionCounter);
		txtTipo=(EditText)findViewById(R.id.etTipo);
		txtPrimInd=(EditText)findViewById(R.id.etPrimIndex);
		txtTipo.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(activity,GRD_LI_SetTypeActivity.class);
				Bundle b=new Bundle();
				// Tells the picker whether this device has an NFC adapter (1 = none, 0 = present).
				if(mNfcAdapter==null)
					b.putInt("isnfcnull", 1);
				else
					b.putInt("isnfcnull", 0);
				
				b.putInt("type",getTypeFromText(txtTipo.getText().toString()));
				intent.putExtras(b);
				startActivityForResult(intent,1);
			}
		});
	}
	
	/**
	 * Maps the shown type label to a GRDUtils LI_TYPE constant by exact comparison with each
	 * resource string; the empty placeholder and any unmatched text both give -1, so the result
	 * depends on the current locale's strings.
	 */
	public int getTypeFromText(String t){
		int i=-1;
		
		if(t.equals(getResources().getString(R.string.ConfigLanciaImpulsiActivity_TipoEmpty)))
			i=-1;
		/*select gmdm i AF*/
		else if (t.equals(getResources().getString(R.string.Type_gmdm_i_af))){
			i=GRDUtils.LI_TYPE_GMDM_AF;	
		/*select gmdm i AC*/
		}else if(t.equals(getResources().getString(R.string.Type_gmdm_i_ac))){
				i=GRDUtils.LI_TYPE_GMDM_AC;
		/*select gmb i */
		}else if(t.equals(getResources().getString(R.string.Type_gmb_i))){
				i=GRDUtils.LI_TYPE_GMB;
		/*select wde k50 af*/
		}else if(t.equals(getResources().getString(R.string.Type_wde_k50_af_dn125))){
				i=GRDUtils.LI_TYPE_WDE_AF_1;
		/*select wde k50 af*/
		}else if(t.equals(getResources().getString(R.string.Type_wde_k50_af_dn150_dn200))){
				i=GRDUtils.LI_TYPE_WDE_AF_2;
		/*select wde k50 ac*/
		}else if(t.equals(getResources().getString(R.string.Type_wde_k50_ac_dn125))){
				i=GRDUtils.LI_TYPE_WDE_AC_1;
		/*select wde k50 ac*/
		}else if(t.equals(getResources().getString(R.string.Type_wde_k50_ac_dn150_dn200))){
				i=GRDUtils.LI_TYPE_WDE_AC_2;
		/*select cpr m3 af*/
		}else if(t.equals(getResources().getString(R.string.Type_cpr_m3_af))){
				i=GRDUtils.LI_TYPE_CPR_M3_AF;
		/*select cpr m3 ac*/
		}else if(t.equals(getResources().getString(R.string.Type_cpr_m3_ac))){
				i=GRDUtils.LI_TYPE_CPR_M3_AC;
		}
			
		return i;
	}
	
	/**
	 * The spinner offers the first four entries of ConfigActivity_IndiceK; positions 1, 2 and 3
	 * are the K values used by validateK, prepareDatagram and the counter code, and position 0
	 * matches none of them.
	 */
	private void setupSpinner() {
		//valori array indiceK
		ArrayList<String> indiceK=new ArrayList<String>();
		// Only the first four array entries are used, so the array must hold at least four.
		indiceK.add(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[0]);
		indiceK.add(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[1]);
		indiceK.add(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[2]);
		indiceK.add(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[3]);
		
		spinnerIndiceK=(Spinner)findViewById(R.id.spIndiceK);
		
		/*Create spinner items*/
		SpinnerAdapter adapter= new ArrayAdapter<String>(this, R.layout.spinner_item, indiceK){

	        @Override
	        public boolean isEnabled(int position){
	            return true;
	        }

	        @Override
	        public boolean areAllItemsEnabled() {
	            return false;
	        }

	        @Override
	        public View getDropDownView(int position, View convertView, ViewGroup parent) {
	            View v = convertView;
	            if (v == null) {
	            	 LayoutInflater vi = (LayoutInflater)
	            	 getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(R.layout.row, null);
	            }
	            TextView tv = (TextView) v.findViewById(R.id.spinnerTarget);
	            tv.setTextColor(Color.BLACK);
	            tv.setText(indiceK.get(position));
	            return v;
	        }
	    };
		spinnerIndiceK.setAdapter(adapter);
		spinnerIndiceK.setOnItemSelectedListener(new OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
				// A selection made after the initial read and after the first callback is treated
				// as a user choice: blue text and the hidden error cleared. Otherwise the text
				// turns black and validateK checks the pair against the current type.
				if(isReading==false && !isFirstSpinner1){
					/*set color selected string*/
					((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.colorBlueHover));
					/*Remove color error*/
					TextView tv=(TextView)findViewById(R.id.tvInvisibleErrorIndiceK);
					tv.setError(null);
				}else{
					/*set color un selected text*/
					((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.colorBlackText));
					/*Check if current tyep text box match with selected item*/
					validateK(txtTipo.getText().toString());	
				}				
				// Cleared after the first callback in either branch.
				isFirstSpinner1=false;
				/*Autoset limit controll revolution counter*/
				InputFilter[] filterArray = new InputFilter[1];
				// Caps the revolution-counter length by K: position 1 → 9 digits, 2 → 10, 3 → 11.
				// Each K step adds one digit because prepareSet_Rev_counter_Datagram divides by 10
				// or 100 before encoding.
				int max=0;
				if (pos==1)
					max=9;
				else if (pos==2)
					max=10;
				else if (pos==3)
					max=11;
				// Position 0 leaves max at 0, so the current filter stays.
				if(max!=0){
					filterArray[0] = new InputFilter.LengthFilter(max);
					txtRevCounter.setFilters(filterArray);
					// setFilters limits later edits only, so text already longer than the new cap
					// is cut here; e.g. cap 10 turns "12345678901" into "1234567890".
					if(txtRevCounter.getText().toString().length()>max){
						String text=txtRevCounter.getText().toString().substring(0,max);
						txtRevCounter.setText(text);
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
	}
	
	
	/*Check user data input*/
	private boolean validateInput(){
		// Checks in order: type chosen, type matches K, counter not empty, primary address 0..250.
		// It stops at the first failure, so only one error is marked per call.
		boolean resp=true;
		/*Check tipo invalid*/
		if(txtTipo.getText().toString().equals(getResources().getString(R.string.ConfigLanciaImpulsiActivity_TipoEmpty))){
			txtTipo.setError(getResources().getString(R.string.Config_Error_EmptyField));
			txtTipo.setTextColor(Color.RED);
			resp=false;
		}
		/*Check tipo e indice K*/
		else if(!validateK(txtTipo.getText().toString())){
			resp=false;
		/*Check revolution counter*/	
		}else if (txtRevCounter.getText().toString().isEmpty()){
			txtRevCounter.setError(getResources().getString(R.string.Reading_TX3_Error_RevCounter));
			resp=false;
			
		}else{
			/*Check address*/
			try{
				int primindex=Integer.parseInt(txtPrimInd.getText().toString());
				// Both ends are allowed; 251 is rejected. An empty or non-numeric address makes
				// parseInt throw and gets the generic invalid-input error.
				if(primindex<0 || primindex>250){
					txtPrimInd.setError(getResources().getString(R.string.MB3_Error_IndirizzoPrimario));
					resp=false;
				}
					
			}catch(Exception e){
				txtPrimInd.setError(getResources().getString(R.string.Error_InvalidDataInput));
				resp=false;	
			}
		}
		
		return resp;
	}
	/*Check if current type match with K index set*/
	private boolean validateK(String text){
		// Clears old error marks and black text on both the spinner's selected view and the hidden
		// error TextView before checking.
		boolean resp=true;
		TextView errorText = (TextView)spinnerIndiceK.getSelectedView();
		TextView tv=(TextView)findViewById(R.id.tvInvisibleErrorIndiceK); 
		//reset error option
		tv.setError(null);
		errorText.setError(null);
		//Reset color error text on spinner
		errorText.setTextColor(Color.BLACK);
		
		int type=getTypeFromText(text);
		//Check if current type has valid K index
		try{
			// Types not above zero, including -1 for the placeholder or unknown text, skip the
			// check. GMDM, GMB and CPR need position 1, WDE *_1 needs 2, WDE *_2 needs 3; a
			// mismatch sets the error on both views and moves focus to the hidden one so its
			// message shows. Any exception in the checks returns false.
			if(type>0){
				if((type==GRDUtils.LI_TYPE_GMDM_AC || type==GRDUtils.LI_TYPE_GMDM_AF || type==GRDUtils.LI_TYPE_GMB ||
						type==GRDUtils.LI_TYPE_CPR_M3_AF || type==GRDUtils.LI_TYPE_CPR_M3_AC) && spinnerIndiceK.getSelectedItemPosition()!=1){
					errorText.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_1));
					tv.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_1));
					tv.requestFocus();
					errorText.setTextColor(Color.RED);
					resp=false;
				}else if((type==GRDUtils.LI_TYPE_WDE_AC_1 || type==GRDUtils.LI_TYPE_WDE_AF_1) && spinnerIndiceK.getSelectedItemPosition()!=2){
					errorText.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_10));
					tv.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_10));
					tv.requestFocus();
					errorText.setTextColor(Color.RED);
					resp=false;
				}else if ((type==GRDUtils.LI_TYPE_WDE_AC_2 || type==GRDUtils.LI_TYPE_WDE_AF_2) && spinnerIndiceK.getSelectedItemPosition()!=3){
					errorText.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_100));
					tv.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_100));
					tv.requestFocus();
					errorText.setTextColor(Color.RED);
					resp=false;
				}							
			}
		}catch(Exception e){
			resp=false;
		}
		return resp;
	}
	
	/**
	 * Click handlers that take the clicked View and delegate to write, read and blocca.
	 */
	public void btnScrivi(View v ){
		write();
	}
	
	public void btnLeggi(View v ){
		read();
	}
	
	public void btnBlocca(View v ){
		blocca();
	}
	
	/**
	 * Runs validate → initFTM → PresentPwd → SetData → setRevolutionCounter and reports the first
	 * failure on the status line. The counter is sent only after SetData succeeds, so a counter
	 * failure leaves the configuration already written.
	 */
	public void write(){
		//Check if user input data are valid
		if(validateInput()){
			if(MyNFCCommand.initFTM()){
				int resPwd=MyNFCCommand.PresentPwd(this);
				if(resPwd!=Protocol.CMD_OK)
					writeStatus(true,MyNFCCommand.getErrorPWD(getApplicationContext(), resPwd));
				else{
					//prepare SetData datagram
					byte[] payload=prepareDatagram();
					
					//Execute SetData
					int res=MyNFCCommand.SetData(payload);
					if(res!=Protocol.CMD_OK)
						writeStatus(true,MyNFCCommand.getErrorSetData(getApplicationContext(), res,this));
					else{
						//If SetData Ok, prepare SetData command for revolution counter
						res=MyNFCCommand.setRevolutionCounter(prepareSet_Rev_counter_Datagram());
						if(res!=Protocol.CMD_OK)
							writeStatus(true,MyNFCCommand.getErrorSetData(getApplicationContext(), res,this));
						else{
							// The alarm marks are cleared because prepareDatagram writes alarm
							// bytes 8..11 as zero.
							writeStatus(false,getString(R.string.Config_EndWrite));	
							//Delete all alarms
							setErrorCheckBox(ckAllarmeMagnetico,false);
							setErrorCheckBox(ckAllarmeRimozione,false);
							setErrorCheckBox(ckAllarmeSensore,false);
							setErrorCheckBox(ckAllarmeFlusso,false);
							setErrorCheckBox(ckAllarmePerdita,false);	
						}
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
	
	private byte[] prepareDatagram(){
		// Byte layout: 0 device type, 1 fixed 1, 2 K index, 3 medium, 4 primary address, 5 baud
		// rate 1, 6 reverse-flow alarm threshold tied to K, 7 leak check time, 8..11 alarm word.
		// parsingDatagram reads the same offsets, and the length constant must be at least 12.
		byte[] datagram=new byte[Protocol.LEN_SETEEDATA_MB3_H2R];
		
		// Tipo	
		datagram[0]=Protocol.DEVICE_TYPE_MB3;
		// Numero impulsi
		datagram[1]=1;//contrario bit byte
		// Indice k
		
		String tempIndiceK=spinnerIndiceK.getSelectedItem().toString();
		
		// Compares the selected label with array entries 1 and 2; anything else, including
		// position 0, is written as K 100L with its threshold.
		if(tempIndiceK.compareTo(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[1])==0){
			datagram[2]=ProtocolTX3.INDICE_K_1L;
			datagram[6]=ProtocolTX3.SOGLIA_ALLARME_INVERSO_1L;
		}
		else if(tempIndiceK.compareTo(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[2])==0){ 
			datagram[2]=ProtocolTX3.INDICE_K_10L;
			datagram[6]=ProtocolTX3.SOGLIA_ALLARME_INVERSO_10L;
		}
		else {
			datagram[2]=ProtocolTX3.INDICE_K_100L;
			datagram[6]=ProtocolTX3.SOGLIA_ALLARME_INVERSO_100L;
		}
		
		
		// MEDIUM
		int tempType=getTypeFromText(txtTipo.getText().toString());
		// The AC types are written as medium AC, and all others as AF.
		if(tempType==GRDUtils.LI_TYPE_GMDM_AC || tempType==GRDUtils.LI_TYPE_WDE_AC_1 ||
				tempType==GRDUtils.LI_TYPE_WDE_AC_2 || tempType==GRDUtils.LI_TYPE_CPR_M3_AC)
			datagram[3]=ProtocolTX3.MEDIUM_AC;
		else
			datagram[3]=ProtocolTX3.MEDIUM_AF;
		
		// Indirizzo primario
		datagram[4]=(byte) Integer.parseInt(txtPrimInd.getText().toString());
		// Bound rate
		datagram[5]=1;
		// Tempo di controllo perdita	
		datagram[7]=ProtocolTX3.TEMPO_CONTROLLO_PERDITA;	
			
		//Allarm
		datagram[8]=0;
		// The address byte comes from a value validateInput has kept in 0..250; the byte cast
		// keeps its low 8 bits, so 250 is sent as 0xFA.
		datagram[9]=0;
		datagram[10]=0;
		datagram[11]=0;
		
		return datagram;
	}
	
	public void read(){		
		if(MyNFCCommand.initFTM()){
			int resPwd=MyNFCCommand.PresentPwd(this);
			if(resPwd!=Protocol.CMD_OK)
				writeStatus(true,MyNFCCommand.getErrorPWD(getApplicationContext(), resPwd));
			else{		
				// The timeout clock starts before the worker thread exists, so the first wait is
				// measured from now.
				lastreceved=new Date();
				continua=false;
				stopthread=false;
				//Check if current tag is blocked. If true set "Unblock" text otherwise "Block"
				updateBtnBlock();	
				/*GET DATA*/
				res=null;
				// The request lengths add the header length to each payload length, and both
				// replies are indexed at Protocol.ERROR_INDEX below.
				revolution=null;
				// The worker runs GetData, then the counter request only if the wait loop has not
				// already timed out, refreshing lastreceved after each request so each phase gets
				// its own time budget.
				Thread th = new Thread(new Runnable() {
				     public void run(){
				    	 res=MyNFCCommand.GetData(Protocol.DEVICE_TYPE_MB3, Protocol.LEN_GETEEDATA_MB3_H2R+Protocol.LEN_HEADER_H2R);
				    	 if(!stopthread)
				    	 {
				    		 lastreceved=new Date();
				    		 revolution=MyNFCCommand.getRevolutionCounter(Protocol.DEVICE_TYPE_MB3,Protocol.LEN_GET_REV_COUNTER_H2R+Protocol.LEN_HEADER_H2R);
				    		 lastreceved=new Date();
				    		 continua=true;
				    	 }
				     }
				});
				th.start();
				
				//check se resveiver ha ricevuto i dati
				while(!continua){
					// Polls every 500 ms. toSeconds truncates, so diffInSec > 3 needs at least
					// 4000 ms without progress; 3999 ms gives 3 and keeps waiting. On timeout it
					// sets the stop flags in MyNFCCommand and MBCommandV and leaves the loop with
					// res or revolution possibly still null.
					try {
						Thread.sleep(500);
						long diffInMs=(new Date().getTime()) - (lastreceved.getTime());
						long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
						Log.e("TimeDiff",String.valueOf(diffInSec));
						if(diffInSec>3)
						{
							stopthread=true;
							MyNFCCommand.stopReading=true;
							MBCommandV.stopreading();
			
							continua=true;
						}
						
						
					} catch (Exception e) {
					}
				}
				
				// Both replies must exist and report CMD_OK; either failure, including a timeout,
				// is reported through getErrorGetData with the GetData reply.
				if(res!=null &&  res[Protocol.ERROR_INDEX]==Protocol.CMD_OK){
					//get rev counter 
					if(revolution!=null &&  revolution[Protocol.ERROR_INDEX]==Protocol.CMD_OK){
						//Parse datagram
						String results=parsingDatagram(res,Protocol.LEN_HEADER_H2R+1);
						// Runs after parsingDatagram, which has already moved the spinner to the K
						// read from the tag; parseGet_Rev_Counter then uses that position.
						results+="\n"+parseGet_Rev_Counter(revolution);
						showpopUp(results);
						checkErrors();
						
					}else{
						//Show GetData error
						writeStatus(true,MyNFCCommand.getErrorGetData(getApplicationContext(), res,this));	
					}
				}else{
					//Show GetData error
					writeStatus(true,MyNFCCommand.getErrorGetData(getApplicationContext(), res,this));	
				}
			}
		}else{
			GRDUtils.nfcStatus=getString(R.string.Error_TagKO);
			writeStatus(true,GRDUtils.nfcStatus);
		}
	}

	/**
	 * Reads the fields at s_i plus the offsets prepareDatagram writes, builds the text for the
	 * popup and fills the form. K sets the spinner position, the type text falls back to the
	 * placeholder, the address field is set, and AlarmFlags is filled for checkErrors.
	 */
	public String parsingDatagram(byte[] datagram,int s_i) {
		int offset;
		String lettura="";
		//Tipo contatore 
		offset=3;
		// Any medium byte other than MEDIUM_AF is shown as AC.
		int conv_temp= datagram[s_i+offset];
			if(conv_temp==ProtocolTX3.MEDIUM_AF)
				lettura+=getResources().getString(R.string.Reading_TX3_Medium_AF)+"\n";
			else
				lettura+=getResources().getString(R.string.Reading_TX3_Medium_AC)+"\n";
			
			offset=2;
			// Indice k
			conv_temp=datagram[s_i+offset];
			// Any K byte other than 1L or 10L is shown and selected as 100L.
			if(conv_temp==ProtocolTX3.INDICE_K_1L){
				lettura+=getResources().getString(R.string.Reading_TX3_IndiceK)+": "+getResources().getStringArray(R.array.ConfigActivity_IndiceK)[1]+"\n";
				spinnerIndiceK.setSelection(1);
				txtTipo.setText(getResources().getString(R.string.ConfigLanciaImpulsiActivity_TipoEmpty));	
			}
			else if(conv_temp==ProtocolTX3.INDICE_K_10L){
				lettura+=getResources().getString(R.string.Reading_TX3_IndiceK)+": "+getResources().getStringArray(R.array.ConfigActivity_IndiceK)[2]+"\n";
				spinnerIndiceK.setSelection(2);
				txtTipo.setText(getResources().getString(R.string.ConfigLanciaImpulsiActivity_TipoEmpty));
			}else{
				lettura+=getResources().getString(R.string.Reading_TX3_IndiceK)+": "+getResources().getStringArray(R.array.ConfigActivity_IndiceK)[3]+"\n";
				spinnerIndiceK.setSelection(3);
				txtTipo.setText(getResources().getString(R.string.ConfigLanciaImpulsiActivity_TipoEmpty));
			}
			offset=6;
			// Soglia allarme inverso		
			conv_temp= datagram[s_i+offset];
			// The threshold byte indexes array_soglia_allarme_inverso directly, so it must lie
			// within that array's bounds.
			lettura+=getResources().getString(R.string.Reading_TX3_Soglia_Allarme_Inverso)+": "+getResources().getStringArray(R.array.array_soglia_allarme_inverso)[conv_temp]+"\n";
			
			// Indirizzo primario
			offset=4;
			// Masking reads the address as unsigned: byte 0xFA gives 250 rather than -6.
			conv_temp=datagram[s_i+offset]&0xff;
			lettura+=getResources().getString(R.string.Reading_MB3IndirizzoPrimario)+": "+String.valueOf(conv_temp)+"\n";
			txtPrimInd.setText(String.valueOf(conv_temp));
			
			// Bound rate
			offset=5;
			conv_temp= datagram[s_i+offset];
			lettura+=getResources().getString(R.string.Reading_MB3BoundRate)+": "+String.valueOf(conv_temp)+"\n";
			
			//parse allarm
			byte[] temp_arrayAlarm=new byte[4];
			temp_arrayAlarm[0]=datagram[s_i+8];
			temp_arrayAlarm[1]=datagram[s_i+9];
			temp_arrayAlarm[2]=datagram[s_i+10];
			temp_arrayAlarm[3]=datagram[s_i+11];
			
			// Bytes 8..11 are combined into one number by GRDUtils, and only 8 elements of its
			// binary form are kept in AlarmFlags.
			conv_temp=GRDUtils.convertForbyteToInt(temp_arrayAlarm);
			// Only 8 elements of the alarm word are kept. checkErrors reads elements 0,
			// 3, 4, 5 and 6.
			int tmp[]=GRDUtils.convertNumberToBinaryArray(8, conv_temp);
			AlarmFlags =new int[8];
			for(int i=0;i<8;i++)
			{
				AlarmFlags[i]=tmp[i];
			}
	
		return lettura;
	}

	public String parseGet_Rev_Counter(byte[] datagram){
		long temp_int;
		byte[] temp=new byte[4];
		// Bytes 7..10 hold the forward counter word and bytes 11..14 the backward one.
		temp[0]=datagram[7];
		temp[1]=datagram[8];
		temp[2]=datagram[9];
		temp[3]=datagram[10];
		
		temp_int=GRDUtils.convertForbyteToLong(temp);
		// convertBinaryArrayToInt(temp_array, 0, 30) takes the count from the front of the
		// 32-element array; elements 30 and 31 choose the display multiplier.
		int temp_array[]=GRDUtils.convertNumberToBinaryArray(32, temp_int);
		long forward_counte=GRDUtils.convertBinaryArrayToInt(temp_array, 0, 30);
		long printvaluefrontvalue=forward_counte;//convert appropriate value in litre based on indexK value get
		// Multiplier by (element 30, element 31): (0,0) ×1, (0,1) ×100, (1,0) ×10, (1,1) ×1000.
		// E.g. count 1234 with (0,1) is shown as 123400 litres.
		if(temp_array[30]==0){//if indexk=1 or 10
			if(temp_array[31]==1)//if indexk is 10
			{
				printvaluefrontvalue=printvaluefrontvalue*100;
				if(spinnerIndiceK.getSelectedItemPosition()==2)
					forward_counte=forward_counte*10;
			}
			
		}else{
			if(temp_array[31]==0)
			{
				printvaluefrontvalue=printvaluefrontvalue*10;
				if(spinnerIndiceK.getSelectedItemPosition()==1)
					forward_counte=forward_counte*10;
			}
			else if(temp_array[31]==1)//base 100l
			{
				printvaluefrontvalue=printvaluefrontvalue*1000;
				if(spinnerIndiceK.getSelectedItemPosition()==3)
					forward_counte=forward_counte*10;
			}
			
				
		}

		
		// The backward word is decoded with the same rules as the forward one.
		temp[0]=datagram[11];
		temp[1]=datagram[12];
		temp[2]=datagram[13];
		temp[3]=datagram[14];
		temp_int=GRDUtils.convertForbyteToLong(temp);
		temp_array=GRDUtils.convertNumberToBinaryArray(32, temp_int);
		long backward_counte=GRDUtils.convertBinaryArrayToInt(temp_array, 0, 30);
		long printvaluebackvalue=backward_counte;
		if(temp_array[30]==0){//if indexk=1 or 10
			if(temp_array[31]==1)//if indexk is 10
			{
				printvaluebackvalue=printvaluebackvalue*100;
				if(spinnerIndiceK.getSelectedItemPosition()==2)
					backward_counte=backward_counte*10;
			}
			
		}else{
			if(temp_array[31]==0)//base 10l
			{
				printvaluebackvalue=printvaluebackvalue*10;
				if(spinnerIndiceK.getSelectedItemPosition()==1)
					backward_counte=backward_counte*10;
			}
			else if(temp_array[31]==1)//base 100l
			{
				printvaluebackvalue=printvaluebackvalue*1000;
				if(spinnerIndiceK.getSelectedItemPosition()==3)
					backward_counte=backward_counte*10;
			}
			
				
		}	

		// Only the forward displayed value is returned and written to the counter field, so that
		// field holds litres, as prepareSet_Rev_counter_Datagram expects.
		String s=getResources().getString(R.string.ConfigTX3Activity_RevolutionCounter_For)+": "+String.valueOf(printvaluefrontvalue)+" "+getResources().getString(R.string.litri)+"\n";
		txtRevCounter.setText(String.valueOf(printvaluefrontvalue));
		return s;
	}
	
	private void checkErrors(){
		// Element-to-alarm map: 5 magnetic, 4 removal, 3 sensor, 0 leak, 6 reverse flow. Needs
		// AlarmFlags from parsingDatagram, so it is only called after a successful parse.
		if(AlarmFlags[5]==1)
			setErrorCheckBox(ckAllarmeMagnetico,true);
		else
			setErrorCheckBox(ckAllarmeMagnetico,false);
		
			if(AlarmFlags[4]==1)
				setErrorCheckBox(ckAllarmeRimozione,true);
			else
				setErrorCheckBox(ckAllarmeRimozione,false);
			
			if(AlarmFlags[3]==1)
				setErrorCheckBox(ckAllarmeSensore,true);
			else
				setErrorCheckBox(ckAllarmeSensore,false);
			
			if(AlarmFlags[0]==1)
				setErrorCheckBox(ckAllarmePerdita,true);
			else
				setErrorCheckBox(ckAllarmePerdita,false);
			
			if(AlarmFlags[6]==1)
				setErrorCheckBox(ckAllarmeFlusso,true);
			else
				setErrorCheckBox(ckAllarmeFlusso,false);
			
	}
	/**
	 * Builds six bytes: device type, four bytes of K flags plus count, and one reserved zero. The
	 * counter field holds litres and is divided by 10 for K 10 and by 100 for K 100, dropping the
	 * remainder; e.g. "12345" gives 1234 at K 10 and 123 at K 100.
	 */
	private byte[] prepareSet_Rev_counter_Datagram(){
		byte[] payload = new byte[6];
		payload[0]=Protocol.DEVICE_TYPE_MB3;
		
		String text=txtRevCounter.getText().toString();
		int rev_counter=0;
		int array[]=new int[32];
		int indexk=spinnerIndiceK.getSelectedItemPosition();
		
		// K flags in array[0..1]: K 1 → 0,0; K 10 → 0,1; K 100 → 1,0. Position 0 sends count 0
		// with flags 0,0.
		if(indexk==1){// instex k =1
			array[0]=0;
			array[1]=0;
			 rev_counter=Integer.parseInt(text);
		}else if (indexk==2){ // indexk =10
			array[0]=0;
			array[1]=1;
			//convert lt display in bit value
			
			rev_counter=(int) (Long.parseLong(text)/10.0);
			Log.e("MyNFC","Rev counter val: "+rev_counter);
		}else if(indexk==3){// indexk =100
			array[0]=1;
			array[1]=0;
			//each bit value represent 100 lt of water
			
			rev_counter=(int)(Long.parseLong(text)/100.0);
			Log.e("MyNFC","Rev counter val: "+rev_counter);
		}
		
		
		// With the spinner's length caps, every case leaves at most 999,999,999, below 2^30 =
		// 1,073,741,824, so the count fits the 30 bits kept.
		int[] num_rev=GRDUtils.convertNumberToBinaryArray(30, rev_counter);
		//copy of data to adjust the endianess
		for(int i=0;i<30;i++){//copy only firt 30 digit considered 
			// Copies the 30 count elements in reverse order into array[2..31], after the two K
			// flags.
			array[i+2]=num_rev[29-i];
		}
		// Packs the 32 elements eight at a time into payload bytes 1..4.
		payload[1]=GRDUtils.convertBinaryArrayToByte(array, 0, 8);
		payload[2]=GRDUtils.convertBinaryArrayToByte(array, 8, 8);
		payload[3]=GRDUtils.convertBinaryArrayToByte(array, 16, 8);
		payload[4]=GRDUtils.convertBinaryArrayToByte(array, 24, 8);
		
		payload[5]=0;//reserved
		
		return payload;
	}
	
	/*change check box design based on error/ok status*/
	private void setErrorCheckBox(CheckBox c,boolean isError){
			// An empty error text still shows the error icon; red text marks an active alarm and
			// light gray an inactive one.
			if(isError) {
				c.setError("");
				c.setTextColor(Color.RED);
			}
			else{
				c.setError(null, null);
				c.setTextColor(Color.LTGRAY);
			}
	}

	/*Change current pwd */
	private void blocca(){
		//Get current saved password
		SharedPreferences prefs=getSharedPreferences(GRDUtils.PREF,MODE_PRIVATE);
		// An empty string means no password has been saved; the user is then sent to the settings
		// screen instead of touching the tag.
		String pwd=prefs.getString(GRDUtils.PREF_PWD, "");
		//Check if password is still empty
		if(pwd.equals("")){
			Toast.makeText(getApplicationContext(), R.string.Error_EmptyPwd, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(activity,GRD_SettingActivity.class);
			startActivity(intent);
		}else{
			//Init tag for NFC command
			if(MyNFCCommand.initFTM()){
				//Set pwd as current 
				int resPwd=MyNFCCommand.PresentPwd(this);
				// The saved password must be presented before SetPwd. A blocked tag gets
				// Protocol.DEFAULT_PWD, which unblocks it; an unblocked tag gets the saved hex
				// password, which blocks it.
				if(resPwd!=Protocol.CMD_OK)
					//Show PWD error
					writeStatus(true,MyNFCCommand.getErrorPWD(getApplicationContext(), resPwd));
				else{
					//Convet saved pwd in bytes array type
					byte[] new_pwd=GRDUtils.hexStringToByteArray(pwd);
					//if tag is blocked, set default pwd
					if(GRDUtils.tag.isBlocked)
						new_pwd=Protocol.DEFAULT_PWD;
					//Set new password
					int res=MyNFCCommand.SetPwd(new_pwd);
					if(res!=Protocol.CMD_OK)
						writeStatus(true,MyNFCCommand.getErrorPWD(getApplicationContext(), res));
					else{
						// After a successful change the cached isBlocked flag is inverted so the
						// button label matches the new state without reading the tag again.
						writeStatus(false,getString(R.string.Config_EndWritePwd));
						//Reverse blocked stattus
						GRDUtils.tag.isBlocked=GRDUtils.tag.isBlocked?false:true;
						//Update button block text
						updateBtnBlock();
					}
				}
			}else{
				GRDUtils.nfcStatus=getString(R.string.Error_TagKO);
				//Show if current tag is ok
				writeStatus(true,GRDUtils.nfcStatus);
			}
		}
	}
	
	//Check if current tag is blocked. If true set "Unblock" text otherwise "Block"
	private void updateBtnBlock(){
		// Does nothing when no tag has been stored; any exception while updating the label is
		// ignored.
		try{
		if(GRDUtils.tag!=null){
			Button btn=(Button) findViewById(R.id.btnBlock);
			if(GRDUtils.tag.isBlocked)
				btn.setText(getResources().getString(R.string.Config_btnUnblock));
			else
				btn.setText(getResources().getString(R.string.Config_btnBlock));
		}
		}catch(Exception e){}
	}
	
	public void writeStatus(boolean isError,String text){
		// Empty text clears the background; otherwise red marks an error and the blue hover colour
		// marks normal status.
		if(text.equals(""))
			mTextView.setBackgroundColor(Color.TRANSPARENT);
		else
		{
			if(isError)
				mTextView.setBackgroundColor(Color.RED);
			else
				mTextView.setBackgroundResource(R.color.colorBlueHover);
		}
		mTextView.setText(text);
	}
	//Update status when the NFC adapter state changes
	private final BroadcastReceiver mReceiver=new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // Only adapter state changes are handled; the status is red while NFC is disabled.
	        if(intent.getAction().equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)){
	            if (!mNfcAdapter.isEnabled())
	            {
	            	GRDUtils.nfcStatus=getString(R.string.statusNFCDisable);
	            }
	            else{
	            	GRDUtils.nfcStatus=getString(R.string.statusNFCEnable);
	            }
    		writeStatus(!mNfcAdapter.isEnabled(),GRDUtils.nfcStatus);
	        }
	    }
	};

	/**
	 * Request code 1 is the type picker started from the type field. On RESULT_OK the chosen label
	 * replaces the type text and the spinner is moved to the K position validateK requires, so the
	 * new pair passes validation; any other result leaves the form unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    switch(requestCode) {
	        case (1) : {
	            if (resultCode == Activity.RESULT_OK) {
	            	/*Get text selected from Set Type Activity and Set on text box*/
					String text=data.getStringExtra("type_text");
					txtTipo.setText(text);
					/*Remove color error on text box and set color text*/
					txtTipo.setError(null);
					txtTipo.setTextColor(Color.BLACK);
					/*Convert text to int*/
					int type=getTypeFromText(text);
					/*Set on spinner relative K index*/
					if(type==GRDUtils.LI_TYPE_GMDM_AC || type==GRDUtils.LI_TYPE_GMDM_AF || type==GRDUtils.LI_TYPE_GMB ||
							type==GRDUtils.LI_TYPE_CPR_M3_AF || type==GRDUtils.LI_TYPE_CPR_M3_AC){
						spinnerIndiceK.setSelection(1);
					}
					if(type==GRDUtils.LI_TYPE_WDE_AC_1 || type==GRDUtils.LI_TYPE_WDE_AF_1){
						spinnerIndiceK.setSelection(2);
					}
					if(type==GRDUtils.LI_TYPE_WDE_AC_2 || type==GRDUtils.LI_TYPE_WDE_AF_2){
						spinnerIndiceK.setSelection(3);
					}
	            }
	            break;
	        }
	    }
	}
	


	private void showpopUp(String text) {
		View popup = getLayoutInflater().inflate(R.layout.popupread, null);
		((TextView)popup.findViewById(R.id.lblReadText)).setText(text);
		((TextView)popup.findViewById(R.id.lblReadText)).setMovementMethod(new ScrollingMovementMethod());
		
		Display display = getWindowManager().getDefaultDisplay(); 
		Point size = new Point();
		display.getSize(size);
		// The popup covers 90% of the screen in each direction, e.g. 1080×1920 gives 972×1728.
		pw= new PopupWindow(popup, (int) (size.x*0.9), (int) (size.y*0.9));
		pw.setContentView(popup);
		pw.setOutsideTouchable(false);
		popupIsShowing=true;
		
		Button close=(Button)popup.findViewById(R.id.btnClose);
		close.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				pw.dismiss();
				popupIsShowing=false;
			}
			
		});
		
		// The Handler uses the calling thread's Looper. Showing is delayed by 200 ms because
		// read() also runs from onCreate, before the activity window can host a popup anchored on
		// txtTipo.
		Handler handler = new Handler();;
		Runnable r=new Runnable() {
		    @Override
		    public void run() {
		    	Log.e("MYNFC","Show popup******");
		    	pw.showAtLocation(txtTipo, Gravity.CENTER, 0, 0);
		    }
		};
		// popupIsShowing is already true here, before the delayed show has run.
		handler.postDelayed(r,200);
	}

}

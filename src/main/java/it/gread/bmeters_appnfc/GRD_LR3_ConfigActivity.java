/*
 * Configures an LR3 meter over NFC-V: the user picks ABP or OTAA, enters the hex keys, meter type,
 * K index and revolution counter, and the code reads or writes the device through static
 * MyNFCCommand calls. Every tag operation starts with initFTM and then PresentPwd. read() and
 * write() run their command chains on a worker thread while the UI thread sleeps in a loop that
 * watches the volatile lastreceved time and gives up after about four seconds without progress.
 * Replies are parsed back into the form fields and a scrollable popup. A LoRa mode change found
 * during write() starts reset2 and then reset3, which count down, re-read the device clock and
 * offer to rewrite the date, while writeStatus moves every status update onto the UI thread.
 */
package it.gread.bmeters_appnfc;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import it.gread.bmeters_appnfc.nfc.MyNFCCommand;
import it.gread.bmeters_appnfc.nfc.MyTag;
import it.gread.bmeters_appnfc.nfc.Protocol;
import it.gread.bmeters_appnfc.nfc.ProtocolTX3;
import it.gread.bmeters_appnfc.nfc_st.MBCommandV;
import it.gread.bmeters_appnfc.utils.GRDUtils;
import it.gread.bmeters_appnfc.utils.Helper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GRD_LR3_ConfigActivity extends Activity {
    /**
     * Tag routing: onResume passes mFilters, mTechLists and mPendingIntent to
     * enableForegroundDispatch, so a matching NFC-V tag seen while this screen is resumed is
     * delivered here and not to other apps.
     */
    private IntentFilter[] mFilters;
    private String[][] mTechLists;
    private PendingIntent mPendingIntent;
    private TextView mTextView;
    /**
     * Holds this activity for the anonymous listeners, the worker threads and the timer task,
     * which need it as a Context or to call runOnUiThread.
     */
    GRD_LR3_ConfigActivity activity;
    /**
     * Written by the input filter and by all three text watchers from the cursor position, and
     * reset to 0 when the filter gets an empty source.
     */
    private int counterForSpace = 0;
    /**
     * Starts true so that spinner selection events raised during setup take the black-text branch
     * that calls validateK; onCreate clears it once setup is done.
     */
    boolean isReading = true;      // for spinner
    /**
     * Cleared by the first onItemSelected call, so only the first selection event after creation
     * takes the validation branch because of this flag.
     */
    boolean isFirstSpinner1 = true;
    /**
     * True from the moment a read popup is created until its close button dismisses it.
     */
    boolean popupIsShowing = false;

    NfcAdapter mNfcAdapter;
    /**
     * Keeps the status bar in step with the NFC switch: each adapter state change rewrites
     * GRDUtils.nfcStatus and shows it red when NFC is off. Registered in onCreate and unregistered
     * in onDestroy.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
                if(!mNfcAdapter.isEnabled()){
                    GRDUtils.nfcStatus = getString(R.string.statusNFCDisable);
                }else{
                    GRDUtils.nfcStatus = getString(R.string.statusNFCEnable);
                }
                // isEnabled is queried a second time here, so the colour follows the adapter state
                // at this moment even if it changed since the text was chosen.
                writeStatus(!mNfcAdapter.isEnabled(), GRDUtils.nfcStatus);
            }
        }
    };


    /**
     * Screen density from display metrics, read once in onCreate.
     */
    float scale;
    /**
     * Shared hex filter used by txtDev, txtApp and txtKey; modeABP and modeOTAA pair it with a
     * LengthFilter, and it must exist before either of them runs.
     */
    InputFilter inputFilterText;
    /**
     * txtDev, txtApp and txtKey hold dash-separated hex bytes whose meaning depends on modeABP;
     * txtDataOra shows the device clock and txtRevCounter the counter in litres.
     */
    EditText txtTipo, txtDataOra, txtRevCounter,txtDev,txtApp,txtKey;
    /**
     * spinnerIndiceK positions 1, 2 and 3 stand for the 1 L, 10 L and 100 L K index; spinnerTxInt
     * holds the two transmission intervals.
     */
    Spinner spinnerIndiceK,spinnerTxInt;
    /**
     * True for ABP and false for OTAA; it selects labels, lengths, the checks in validateInput,
     * the parse branch in read() and the payload write() sends.
     */
    boolean modeABP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the views are looked up before modeABP touches them, inputFilterText
        // is built before modeABP installs it, and the receiver is registered before onDestroy can
        // unregister it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grd__lr3__config);
        activity = this;
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // red_ModeABP and redonce start false, so block() refuses until a read has happened.
        red_ModeABP = false;
        redonce = false;
        hint16 = "00";
        hint8 = "00";
        hint4 = "00";

        // Builds the hints by appending "-00": i from 1 to 15 gives hint16 sixteen groups (47
        // characters), i below 8 gives hint8 eight groups (23), i below 4 gives hint4 four groups
        // (11). These are the same lengths the LengthFilters and validateInput use.
        for (int i = 1; i<16; i++) {

            hint16 += "-"+"00";
            if (i<8){
                hint8 += "-"+"00";
                if (i<4){
                    hint4 += "-"+"00";
                }
            }


        }
        // These flags tell the text watchers that the last key was DEL, so they move the cursor
        // back after reformatting.
        deletingApp=false;
        deletingKey=false;
        deletingDev=false;
        // setupTextBox assigns txtDev, txtApp, txtKey and the labels, which modeABP below and the
        // listeners further down dereference.
        setActionBar();
        setupTextBox();
        setupSpinner();
        setupRadioButton();

        // Filters typing into the hex fields one character at a time: a single typed character
        // must be a hex digit or the edit is dropped by returning an empty string, and a dash is
        // put in front when the insert lands on a separator slot.
        inputFilterText = new InputFilter() {
            public CharSequence filter(CharSequence source, int start,
                                       int end, Spanned dest, int dstart, int dend) {
                // An empty source is a deletion or a cleared field, so the counter restarts at
                // zero.
                if(source.length() ==0){
                    counterForSpace=0;
                }
                Pattern hexPattern = Pattern.compile("^\\p{XDigit}+$");
                // A paste or any replacement longer than one character is returned untouched, so
                // only the text watchers reformat it.
                if ((end - start) > 1) {
                    // Paste, copia commands
                } else {
                    // end equal to start means nothing is inserted, which is handled as a deletion
                    // in the else branch.
                    if ((end - start) != 0) {

                        // insert character
                        deletingKey=false;
                        deletingDev=false;
                        deletingApp=false;
                        StringBuilder sb3 = new StringBuilder();

                        // The first test drops punctuation and symbols; a space passes it but then
                        // fails the hex match below, so the only characters that get through are
                        // 0-9, a-f and A-F.
                        for (int j = start; j < end; j++) {
                            // Check Left Alphabet Keypad Special Character
                            if (!Character.isLetterOrDigit(source.charAt(j))
                                    && !Character.isSpaceChar(source.charAt(j))) {
                                source = "";
                                return source;
                            } else {
                                Matcher matcher=hexPattern.matcher(String.valueOf(source.charAt(j)));
                                if(!matcher.matches())
                                {
                                    source = "";
                                    return source;
                                }

                                counterForSpace++;
                                // Example: with "AB" in the field the cursor is at dend 2, so
                                // (2+1)%3 is 0 and typing "c" yields "-C", giving "AB-C". At dend
                                // 3 no dash is added.
                                if ((dend + 1) % 3 == 0)
                                    sb3.append("-");
                                sb3.append(source.charAt(j));
                            }
                        }
                        Log.d("TEST", sb3.toString().toUpperCase());
                        // Returned text is upper-cased, so typing "f" puts "F" into the field.
                        source = sb3.toString().toUpperCase();
                    } else {
                        //delete character
                        if (dstart == 0) {
                            // Deletion case: the counter follows the parity of the deletion start,
                            // 0 at the start of the field, 2 for even positions and 1 for odd
                            // ones.
                            counterForSpace = 0;
                        } else if (dstart%2 == 0){
                            counterForSpace = 2;
                        } else {
                            counterForSpace = 1;
                        }
                    }
                }
                return source;
            }
        };


        // ABP is the starting mode; this sets labels, hints and filters and clears the three key
        // fields.
        modeABP();

        // Shows whatever status text GRDUtils.nfcStatus already holds when the screen opens.
        mTextView = (TextView) findViewById(R.id.status);
        mTextView.setText(GRDUtils.nfcStatus);

        ckAllarmeMagnetico=(CheckBox)findViewById(R.id.chAllarmeMagnetico);
        ckAllarmeBatteria=(CheckBox)findViewById(R.id.chAllarmeBatteria);
        ckAllarmeFlusso=(CheckBox)findViewById(R.id.chAllarmeFlussoInv);
        ckAllarmePerdita=(CheckBox)findViewById(R.id.chAllarmePerdita);
        ckAllarmeRimozione=(CheckBox)findViewById(R.id.chAllarmeRimozione);
        ckAllarmeSensore=(CheckBox)findViewById(R.id.chAllarmeSensore);

        // The intent targets this class with FLAG_ACTIVITY_SINGLE_TOP, so a tag seen while the
        // screen is on top arrives in onNewIntent on this instance instead of starting a new one.
        mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        // A tag is accepted either by the TAG_DISCOVERED action filter or by the NfcV entry in the
        // tech list; onNewIntent only acts on ACTION_TECH_DISCOVERED.
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        mFilters = new IntentFilter[] {
                ndef,
        };
        mTechLists = new String[][] { new String[] { NfcV.class.getName() } };
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        // No serial is known until parseSerial_Datagram fills it during read().
        serial_number = null;
        // Listens for NfcAdapter.ACTION_ADAPTER_STATE_CHANGED so mReceiver can react when NFC is
        // switched on or off.
        registerReceiver(mReceiver, filter);

        // Once setup is done, spinner events after the first take the blue-text branch instead of
        // re-validating.
        isReading = false;
        // Labels the block button from a tag that may have been found before this screen opened.
        updateBtnBlock();
        // goBack stays false while this screen is open; onDestroy and the back button set it to
        // true.
        GRDUtils.goBack = false;
        scale = getResources().getDisplayMetrics().density;

        // Returning false leaves the key to the EditText, so DEL still deletes; the flag only
        // tells the watcher below to move the cursor back.
        txtApp.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode==KeyEvent.KEYCODE_DEL)
                    deletingApp=true;
                return false;
            }
        });

        txtDev.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode==KeyEvent.KEYCODE_DEL)
                    deletingDev=true;
                return false;
            }
        });


        txtKey.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode==KeyEvent.KEYCODE_DEL)
                    deletingKey=true;
                return false;
            }
        });



        // Reformats txtApp as pairs of hex digits joined by dashes after each change. The listener
        // is removed first because setText would otherwise call it again without end, and it is
        // added back at the bottom.
        txtApp.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
            public void afterTextChanged(Editable editable) {
                txtApp.removeTextChangedListener(this);
                // Example: "ABC" loses its dashes and becomes "ABC"; the loop puts a dash before
                // every even index, so finale is "AB-C".
                String initial= editable.toString().replace("-","").toUpperCase();
                String finale="";
                int cursorPos=txtApp.getSelectionStart();
                for(int i=0;i<initial.length();i++){
                    if (i!=0 && ((i%2)==0)){
                        finale+="-";
                    }
                    finale+=initial.charAt(i);
                }
                try {
                    // When the text already has the right format nothing is rewritten, which also
                    // ends the second pass caused by setText.
                    if (!finale.equals(editable.toString())) {
                        // The cursor steps back after a DEL key, when the field is emptied, or
                        // when reformatting shortened the text. Otherwise it steps forward past
                        // the dash just added; "ABC" to "AB-C" moves it from 3 to 4.
                        if (deletingApp||"".equals(finale)||(((finale.length()<editable.length())))) {
                            cursorPos--;
                            deletingApp = false;
                        }
                        else if (finale.length()>=editable.length()) {
                                cursorPos++;
                        }
                        // Any exception from setText or setSelection, such as a cursor outside the
                        // new text, is swallowed by the empty catch; the listener is still added
                        // back because that call is outside the try.
                        txtApp.setText(finale);
                        txtApp.setSelection(cursorPos);
                        // Here the counter is 1 for an even cursor position and 2 for an odd one.
                        if (cursorPos==0) {
                            counterForSpace = 0;
                        } else if (cursorPos % 2 == 0) {
                            counterForSpace = 1;
                        } else {
                            counterForSpace = 2;
                        }

                    }
                }catch (Exception e){}
                // Re-adding at the end means every later edit is seen again, including the ones
                // made by parse methods through setText.
                txtApp.addTextChangedListener(this);
            }
        });

        // Same pair formatting as txtApp, using the deletingKey flag set by txtKey's key listener.
        txtKey.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
            public void afterTextChanged(Editable editable) {
                txtKey.removeTextChangedListener(this);
                String initial= editable.toString().replace("-","").toUpperCase();
                String finale="";
                int cursorPos=txtKey.getSelectionStart();
                for(int i=0;i<initial.length();i++){
                    if (i!=0 && ((i%2)==0)){
                        finale+="-";
                    }
                    finale+=initial.charAt(i);
                }
                try {
                    if (!finale.equals(editable.toString())) {
                        if (deletingKey||"".equals(finale)||(((finale.length()<editable.length())))) {
                            cursorPos--;
                            deletingKey = false;
                        }
                        else if (finale.length()>=editable.length()) {
                                cursorPos++;
                        }
                        txtKey.setText(finale);
                        txtKey.setSelection(cursorPos);
                        if (cursorPos==0) {
                            counterForSpace = 0;
                        } else if (cursorPos % 2 == 0) {
                            counterForSpace = 1;
                        } else {
                            counterForSpace = 2;
                        }

                    }
                }catch (Exception e){}
                txtKey.addTextChangedListener(this);
            }
        });


        // Same pair formatting as txtApp, using the deletingDev flag; in OTAA mode the field is
        // disabled and only parseDevEUI writes to it.
        txtDev.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
            public void afterTextChanged(Editable editable) {
                txtDev.removeTextChangedListener(this);
                String initial= editable.toString().replace("-","").toUpperCase();
                String finale="";
                int cursorPos=txtDev.getSelectionStart();
                for(int i=0;i<initial.length();i++){
                    if (i!=0 && ((i%2)==0)){
                        finale+="-";
                    }
                    finale+=initial.charAt(i);
                }
                try {
                    if (!finale.equals(editable.toString())) {
                        if (deletingDev||"".equals(finale)||(((finale.length()<editable.length())))) {
                            cursorPos--;
                            deletingDev = false;
                        }
                        else if (finale.length()>=editable.length()) {
                                cursorPos++;
                        }
                        txtDev.setText(finale);
                        txtDev.setSelection(cursorPos);
                        if (cursorPos==0) {
                            counterForSpace = 0;
                        } else if (cursorPos % 2 == 0) {
                            counterForSpace = 1;
                        } else {
                            counterForSpace = 2;
                        }

                    }
                }catch (Exception e){}
                txtDev.addTextChangedListener(this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getDefaultAdapter returns null on devices without NFC, and dispatch can only be enabled
        // while the activity is resumed.
        if (mNfcAdapter != null)
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters,
                    mTechLists);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Marks that the user left this screen before the receiver is removed.
        GRDUtils.goBack = true;
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        // The tag is stored in GRDUtils statics; block() and updateBtnBlock read GRDUtils.tag, and
        // the status bar reports the tag as found.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            GRDUtils.currentTag=tagFromIntent;
            GRDUtils.tag = new MyTag(tagFromIntent);
            GRDUtils.nfcStatus = getString(R.string.statusTAGok);
            writeStatus(false,GRDUtils.nfcStatus);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from the txtTipo click handler that opens GRD_LI_SetTypeActivity.
        switch (requestCode) {
            case 1:
                if(resultCode == Activity.RESULT_OK){
                    // The chosen type's text replaces the field and clears any earlier error, so
                    // getTypeFromText can map it back to a type code.
                    String text = data.getStringExtra("type_text");
                    txtTipo.setText(text);
                    txtTipo.setError(null);
                    txtTipo.setTextColor(Color.BLACK);
                    // The K spinner is set to the position validateK requires for this type, so a
                    // type chosen here passes that check without further input.
                    int type = getTypeFromText(text);
                    // These five types need the 1 L index at position 1.
                    if (type==GRDUtils.LI_TYPE_GMDM_AC || type==GRDUtils.LI_TYPE_GMDM_AF || type==GRDUtils.LI_TYPE_GMB||
                            type ==GRDUtils.LI_TYPE_CPR_M3_AF||type==GRDUtils.LI_TYPE_CPR_M3_AC){
                        spinnerIndiceK.setSelection(1);
                    }
                    // WDE type 1 needs position 2 and WDE type 2 needs position 3; any other type
                    // leaves the spinner unchanged.
                    if (type==GRDUtils.LI_TYPE_WDE_AC_1|| type==GRDUtils.LI_TYPE_WDE_AF_1){
                        spinnerIndiceK.setSelection(2);
                    }
                    if (type==GRDUtils.LI_TYPE_WDE_AC_2|| type==GRDUtils.LI_TYPE_WDE_AF_2){
                        spinnerIndiceK.setSelection(3);
                    }
                }
                break;
        }
    }

    public void modeABP(){
        // ABP fields are 4 bytes of device address and 16 bytes for each session key; a field of n
        // bytes shown as pairs with dashes is 3n-1 characters long, so 11 and 47.
        modeABP=true;
        lblDev.setText(getResources().getString(R.string.Config_LR3DevAddr));
        lblApp.setText(getResources().getString(R.string.Config_LR3AppSKey));
        lblKey.setText(getResources().getString(R.string.Config_LR3NwkSKey));
        txtDev.setEnabled(true);
        txtDev.setTextColor(getResources().getColor(R.color.colorBlackText));
        txtDev.setHint(hint4);
        txtApp.setHint(hint16);
        txtKey.setHint(hint16);
        // The LengthFilter comes before the hex filter in the array, so pasted text longer than
        // the limit is cut before it reaches the watcher.
        txtApp.setFilters(new InputFilter[]{new InputFilter.LengthFilter(47),inputFilterText});
        txtKey.setFilters(new InputFilter[]{new InputFilter.LengthFilter(47),inputFilterText});
        txtDev.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11),inputFilterText});
        // Clearing stops values entered for one mode from being validated or sent under the other
        // mode's layout.
        resetTxt();
    }

    public void modeOTAA(){
        // OTAA uses an 8-byte DevEUI (23 characters), an 8-byte AppEUI and a 16-byte AppKey.
        // DevEUI is disabled because read() fills it from the device and write() never sends it.
        modeABP=false;
        lblDev.setText(getResources().getString(R.string.Config_LR3DevEUI));
        lblApp.setText(getResources().getString(R.string.Config_LR3AppEUI));
        lblKey.setText(getResources().getString(R.string.Config_LR3AppKey));
        txtDev.setEnabled(false);
        txtDev.setTextColor(getResources().getColor(R.color.colorTextDisabled));
        txtDev.setHint(hint8);
        // txtKey's hint is not set here, so it keeps the 16-byte hint that modeABP set in
        // onCreate.
        txtApp.setHint(hint8);
        txtApp.setFilters(new InputFilter[]{new InputFilter.LengthFilter(23),inputFilterText});
        txtKey.setFilters(new InputFilter[]{new InputFilter.LengthFilter(47),inputFilterText});
        txtDev.setFilters(new InputFilter[]{new InputFilter.LengthFilter(23),inputFilterText});
        resetTxt();
    }


    public void resetTxt(){
        // setText("") reaches the watchers, but an empty result equals an empty finale, so nothing
        // is rewritten.
        txtDev.setText("");
        txtKey.setText("");
        txtApp.setText("");

    }

    private boolean validateInput() {
        // Every check runs even after one fails, so all bad fields get their error marker in one
        // pass.
        boolean val=true;
        // getTypeFromText returns -1 for the placeholder text or any text not taken from the type
        // resources.
        if (getTypeFromText(txtTipo.getText().toString())<0) {
            val=false;
            txtTipo.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Spinner));
        }
        // The K index must match the chosen type; validateK shows its own error on the spinner.
        if (!validateK(txtTipo.getText().toString())){
            val=false;
        }
        if (txtRevCounter.getText().toString().isEmpty()){
            txtRevCounter.setError(getResources().getString(R.string.Reading_TX3_Error_RevCounter));
            val=false;
        }
        // The key field is 47 characters in both modes, which is 16 bytes.
        if (txtKey.getText().length()<47){
            txtKey.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_SpinnerPesoX));
            val=false;
        }
        // In ABP, txtApp must hold 16 bytes and txtDev 4; in OTAA only the 8-byte txtApp is
        // checked because txtDev is filled from the device.
        if (modeABP) {
            if (txtApp.getText().length() < 47) {
                txtApp.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_SpinnerPesoX));
                val = false;
            }
            if (txtDev.getText().length() < 11) {
                txtDev.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_SpinnerPesoX));
                val = false;
            }
        }
        else{
            if (txtApp.getText().length() < 23) {
                txtApp.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_SpinnerPesoX));
                val = false;
            }
        }
        return val;
    }

    private boolean validateK(String text){
        // getSelectedView is the view the spinner shows for its selection; the cast assumes the
        // adapter's item layout is a TextView.
        TextView errorText = (TextView)spinnerIndiceK.getSelectedView();
        // The error also goes on a hidden TextView that then takes focus, so the error message
        // opens next to the spinner.
        TextView invisible = (TextView) findViewById(R.id.tvInvisibleErrorIndiceK);
        invisible.setError(null);
        errorText.setError(null);
        errorText.setTextColor(Color.BLACK);
        // Types at or below 0, including the -1 returned for unknown text, skip every rule and
        // pass.
        int type = getTypeFromText(text);
        try {
            if (type > 0) {
                // Example: type GMB with the spinner at position 2 fails here with the 1 L message
                // and returns false before the later rules run.
                if ((type == GRDUtils.LI_TYPE_GMDM_AC || type == GRDUtils.LI_TYPE_GMDM_AF || type == GRDUtils.LI_TYPE_GMB ||
                        type == GRDUtils.LI_TYPE_CPR_M3_AF || type == GRDUtils.LI_TYPE_CPR_M3_AC) &&
                        spinnerIndiceK.getSelectedItemPosition() != 1) {
                    errorText.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_1));
                    invisible.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_1));
                    invisible.requestFocus();
                    errorText.setTextColor(Color.RED);
                    return false;
                }
                if ((type == GRDUtils.LI_TYPE_WDE_AC_1 || type == GRDUtils.LI_TYPE_WDE_AF_1) &&
                        spinnerIndiceK.getSelectedItemPosition() != 2) {
                    errorText.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_10));
                    invisible.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_10));
                    invisible.requestFocus();
                    errorText.setTextColor(Color.RED);
                    return false;
                }
                if ((type == GRDUtils.LI_TYPE_WDE_AC_2 || type == GRDUtils.LI_TYPE_WDE_AF_2) &&
                        spinnerIndiceK.getSelectedItemPosition() != 3) {
                    errorText.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_100));
                    invisible.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_100));
                    invisible.requestFocus();
                    errorText.setTextColor(Color.RED);
                    return false;
                }
            }
        }catch (Exception e){
            // Any exception while setting the errors counts as a failed check.
            return false;
        }

        return true;
    }

    /**
     * Button handlers that take a View; each one calls the private method that does the work.
     */
    public void btnRead(View v){
        read();
    }

    public void btnWrite(View v){
        write();
    }

    public void btnBlock(View v){
        block();
    }

    public void btnReset(View v){
        reset();
    }

    public void btnWriteDate(View v){
        writeDate();
    }

    private void writeDate(){
        // Runs on the calling thread. initFTM has to succeed before the password is sent, and the
        // password has to be accepted before the clock is set.
        if(MyNFCCommand.initFTM()) {
            int resPwd = MyNFCCommand.PresentPwd(this);
            if (resPwd != Protocol.CMD_OK) {
                writeStatus(true, MyNFCCommand.getErrorPWD(getApplicationContext(), resPwd));
            } else {
                // The payload is the phone's current local date and time; see
                // prepareDateTimePayload.
                byte[] payload = prepareDateTimePayload();
                int res = MyNFCCommand.SetDataAndTime(payload);
                if (res != Protocol.CMD_OK){
                    writeStatus(true, MyNFCCommand.getErrorDate(getApplicationContext(), res, this));
                } else {
                    writeStatus(false, getString(R.string.Config_EndWrite));
                }
            }
        }else{
            GRDUtils.nfcStatus = getString(R.string.Error_TagKO);
            writeStatus(true,GRDUtils.nfcStatus);
        }
    }

    public void btnWriteRevCounter(View v){
        // An empty counter is refused before the tag is touched, because
        // prepareSet_Rev_counter_Datagram parses the text as a number.
        if (txtRevCounter.getText().toString().isEmpty()){
            txtRevCounter.setError(getResources().getString(R.string.Reading_TX3_Error_RevCounter));
            writeStatus(true,getString(R.string.Error_InvalidDataInput));
            return;
        }

        if(MyNFCCommand.initFTM()) {
            int resPwd = MyNFCCommand.PresentPwd(this);
            if (resPwd != Protocol.CMD_OK) {
                writeStatus(true, MyNFCCommand.getErrorPWD(getApplicationContext(), resPwd));
            } else {
                // The counter is scaled by the K index chosen on the spinner, not by the value
                // stored on the device.
                byte[]payload = prepareSet_Rev_counter_Datagram();
                int res = MyNFCCommand.setRevolutionCounter(payload);
                if (res!=Protocol.CMD_OK){
                    writeStatus(true, MyNFCCommand.getErrorSetData(getApplicationContext(), res, this));
                }else {
                    writeStatus(false, getString(R.string.Config_EndWrite));
                }
            }
        }else{
            GRDUtils.nfcStatus = getString(R.string.Error_TagKO);
            writeStatus(true,GRDUtils.nfcStatus);
        }

    }

    private void reset(){
        // The current date is written before the reset, so the clock is within an hour before it;
        // reset3 can then tell a device that really reset (clock far off) from one that ignored
        // the command.
        if(MyNFCCommand.initFTM()) {
            int resPwd = MyNFCCommand.PresentPwd(this);
            if (resPwd != Protocol.CMD_OK) {
                writeStatus(true, MyNFCCommand.getErrorPWD(getApplicationContext(), resPwd));
            } else {
                byte[] payload = prepareDateTimePayload();
                int res=MyNFCCommand.SetDataAndTime(payload);
                if (res != Protocol.CMD_OK){
                    writeStatus(true, MyNFCCommand.getErrorDate(getApplicationContext(), res, this));
                } else {
                    // The reset is sent only when the date write succeeded.
                    reset2();
                }
            }
        }else{
            GRDUtils.nfcStatus = getString(R.string.Error_TagKO);
            writeStatus(true,GRDUtils.nfcStatus);
        }
    }

    /**
     * Seconds left in the reset countdown; set and decremented only by the timer task in reset2.
     */
    int wait;

    // sends the reset command, counts down 20 seconds, then checks the device
    private void reset2(){


        // The reset command is sent on the calling thread, which is the UI thread from reset() and
        // the write worker from write().
        MyNFCCommand.SendReset(Protocol.DEVICE_TYPE_LR3);
        // This thread only creates and schedules the Timer, and the countdown itself runs on the
        // Timer's own thread.
        new Thread(new Runnable() {
            public void run() {
                wait=20;
                Timer timer = new Timer();
                // The task runs at once and then every 1000 ms, showing 20 down to 1. The check
                // runs on the UI thread, because reset3 touches views and shows a dialog.
                // timer.cancel() ends this task and the timer's thread.
                timer.schedule( new TimerTask() {
                    public void run() {
                        // writeStatus posts to the UI thread, so it can be called from the timer
                        // thread.
                        writeStatus(false,getResources().getString(R.string.lr_Wait,wait));
                        wait--;
                        // Worked timing: the first run at 0 ms shows 20 and leaves 19, and the run
                        // at 19000 ms shows 1 and leaves 0, so reset3 is posted about 19 seconds
                        // after the reset.
                        if (wait==0){
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    reset3();
                                }
                            });
                            timer.cancel();
                        }
                    }
                }, 0, 1000);
                }}).start();
    }


    private void reset3(){
        try {
            // Started on the UI thread by the timer. It opens a fresh session with initFTM and
            // password before reading the clock.
            if(MyNFCCommand.initFTM()) {
                int resPwd = MyNFCCommand.PresentPwd(this);
                if (resPwd != Protocol.CMD_OK) {
                    writeStatus(true, MyNFCCommand.getErrorPWD(getApplicationContext(), resPwd));
                } else {
                    // The expected reply length is the date payload length plus the reply header.
                    byte[] data_time=MyNFCCommand.GetDataAndTime(Protocol.DEVICE_TYPE_LR3, Protocol.LEN_GET_DATE_AND_TIME_TX3_H2R+Protocol.LEN_HEADER_H2R);
                    // dateError is cleared before parsing because a ParseException leaves it
                    // untouched. An unparsable date then counts as a failed reset.
                    dateError = false;
                    // Byte ERROR_INDEX holds the command result; the date fields begin after the
                    // header, at LEN_HEADER_H2R+1.
                    if(data_time!=null && data_time[Protocol.ERROR_INDEX]==Protocol.CMD_OK) {
                        parseDate_Time_Datagram(data_time,Protocol.LEN_HEADER_H2R+1);
                        // dateError set here means the device clock is more than an hour off after
                        // the reset. That result is taken as proof that the reset happened, and
                        // the user is offered to write the current date. A clock still within the
                        // hour is reported as a failed reset.
                        if (dateError){
                            writeStatus(false,getResources().getString(R.string.lrResetOk));
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(getResources().getString(R.string.lrMsgSendResetData));
                            builder.setCancelable(true);
                            builder.setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // OK writes the phone's current date and time through
                                            // writeDate; Cancel leaves the device clock as it is.
                                            writeDate();
                                        }
                                    });
                            builder.setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                            AlertDialog alert11 = builder.create();
                            alert11.show();
                        } else {
                            writeStatus(true,getResources().getString(R.string.lrResetKo));
                        }
                    }else{
                        // A null reply or an error code produces the message from getErrorGetData.
                        writeStatus(true, MyNFCCommand.getErrorGetData(getApplicationContext(), data_time, this));
                    }
                }
            }else{
                GRDUtils.nfcStatus = getString(R.string.Error_TagKO);
                writeStatus(true,GRDUtils.nfcStatus);
            }
        }catch (Exception e){

        }
    }

    private void block() {
        // redonce is set in read() once the tag answers initFTM, so block is refused until a read
        // has reached the tag.
        if(!redonce){
            Toast.makeText(getApplicationContext(),R.string.ConfigTX3Activity_ErrorEmtpyAES,Toast.LENGTH_SHORT).show();
        }else{
            SharedPreferences prefs = getSharedPreferences(GRDUtils.PREF, MODE_PRIVATE);
            // The password is a hex string stored under GRDUtils.PREF_PWD; an empty value sends
            // the user to the settings screen instead of touching the tag.
            String pwd = prefs.getString(GRDUtils.PREF_PWD, "");
            if (pwd.equals("")){
                Toast.makeText(getApplicationContext(), R.string.Error_EmptyPwd,Toast.LENGTH_SHORT).show();
                Intent intent= new Intent(activity,GRD_SettingActivity.class);
                startActivity(intent);
            }else{

                // The current password has to be accepted before SetPwd may change it.
                if(MyNFCCommand.initFTM()) {
                    int resPwd = MyNFCCommand.PresentPwd(this);
                    if (resPwd != Protocol.CMD_OK){
                        writeStatus(true,MyNFCCommand.getErrorPWD(getApplicationContext(), resPwd));
                    }else{
                        // Toggle: a blocked tag gets Protocol.DEFAULT_PWD, which unblocks it, and
                        // an unblocked tag gets the stored password, which blocks it.
                        byte[] new_pwd = GRDUtils.hexStringToByteArray(pwd);
                        if (GRDUtils.tag.isBlocked)
                            new_pwd = Protocol.DEFAULT_PWD;
                        int res = MyNFCCommand.SetPwd(new_pwd);
                        if (res != Protocol.CMD_OK) {
                            writeStatus(true,MyNFCCommand.getErrorPWD(getApplicationContext(), res));
                        } else {
                            writeStatus(false, getString(R.string.Config_EndWritePwd));
                            // The local flag is flipped only after the device accepted the new
                            // password, so the button label follows the tag.
                            GRDUtils.tag.isBlocked= !GRDUtils.tag.isBlocked;
                            updateBtnBlock();
                        }

                    }
                }else{
                    GRDUtils.nfcStatus = getString(R.string.Error_TagKO);
                    writeStatus(true,GRDUtils.nfcStatus);
                }
            }
        }
    }
    private void updateBtnBlock(){
        // Does nothing until a tag has been seen, and any exception while relabelling is
        // swallowed.
        try {
            if (GRDUtils.tag != null) {
                final Button btn = (Button)findViewById(R.id.btnBlock);
                if (GRDUtils.tag.isBlocked){
                    btn.setText(getResources().getString(R.string.Config_btnUnblock));
                }else{
                    btn.setText(getResources().getString(R.string.Config_btnBlock));
                }
            }
        }catch (Exception e){

        }
    }
    /**
     * Set by write() when the device's stored LoRa mode differs from the selected one; write()
     * then runs reset2 after a successful write.
     */
    boolean red_ModeABP;

    private void write() {
        // Cleared first so an earlier read or write cannot trigger a reset on this write.
        red_ModeABP = false;
        // Nothing is sent unless every field passes validateInput.
        if(validateInput()) {
            if (MyNFCCommand.initFTM()) {
                int resPwd = MyNFCCommand.PresentPwd(this);
                if (resPwd != Protocol.CMD_OK) {
                    writeStatus(true, MyNFCCommand.getErrorPWD(getApplicationContext(), resPwd));
                } else {
                    if (!modeABP) {
                        // The device's current LoRa settings are read first so a mode change can
                        // be detected before anything is written.
                        byte[] loraParam = MyNFCCommand.GetLoraRadioPar(Protocol.DEVICE_TYPE_LR3, Protocol.LEN_GET_LORA_LR3_H2R + Protocol.LEN_HEADER_H2R);
                        if (loraParam != null && loraParam[Protocol.ERROR_INDEX] == Protocol.CMD_OK) {
                            // This is the same mode byte that parseLoraParams reads and
                            // prepareLoraParam writes (1 for ABP, 0 for OTAA). Non-zero while OTAA
                            // is selected means the mode changes.
                            if (loraParam[Protocol.LEN_HEADER_H2R + 1 + 1] != 0) {
                                red_ModeABP = true;
                            }
                        } else {
                            // A failed read is reported, but the write goes on without knowing the
                            // old mode, so no reset follows.
                            writeStatus(true, MyNFCCommand.getErrorGetData(getApplicationContext(), loraParam, this));
                        }
                    } else {
                        byte[] loraParam = MyNFCCommand.GetLoraRadioPar(Protocol.DEVICE_TYPE_LR3, Protocol.LEN_GET_LORA_LR3_H2R + Protocol.LEN_HEADER_H2R);
                        if (loraParam != null && loraParam[Protocol.ERROR_INDEX] == Protocol.CMD_OK) {
                            // Zero means the device is in OTAA while ABP is selected, which is a
                            // mode change.
                            if (loraParam[Protocol.LEN_HEADER_H2R + 1 + 1] == 0) {
                                red_ModeABP = true;
                            }
                        } else {
                            writeStatus(true, MyNFCCommand.getErrorGetData(getApplicationContext(), loraParam, this));
                        }
                    }
                    // These payloads are built on the UI thread from the views before the worker
                    // starts, because the worker only sends them.
                    final byte[] payloadLora = prepareLoraParam();
                    final byte[] payload = prepareMeterParamsPayload();
                    final byte[]payloadcounter = prepareSet_Rev_counter_Datagram();
                    final byte[] payloadTX = prepareTXParam();
                    final byte[] payloadErrorsParam = prepareErrorParam();
                    final byte[] payloadLoraExt = prepareLoraEXTParam();
                    final byte[] payloadErrReset = prepareErrResetParam();
                    // continua ends the wait loop below, and setting lastreceved now starts the
                    // four-second watchdog from the moment the chain begins.
                    continua = false;
                    lastreceved = new Date();
                    // Commands go in a fixed order: LoRa, meter, counter, ABP or OTAA keys, TX,
                    // error parameters, error values, extended LoRa. The first failure reports and
                    // stops the chain, and each reply refreshes lastreceved.
                    Thread th = new Thread(new Runnable() {
                        public void run() {
                            // The worker reports through writeStatus, which posts to the UI
                            // thread. The UI thread is asleep in the loop below, so these updates
                            // appear only after write() returns.
                            int res = MyNFCCommand.SetLORA_PAR(payloadLora);
                            lastreceved = new Date();
                            if (res != Protocol.CMD_OK) {
                                writeStatus(true, MyNFCCommand.getErrorSetData(getApplicationContext(), res, activity));
                                continua = true;
                            } else {
                                res = MyNFCCommand.SetMETER_PAR(payload);
                                lastreceved = new Date();
                                if (res != Protocol.CMD_OK) {
                                    writeStatus(true, MyNFCCommand.getErrorSetData(getApplicationContext(), res, activity));
                                    continua = true;
                                } else {
                                    res = MyNFCCommand.setRevolutionCounter(payloadcounter);
                                    lastreceved = new Date();
                                    if (res != Protocol.CMD_OK) {
                                        writeStatus(true, MyNFCCommand.getErrorSetData(getApplicationContext(), res, activity));
                                        continua = true;
                                    } else {
                                        // The ABP or OTAA key payload is built on the worker
                                        // thread, from the text currently in the key fields.
                                        if (modeABP) {
                                            byte[] payloadABP = prepareABPParamsPayload();
                                            res = MyNFCCommand.SetABP_PAR(payloadABP);
                                            lastreceved = new Date();
                                        } else {
                                            byte[] payloadOTAA = prepareOTAAParamsPayload();
                                            res = MyNFCCommand.SetOTAA_PAR(payloadOTAA);
                                            lastreceved = new Date();
                                        }
                                        if (res != Protocol.CMD_OK) {
                                            writeStatus(true, MyNFCCommand.getErrorSetData(getApplicationContext(), res, activity));
                                            continua = true;
                                        } else {
                                        res = MyNFCCommand.SetTX_PAR(payloadTX);
                                        lastreceved = new Date();
                                        if (res != Protocol.CMD_OK) {
                                            writeStatus(true, MyNFCCommand.getErrorSetData(getApplicationContext(), res, activity));
                                            continua = true;
                                        } else {
                                            res = MyNFCCommand.SetError_PAR(payloadErrorsParam);
                                            lastreceved = new Date();
                                            if (res != Protocol.CMD_OK) {
                                                writeStatus(true, MyNFCCommand.getErrorSetData(getApplicationContext(), res, activity));
                                                continua = true;
                                            } else {
                                                res = MyNFCCommand.SetErrorVals(payloadErrReset);
                                                lastreceved = new Date();
                                                if (res != Protocol.CMD_OK) {
                                                    writeStatus(true, MyNFCCommand.getErrorSetData(getApplicationContext(), res, activity));
                                                    continua = true;
                                                } else {
                                                    res = MyNFCCommand.SetLoraExtPar(payloadLoraExt);
                                                    lastreceved = new Date();
                                                    if (res != Protocol.CMD_OK) {
                                                        writeStatus(true, MyNFCCommand.getErrorSetData(getApplicationContext(), res, activity));
                                                        continua = true;
                                                    } else {
                                                        // Once the all-zero error-values payload has been
                                                        // accepted, the alarm boxes are drawn without error,
                                                        // on the UI thread because they are views.
                                                        runOnUiThread(new Runnable() { public void run() {
                                                        setErrorCheckBox(ckAllarmeMagnetico, false);
                                                        setErrorCheckBox(ckAllarmeRimozione, false);
                                                        setErrorCheckBox(ckAllarmeSensore, false);
                                                        setErrorCheckBox(ckAllarmeBatteria, false);
                                                        setErrorCheckBox(ckAllarmeFlusso, false);
                                                        setErrorCheckBox(ckAllarmePerdita, false);
                                                        }});
                                                        // After a mode change reset2 sends the reset from
                                                        // this worker thread and starts the countdown, and
                                                        // the end-of-write message is left out.
                                                        if (red_ModeABP) {
                                                                reset2();
                                                        } else {
                                                            writeStatus(false, getString(R.string.Config_EndWrite));
                                                        }
                                                        // Set only after every command succeeded, so the
                                                        // wait loop ends straight away instead of on the
                                                        // watchdog.
                                                        continua = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    }
                                }
                            }
                        }
                    });
                    th.start();
                    // wait for the writing thread, stop it if the tag does not answer for more than 3 seconds
                    while (!continua) {
                        try {
                            // Watchdog arithmetic: toSeconds truncates, so diffInSec is above 3
                            // only from 4000 ms on; with a 500 ms poll the chain is stopped
                            // between 4.0 and 4.5 seconds after the last reply.
                            Thread.sleep(500);
                            Date newd = new Date();
                            long diffInMs = newd.getTime() - lastreceved.getTime();
                            long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
                            Log.e("TimeDiff", String.valueOf(diffInSec));
                            if (diffInSec>3){
                                // stopthread makes the read chain skip its remaining commands, and
                                // the two stop calls are passed to the NFC command layers.
                                stopthread=true;
                                MyNFCCommand.stopReading=true;
                                MBCommandV.stopreading();
                                continua=true;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            } else {
                GRDUtils.nfcStatus = getString(R.string.Error_TagKO);
                writeStatus(true, GRDUtils.nfcStatus);
            }
        }else{
            writeStatus(true,getString(R.string.Error_InvalidDataInput));
        }
    }


    /**
     * Set by parseDate_Time_Datagram: true when the device clock differs from the phone by more
     * than one hour, false when it is within the hour.
     */
    boolean dateError;

    /**
     * Reads all LR3 parameter blocks and fills the form. The worker fetches the raw replies while
     * this thread waits, and the parsing afterwards runs on the UI thread.
     */
    private void read() {
        String results="";
        // Every reply is cleared first, so a chain stopped early leaves nulls rather than data
        // from an earlier read, and each null is then reported as an error.
        loraParam=null;
        data_time=null;
        serial=null;
        revolution=null;
        meterParams=null;
        txParams=null;
        errorParams=null;
        loraextParams=null;
        errorData=null;
        abpParams=null;
        serialDEVEUI=null;
        otaaParams=null;
        if(MyNFCCommand.initFTM()) {
            int resPwd = MyNFCCommand.PresentPwd(this);
            updateBtnBlock();
            // Marks that a read reached the tag, before the password result is known; block()
            // checks this flag.
            redonce = true;
            if (resPwd != Protocol.CMD_OK) {
                writeStatus(true, MyNFCCommand.getErrorPWD(getApplicationContext(), resPwd));
            } else {
                // Resetting stopthread and starting the clock here gives the new chain its own
                // four-second watchdog.
                lastreceved=new Date();
                continua=false;
                stopthread=false;
                // Each fetch runs only if the watchdog has not set stopthread, and most refresh
                // lastreceved so the wait measures time since the last reply.
                Thread th= new Thread(new Runnable() {
                    public void run() {
                        try {
                            loraParam = MyNFCCommand.GetLoraRadioPar(Protocol.DEVICE_TYPE_LR3, Protocol.LEN_GET_LORA_LR3_H2R + Protocol.LEN_HEADER_H2R);
                            if (!stopthread){
                                lastreceved=new Date();
                                data_time = MyNFCCommand.GetDataAndTime(Protocol.DEVICE_TYPE_LR3, Protocol.LEN_GET_DATE_AND_TIME_TX3_H2R + Protocol.LEN_HEADER_H2R);
                                    if (!stopthread){
                                        lastreceved=new Date();
                                        serial = MyNFCCommand.GetSerialLR3(Protocol.DEVICE_TYPE_LR3, Protocol.LEN_GET_WMB_SN_TX3_H2R + Protocol.LEN_HEADER_H2R);
                                        if (!stopthread){
                                            lastreceved=new Date();
                                            revolution = MyNFCCommand.getRevolutionCounter(Protocol.DEVICE_TYPE_LR3, Protocol.LEN_GET_REV_COUNTER_H2R + Protocol.LEN_HEADER_H2R);
                                            if (!stopthread) {
                                                lastreceved=new Date();
                                                meterParams = MyNFCCommand.GetMeterParam(Protocol.DEVICE_TYPE_LR3, Protocol.LEN_GET_METERPARAM_LR3_H2R + Protocol.LEN_HEADER_H2R);
                                                if (!stopthread) {
                                                    lastreceved=new Date();
                                                    txParams = MyNFCCommand.GetTXParams(Protocol.DEVICE_TYPE_LR3, Protocol.LEN_GET_TXPAR_LR3_H2R + Protocol.LEN_HEADER_H2R);
                                                    if (!stopthread) {
                                                        lastreceved=new Date();
                                                        errorParams = MyNFCCommand.GetErrorsParams(Protocol.DEVICE_TYPE_LR3, Protocol.LEN_GET_ERRORPAR_LR3_H2R + Protocol.LEN_HEADER_H2R);
                                                        if (!stopthread) {
                                                            lastreceved=new Date();
                                                            loraextParams = MyNFCCommand.GetLoraExtParams(Protocol.DEVICE_TYPE_LR3, Protocol.LEN_GET_LORAEXTPAR_LR3_H2R + Protocol.LEN_HEADER_H2R);
                                                            if (!stopthread) {
                                                                lastreceved=new Date();
                                                                errorData = MyNFCCommand.GetErrorData(Protocol.DEVICE_TYPE_LR3, Protocol.LEN_GET_ERRORDATA_LR3_H2R + Protocol.LEN_HEADER_H2R);
                                                                if (!stopthread) {
                                                                    abpParams = MyNFCCommand.GetABPParam(Protocol.DEVICE_TYPE_LR3, Protocol.LEN_GET_ABPPARAM_LR3_H2R + Protocol.LEN_HEADER_H2R);
                                                                    lastreceved=new Date();
                                                                    if (!stopthread) {
                                                                        serialDEVEUI = MyNFCCommand.GetSerial(Protocol.DEVICE_TYPE_LR3, Protocol.LEN_GET_SNDEVEUI_LR3_H2R + Protocol.LEN_HEADER_H2R);
                                                                        if (!stopthread) {
                                                                            otaaParams = MyNFCCommand.GetOTAAParam(Protocol.DEVICE_TYPE_LR3, Protocol.LEN_GET_OTAAPARAM_LR3_H2R + Protocol.LEN_HEADER_H2R);
                                                                            // continua is set here only when the whole chain
                                                                            // finished. If a call throws, the empty catch leaves
                                                                            // it false, and the loop below ends only through the
                                                                            // watchdog about four seconds after the last
                                                                            // refresh.
                                                                            if (!stopthread) {
                                                                                continua = true;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                            }
                        }catch (Exception e){}

                    }
                });
                // The UI thread blocks in the loop below until the worker finishes or the watchdog
                // fires.
                th.start();
                // wait for the reading thread, stop it if the tag does not answer for more than 3 seconds
                while(!continua){
                    try {
                        Thread.sleep(500);
                        Date newd = new Date();
                        long diffInMs = newd.getTime() - lastreceved.getTime();
                        long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
                        Log.e("TimeDiff", String.valueOf(diffInSec));
                        if (diffInSec>3){
                            stopthread=true;
                            MyNFCCommand.stopReading=true;
                            MBCommandV.stopreading();
                            continua=true;
                        }
                    } catch(Exception e){
                    }
                }
                Log.e("TimeDiff","################################fine ciclo");
                // LoRa parameters are parsed first. Checking a radio button can switch the mode,
                // which clears the key fields, so this must happen before the ABP or OTAA parsers
                // fill them and before modeABP is tested below.
                if(loraParam!=null && loraParam[Protocol.ERROR_INDEX]==Protocol.CMD_OK) {
                    parseLoraParams(loraParam,Protocol.LEN_HEADER_H2R+1);
                }else{
                    // Every failure posts its own status text, and the last one posted is the one
                    // left on screen.
                    writeStatus(true,MyNFCCommand.getErrorGetData(getApplicationContext(), loraParam, this));
                }
                // Which block is parsed depends on the mode just read from the device, or on the
                // mode already selected if the LoRa read failed.
                if (modeABP) {
                    if (abpParams != null && abpParams[Protocol.ERROR_INDEX] == Protocol.CMD_OK) {
                        parseABPParams(abpParams, Protocol.LEN_HEADER_H2R + 1);
                    } else {
                        writeStatus(true, MyNFCCommand.getErrorGetData(getApplicationContext(), abpParams, this));
                    }
                } else {
                    // In OTAA the DevEUI comes from the serial reply and AppEUI and AppKey from
                    // the OTAA reply.
                    if (serialDEVEUI != null && serialDEVEUI[Protocol.ERROR_INDEX] == Protocol.CMD_OK) {
                        parseDevEUI(serialDEVEUI, Protocol.LEN_HEADER_H2R + 1);
                    } else {
                        writeStatus(true, MyNFCCommand.getErrorGetData(getApplicationContext(), serialDEVEUI, this));
                    }
                    if (otaaParams != null && otaaParams[Protocol.ERROR_INDEX] == Protocol.CMD_OK) {
                        parseOTAAParams(otaaParams, Protocol.LEN_HEADER_H2R + 1);
                    } else {
                        writeStatus(true, MyNFCCommand.getErrorGetData(getApplicationContext(), otaaParams, this));
                    }

                }

                // The meter, counter, TX, error and extended LoRa parsers add text to results for
                // the popup; the others only fill views.
                if(meterParams!=null && meterParams[Protocol.ERROR_INDEX]==Protocol.CMD_OK) {
                    results+=parseMeterParams(meterParams, Protocol.LEN_HEADER_H2R+1);
                }else{
                    writeStatus(true,MyNFCCommand.getErrorGetData(getApplicationContext(), meterParams, this));
                }

                // Sets dateError and shows either the device time or, in red, the phone time.
                if(data_time!=null && data_time[Protocol.ERROR_INDEX]==Protocol.CMD_OK) {
                    parseDate_Time_Datagram(data_time,Protocol.LEN_HEADER_H2R+1);
                }else{
                    writeStatus(true,MyNFCCommand.getErrorGetData(getApplicationContext(), data_time, this));
                }
                // Only stores the four serial bytes in serial_number.
                if(serial!=null && serial[Protocol.ERROR_INDEX]==Protocol.CMD_OK) {
                    parseSerial_Datagram(serial, Protocol.LEN_HEADER_H2R+1);
                }else{
                    writeStatus(true,MyNFCCommand.getErrorGetData(getApplicationContext(), serial, this));
                }

                // parseGet_Rev_Counter reads fixed offsets rather than an s_i argument.
                if(revolution!=null && revolution[Protocol.ERROR_INDEX]==Protocol.CMD_OK) {
                    results+="\n"+parseGet_Rev_Counter(revolution);
                }else{
                    writeStatus(true,MyNFCCommand.getErrorGetData(getApplicationContext(), revolution, this));
                }

                if(txParams!=null && txParams[Protocol.ERROR_INDEX]==Protocol.CMD_OK) {
                    results+="\n"+parseTXParam(txParams, Protocol.LEN_HEADER_H2R+1);
                }else{
                    writeStatus(true,MyNFCCommand.getErrorGetData(getApplicationContext(), txParams, this));
                }

                if(errorParams!=null && errorParams[Protocol.ERROR_INDEX]==Protocol.CMD_OK) {
                    results+="\n"+parseErrorParams(errorParams, Protocol.LEN_HEADER_H2R+1);
                }else{
                    writeStatus(true,MyNFCCommand.getErrorGetData(getApplicationContext(), errorParams, this));
                }

                if(loraextParams!=null && loraextParams[Protocol.ERROR_INDEX]==Protocol.CMD_OK) {
                    results+="\n"+parseLORAEXTParams(loraextParams, Protocol.LEN_HEADER_H2R+1);
                }else{
                    writeStatus(true,MyNFCCommand.getErrorGetData(getApplicationContext(), loraextParams, this));
                }

                if(errorData!=null && errorData[Protocol.ERROR_INDEX]==Protocol.CMD_OK) {
                    parseErrorsData(errorData, Protocol.LEN_HEADER_H2R+1);
                }else{
                    writeStatus(true,MyNFCCommand.getErrorGetData(getApplicationContext(), errorData, this));
                }



                // The popup opens even after failures and then holds only the sections that
                // parsed.
                showpopUp(results);

            }


        }else{
            GRDUtils.nfcStatus = getString(R.string.Error_TagKO);
            writeStatus(true,GRDUtils.nfcStatus);
        }
    }
    /**
     * Raw replies from the last read, each left null if its command was not reached.
     */
    byte[] serialDEVEUI,otaaParams;

    byte[] loraParam,txParams,errorParams,loraextParams,abpParams;

    /**
     * setError("") shows the error icon without a message; the else branch removes the icon and
     * greys the text.
     */
    private void setErrorCheckBox(CheckBox c,boolean isError){
        if (isError) {
            c.setError("");
            c.setTextColor(Color.RED);
        }
        else {
            c.setError(null,null);
            c.setTextColor(Color.LTGRAY);
        }
    }

    /**
     * AlarmFlags positions 0 to 5 drive the magnetic, removal, sensor, leak, reverse-flow and
     * battery boxes, in that order. A null or short array throws and the catch leaves the
     * remaining boxes as they were.
     */
    private void checkErrors(){
        try {
            if (AlarmFlags[0]==1){
                setErrorCheckBox(ckAllarmeMagnetico,true);
            }else{
                setErrorCheckBox(ckAllarmeMagnetico,false);
            }
            if (AlarmFlags[1]==1){
                setErrorCheckBox(ckAllarmeRimozione,true);
            }else{
                setErrorCheckBox(ckAllarmeRimozione,false);
            }
            if (AlarmFlags[2]==1){
                setErrorCheckBox(ckAllarmeSensore,true);
            }else{
                setErrorCheckBox(ckAllarmeSensore,false);
            }
            if (AlarmFlags[3]==1){
                setErrorCheckBox(ckAllarmePerdita,true);
            }else{
                setErrorCheckBox(ckAllarmePerdita,false);
            }
            if (AlarmFlags[4]==1){
                setErrorCheckBox(ckAllarmeFlusso,true);
            }else{
                setErrorCheckBox(ckAllarmeFlusso,false);
            }
            if (AlarmFlags[5]==1){
                setErrorCheckBox(ckAllarmeBatteria,true);
            }else{
                setErrorCheckBox(ckAllarmeBatteria,false);
            }
        }catch (Exception e){}
    }


    /**
     * Six alarm checkboxes driven by AlarmFlags in checkErrors and cleared after a successful
     * write.
     */
    CheckBox ckAllarmeMagnetico,ckAllarmeRimozione,ckAllarmeSensore,ckAllarmePerdita,ckAllarmeFlusso,ckAllarmeBatteria;
    /**
     * Dash-separated zero hints for 16, 4 and 8 byte fields, built in onCreate.
     */
    String hint16,hint4,hint8;
    /**
     * Set by the DEL key listeners and cleared when a character is typed or the watcher consumes
     * them.
     */
    boolean deletingApp,deletingKey,deletingDev;
    /**
     * Raw replies from read(), plus serial_number, which holds four bytes copied by
     * parseSerial_Datagram.
     */
    byte[] meterParams, serial, serial_number, revolution, data_time;
    /**
     * Reply layout from the first data byte: time band, weekday mask, two-byte month mask,
     * two-byte interval. It matches bytes 1 to 6 of prepareTXParam, whose byte 0 is the device
     * type.
     */
    private String parseTXParam(byte[] datagram, int s_i) {
        String lettura="";
        // s_i points at the byte before the data, so it is moved one step forward here.
        s_i++;
        int conv_temp = datagram[s_i];
        // fascia oraria
        int binary_array_fascia[] = GRDUtils.convertNumberToBinaryArray(8, conv_temp);
        // The helper returns the band as two hours; element 1 is shown as the start and element 0
        // as the end.
        int fascia_oraria[] = GRDUtils.getFasciaoraria(binary_array_fascia);
        lettura += getResources().getString(R.string.Reading_TX3_Fascia_Oraria)+": "+String.valueOf(fascia_oraria[1])+":00 - "+String.valueOf(fascia_oraria[0])+":00\n";
        // giorni della settimana
        boolean primo = true;
        conv_temp = datagram[s_i+1];
        int[] giorni = GRDUtils.convertNumberToBinaryArray(7,conv_temp);
        lettura += getResources().getString(R.string.Reading_TX3_Giorni_della_Settimana)+": ";
        // Each set bit among the seven adds that day's localized name, and only the first one has
        // no comma before it.
        for(int i=0; i<7; i++){
            if(giorni[i]==1){
                if(primo){
                    lettura += getResources().getStringArray(R.array.Reading_TX3_Array_Giorni_settimana)[i];
                    primo = false;
                }else{
                    lettura += ", " + getResources().getStringArray(R.array.Reading_TX3_Array_Giorni_settimana)[i];
                }
            }
        }
        lettura+="\n";

        // Months are a 12-bit mask in two bytes, named from the short month array in the same way
        // as the days.
        byte[] temp_array = {datagram[s_i+2],datagram[s_i+3]};
        conv_temp = Helper.Convert2bytesHexaFormatToUInt(temp_array);
        primo = true;
        lettura += getResources().getString(R.string.Reading_TX3_Mesi_di_Trasmissione)+": ";
        int[] mesi = GRDUtils.convertNumberToBinaryArray(12,conv_temp);
        for (int i = 0; i<12; i++){
            if (mesi[i]==1){
                if(primo){
                    lettura += getResources().getStringArray(R.array.Reading_TX3_Array_Short_Mesi)[i];
                    primo = false;
                }else{
                    lettura += ", "+getResources().getStringArray(R.array.Reading_TX3_Array_Short_Mesi)[i];
                }
            }
        }
        lettura+="\n";

        temp_array[0]=datagram[s_i+4];
        temp_array[1]=datagram[s_i+5];
        conv_temp = Helper.Convert2bytesHexaFormatToUInt(temp_array);
        // 43200 selects the second interval entry and any other value the first, so a later write
        // sends one of the two spinner values.
        if (conv_temp==43200){
            spinnerTxInt.setSelection(1);
        }else{
            spinnerTxInt.setSelection(0);
        }
        lettura += getResources().getString(R.string.Reading_TX3_Frequenza_Invio_Trasmissione)+": "+String.valueOf(conv_temp)+getResources().getString(R.string.Reading_TX3_Frequence_Mesure_Unit)+"\n";

        return lettura;
    }

    /**
     * A zero mode byte checks OTAA and any other value ABP. If the checked button changes, its
     * listener runs modeABP or modeOTAA, which also clears the key fields.
     */
    private void parseLoraParams(byte[] datagram, int s_i) {
        if (datagram[s_i+1]==0){
            red_ModeABP=true;
            radiogroup_ABP_OTAA.check(radio_OTAA.getId());
        }else{
            red_ModeABP=true;
            radiogroup_ABP_OTAA.check(radio_ABP.getId());
        }

    }

    /**
     * Formats every byte from s_i+9 to the end of the reply as two upper-case hex digits joined by
     * dashes. %02X prints a negative byte as unsigned, so (byte)0xAB gives "AB".
     */
    private void parseDevEUI(byte[] datagram, int s_i) {
        String devEUI = String.format("%02X", datagram[s_i+9]);
        for (int i = s_i+10; i < datagram.length; i++) {
            devEUI += "-" + String.format("%02X", datagram[i]);
        }
        txtDev.setText(devEUI);

    }

    /**
     * AppEUI is bytes s_i+1 to s_i+8 and AppKey bytes s_i+9 to s_i+24, the same order
     * prepareOTAAParamsPayload uses at offsets 1 and 9.
     */
    private void parseOTAAParams(byte[] datagram, int s_i) {
        String appEUI = String.format("%02X", datagram[s_i + 1]);
        for (int i = s_i + 1 + 1; i < (s_i+1+8); i++) {
            appEUI += "-" + String.format("%02X", datagram[i]);
        }
        String appKey = String.format("%02X", datagram[s_i + 1+ 8]);
        for (int i = (s_i+1+8+1); i < (s_i + 8 + 1 + 16); i++) {
            appKey += "-" + String.format("%02X", datagram[i]);
        }
        txtApp.setText(appEUI);
        txtKey.setText(appKey);
    }

    private void parseSerial_Datagram(byte[] datagram, int s_i) {

        // Copies the four serial bytes that follow s_i into serial_number.
        serial_number = new byte[4];
        serial_number[0] = datagram[s_i + 1];
        serial_number[1] = datagram[s_i + 2];
        serial_number[2] = datagram[s_i + 3];
        serial_number[3] = datagram[s_i + 4];
    }

    /**
     * Decodes the forward counter from datagram bytes 7 to 10 into litres, puts it in
     * txtRevCounter and returns one popup line.
     */
    public String parseGet_Rev_Counter(byte[] datagram){

        // forward counter: bytes 7..10
        byte temp[] = new byte[4];
        long backward_counte,forward_counte;

        temp[0] = datagram[6+1];
        temp[1] = datagram[6+2];
        temp[2] = datagram[6+3];
        temp[3] = datagram[6+4];

        long temp_int = GRDUtils.convertForbyteToLong(temp);
        // The 32-bit word is split into bits: positions 0 to 29 hold the count and positions 30
        // and 31 the multiplier.
        int temp_array[] = GRDUtils.convertNumberToBinaryArray(32,temp_int);
        forward_counte = GRDUtils.convertBinaryArrayToInt(temp_array,0,30);
        long printvaluefrontvalue =   forward_counte;

        // Multiplier from bits 30 and 31: 00 gives x1, 01 gives x100, 10 gives x10, 11 gives
        // x1000. Example: a count of 1234 with bits 1 and 0 shows 12340 litres.
        if (temp_array[30] == 0) {
            if (temp_array[31] == 1) {
                printvaluefrontvalue = forward_counte * 100;
            }
        } else {
            if (temp_array[31] == 0) {
                printvaluefrontvalue = forward_counte * 10;
            }else {
                // 11 --> * 1000
                if (temp_array[31] == 1) {
                    printvaluefrontvalue = forward_counte * 1000;
                }
            }

        }


        temp= new byte[4];
        temp[0] = datagram[6 + 5];
        temp[1] = datagram[6 + 5 + 1];
        temp[2] = datagram[6 + 5 + 2];
        temp[3] = datagram[6 + 5 + 3];

        long temp_int2 = GRDUtils.convertForbyteToLong(temp);
        temp_array = GRDUtils.convertNumberToBinaryArray(32, temp_int2);

        backward_counte = GRDUtils.convertBinaryArrayToInt(temp_array,0,30);
        long printvaluebackvalue =backward_counte;
        // backward counter
        if (temp_array[30] == 0) {
            if (temp_array[31] == 1) {
                printvaluebackvalue = printvaluebackvalue * 100;
                if (spinnerIndiceK.getSelectedItemPosition()==2){
                    printvaluebackvalue = backward_counte*10;
                }
            }
        } else {
            if (temp_array[31] == 0) {
                printvaluebackvalue = printvaluebackvalue * 10;
                if (spinnerIndiceK.getSelectedItemPosition()==1){
                    printvaluebackvalue = backward_counte*10;
                }
            }else {
                if (temp_array[31] == 1) {
                    printvaluebackvalue = printvaluebackvalue * 1000;
                    if (spinnerIndiceK.getSelectedItemPosition()==3){
                        printvaluebackvalue = backward_counte*10;
                    }
                }
            }
        }
        String s = getResources().getString(R.string.ConfigTX3Activity_RevolutionCounter_For)+": "+String.valueOf(printvaluefrontvalue)+" "+getResources().getString(R.string.litri)+"\n";
        // The field gets the same litre value, so writing it back re-scales it through
        // prepareSet_Rev_counter_Datagram.
        txtRevCounter.setText(String.valueOf(printvaluefrontvalue));
        return s;
    }

    /**
     * Reply layout after s_i: day, weekday, month, two-digit year, hour, minute, second, the same
     * order prepareDateTimePayload sends after the device type.
     */
    private void parseDate_Time_Datagram(byte[] datagram,int s_i) {
        int millisPerHour = 1000 * 60 * 60;
        String giorno_del_mese = String.valueOf(datagram[s_i+1]);
        String mese = String.valueOf(datagram[s_i+3]);
        String anno = String.valueOf(datagram[s_i+4]);
        String ore = String.valueOf(datagram[s_i+5]);
        String minuti = String.valueOf(datagram[s_i+6]);
        String secondi = String.valueOf(datagram[s_i+7]);
        // The fields are joined without zero padding, for example "5/3/24 9:7:0". They are then
        // parsed with the numeric fields of the pattern below. The weekday byte s_i+2 is not used.
        String data_read = giorno_del_mese+"/"+mese+"/"+anno+" "+ore+":"+minuti+":"+secondi;

        Date now = Calendar.getInstance().getTime();

        // Parsed in the phone's default time zone, which also supplied the local fields that
        // prepareDateTimePayload sent.
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
        try {
            Date read_Date = dateFormat.parse(data_read);

            // The difference is in milliseconds, and dividing by millisPerHour gives hours. For
            // example, 90 minutes gives 1.5 and is flagged. Exactly 60 minutes gives 1.0 and is
            // not flagged.
            double difference = now.getTime() - read_Date.getTime();

            // device clock off by more than one hour
            if (Math.abs(difference/millisPerHour)>1){
                dateError=true;
                // When the clock is off, the field shows the phone's time in red, the value that
                // writeDate would send.
                txtDataOra.setText(dateFormat.format(now));
                txtDataOra.setError(getResources().getString(R.string.Reading_TX3_Error_Data_Ora));
                txtDataOra.setTextColor(Color.RED);
            } else {
                dateError=false;
                txtDataOra.setText(dateFormat.format(read_Date));
                txtDataOra.setError(null);
                txtDataOra.setTextColor(getResources().getColor(R.color.colorTextDisabled));
            }
        } catch (ParseException e) {
            // On a parse failure, dateError and txtDataOra keep their previous state.
            e.printStackTrace();
        }

    }

    /**
     * Byte s_i+1 sets the active switch, s_i+2 is the K index and s_i+3 the medium, the same
     * offsets prepareMeterParamsPayload writes.
     */
    public String parseMeterParams(byte[] datagram,int s_i) {

        String lettura = "";
        ((Switch)findViewById(R.id.swActive)).setChecked(datagram[s_i + 1] == 1);
        // Only MEDIUM_AF is named AF in the popup, and every other value is reported as AC.
        int conv_temp = datagram[s_i + 3];
        if (conv_temp == ProtocolTX3.MEDIUM_AF) {
            lettura += getResources().getString(R.string.Reading_TX3_Medium_AF)+"\n";
        } else {
            lettura += getResources().getString(R.string.Reading_TX3_Medium_AC)+"\n";
        }

        // 1L selects position 1 and 10L position 2; any other value, 100L included, selects
        // position 3. The selection event then resets the counter's length limit.
        conv_temp = datagram[s_i + 2];
        if (conv_temp == ProtocolTX3.INDICE_K_1L) {
            lettura += getResources().getString(R.string.Reading_TX3_IndiceK)+": "+getResources().getStringArray(R.array.ConfigActivity_IndiceK)[1]+"\n";
            spinnerIndiceK.setSelection(1);
            // The type field goes back to the placeholder in every branch, so validateInput fails
            // until a type is picked again.
            txtTipo.setText(getResources().getString(R.string.ConfigLanciaImpulsiActivity_TipoEmpty));
        } else {
            if (conv_temp == ProtocolTX3.INDICE_K_10L) {
                lettura += getResources().getString(R.string.Reading_TX3_IndiceK)+": "+getResources().getStringArray(R.array.ConfigActivity_IndiceK)[2]+"\n";
                spinnerIndiceK.setSelection(2);
                txtTipo.setText(getResources().getString(R.string.ConfigLanciaImpulsiActivity_TipoEmpty));
            } else {
                lettura += getResources().getString(R.string.Reading_TX3_IndiceK)+": "+getResources().getStringArray(R.array.ConfigActivity_IndiceK)[3]+"\n";
                spinnerIndiceK.setSelection(3);
                txtTipo.setText(getResources().getString(R.string.ConfigLanciaImpulsiActivity_TipoEmpty));
            }
        }
        return lettura;
    }

    /**
     * Fills the ABP fields and returns an empty string, so nothing is added to the popup.
     */
    public String parseABPParams(byte[] datagram, int s_i) {

        String lettura = "";
        // Device address is bytes s_i+1 to s_i+4, AppSKey s_i+5 to s_i+20 and NwkSKey s_i+21 to
        // s_i+36, matching offsets 1, 5 and 21 in prepareABPParamsPayload.
        String devAdd = String.format("%02X", datagram[s_i+1])+"-";
        devAdd += String.format("%02X", datagram[s_i+2])+"-";
        devAdd += String.format("%02X", datagram[s_i+3])+"-";
        devAdd += String.format("%02X", datagram[s_i+4]);
        txtDev.setText(devAdd);
        String appSKey = String.format("%02X", datagram[s_i+5]);
        // The loop adds bytes s_i+6 up to s_i+20, fifteen after the first byte, so the key has 16
        // bytes and 47 characters.
        for (int i = s_i+6; i <(s_i+5+16); i++) {
            appSKey += "-" + String.format("%02X", datagram[i]);
        }
        String nwkSKey = String.format("%02X", datagram[s_i+21]);
        for (int i = s_i + 22; i < (s_i + 21 + 16) ; i++) {
            nwkSKey += "-" + String.format("%02X", datagram[i]);
        }
        txtDev.setText(devAdd);
        txtApp.setText(appSKey);
        txtKey.setText(nwkSKey);

        return lettura;
    }

    /**
     * Bytes s_i+1 to s_i+3 are indexes into localized string arrays, s_i+4 is skipped and s_i+5 to
     * s_i+8 form a 32-bit battery threshold.
     */
    public String parseErrorParams(byte[] datagram, int s_i) {
        String lettura = "";

        int conv_temp = datagram[s_i+1];
        lettura += getResources().getString(R.string.Reading_TX3_Soglia_Allarme_Inverso)+": "+getResources().getStringArray(R.array.array_soglia_allarme_inversolr3)[conv_temp]+"\n";
        conv_temp = datagram[s_i+2];
        lettura += getResources().getString(R.string.Reading_TX3_Tempo_Controllo_Perdita)+": "+getResources().getStringArray(R.array.array_tempo_controllo_perdita)[conv_temp]+"\n";
        conv_temp = datagram[s_i+3];
        lettura += getResources().getString(R.string.Read_LR3VifTrasmissione)+": "+getResources().getStringArray(R.array.array_vif_trasmissione)[conv_temp]+"\n";
        byte[] arrtemp = new byte[4];
        arrtemp[0] = datagram[s_i+5];
        arrtemp[1] = datagram[s_i+6];
        arrtemp[2] = datagram[s_i+7];
        arrtemp[3] = datagram[s_i+8];

        // The four bytes go through convertForbyteToLong, the same helper used for the counter
        // words.
        long conv_temp2 = GRDUtils.convertForbyteToLong(arrtemp);
        lettura += getResources().getString(R.string.Read_LR3SogliaBatteria)+": "+conv_temp2+"\n";

        return lettura;
    }

    /**
     * Bytes s_i+1 to s_i+4 are printed as plain numbers and s_i+5 to s_i+6 as a two-byte timeout.
     * An exception is logged and the text built so far is returned.
     */
    public String parseLORAEXTParams(byte[] datagram, int s_i) {
        String lettura = "";
        try {

            int conv_temp = datagram[s_i + 1];
            lettura += getResources().getString(R.string.Read_LR3Classe) + ": " + conv_temp + "\n";
            conv_temp = datagram[s_i + 2];
            lettura += "PublicNwkEnab: " + conv_temp + "\n";
            conv_temp = datagram[s_i + 3];
            lettura += "LoraMSGType: " + conv_temp + "\n";
            conv_temp = datagram[s_i + 4];
            lettura += "LoraMSGPort: " + conv_temp + "\n";
            // The two bytes are padded in front with two zero bytes so convertForbyteToLong always
            // gets four.
            byte[] arrtemp = new byte[4];
            arrtemp[0] = 0;
            arrtemp[1] = 0;
            arrtemp[2] = datagram[s_i + 5];
            arrtemp[3] = datagram[s_i + 6];

            long conv_temp2 = GRDUtils.convertForbyteToLong(arrtemp);
            lettura += "LinkChechTimeout: " + conv_temp2 + "\n";
        }catch (Exception e){
            Log.d("tag",e.toString());
        }
        return lettura;
    }

    int[] AlarmFlags;
    /**
     * The four-byte alarm word is turned into six flags and shown on the checkboxes at once.
     */
    public void parseErrorsData(byte[] datagram, int s_i) {

        byte[] arrtemp = new byte[4];
        arrtemp[0] = datagram[s_i + 1];
        arrtemp[1] = datagram[s_i + 2];
        arrtemp[2] = datagram[s_i + 3];
        arrtemp[3] = datagram[s_i + 4];
        long conv_temp2 = GRDUtils.convertForbyteToLong(arrtemp);
        AlarmFlags = GRDUtils.convertNumberToBinaryArray(6,conv_temp2);
        checkErrors();
    }

    /**
     * Device type followed by four zero bytes, the same width as the alarm word that
     * parseErrorsData reads.
     */
    public byte[] prepareErrResetParam() {
        byte[] payload  = {Protocol.DEVICE_TYPE_LR3,0,0,0,0};
        return payload;
    }

    /**
     * Builds the set-date payload from the phone's local clock: device type, day, weekday, month,
     * year, hour, minute, second.
     */
    private byte[] prepareDateTimePayload() {
        Calendar calendar = Calendar.getInstance();
        byte day         = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar numbers Sunday as 1, so subtracting one sends Sunday as 0 and Saturday as 6.
        byte dayOfWeek   = (byte) (calendar.get(Calendar.DAY_OF_WEEK) - 1);
        // Calendar months start at 0, so January is sent as 1.
        byte month       = (byte) (calendar.get(Calendar.MONTH)+1);
        // Only the last two digits of the year are kept, so 2024 is sent as 24, which fits in a
        // byte.
        byte year        = (byte) (calendar.get(Calendar.YEAR)%100);
        byte hour        = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        byte minutes     = (byte) calendar.get(Calendar.MINUTE);
        byte seconds     = (byte) calendar.get(Calendar.SECOND);

        byte [] payload = {Protocol.DEVICE_TYPE_LR3,day,dayOfWeek,month,year,hour,minutes,seconds
        };
        return payload;
    }

    /**
     * Six bytes: device type, four bytes holding two scale bits followed by a 30-bit count, and a
     * closing zero.
     */
    private byte[] prepareSet_Rev_counter_Datagram() {
        byte [] payload= new byte [6];
        payload[0]=Protocol.DEVICE_TYPE_LR3;
        String text= "";
        text = txtRevCounter.getText().toString();
        int rev_counter = 0;
        // 00 --> * 1
        // 01 --> * 10
        // 10 --> * 100
        int array[] = new int[32];
        // Position 1 sends the litres unchanged, position 2 sends them divided by 10, position 3
        // divided by 100. Position 0 matches no branch, so the count and the scale bits stay zero.
        int indexk = spinnerIndiceK.getSelectedItemPosition();
        if (indexk==1){
            // *1 rev_counter * 1
            array[0] = 0;
            array[1] = 0;
            // The spinner limits position 1 to 9 digits, so at most 999,999,999, which fits an int
            // and the 30-bit field, whose maximum is 1,073,741,823.
            rev_counter = Integer.parseInt(text);
        }
        else if(indexk==2) {
            // *10 rev_counter divide by 10
            array[0] = 0;
            array[1] = 1;
            // Dividing and casting to int drops the remainder: "12345" at position 2 gives 1234.5
            // and sends 1234. The 10-digit limit keeps the result within 999,999,999.
            rev_counter= (int) (Long.parseLong(text)/10.0);
            Log.e("MyNFC","Rev counter val: "+rev_counter);
        }
        else if(indexk==3){
            // *100 , rev_counter devide by 100
            array[0] = 1;
            array[1] = 0;
            rev_counter= (int) (Long.parseLong(text)/100.0);
            Log.e("MyNFC","Rev counter val: "+rev_counter);
        }

        int num_rev[] = GRDUtils.convertNumberToBinaryArray(30,rev_counter);
        // The 30 count bits are copied in reverse order after the two scale bits, filling array
        // positions 2 to 31.
        for (int i = 0; i<30;i++){
            array[i+2] = num_rev[29-i];
        }

        // The 32 bits are packed eight at a time into payload bytes 1 to 4.
        payload[1]=GRDUtils.convertBinaryArrayToByte(array,0,8);
        payload[2]=GRDUtils.convertBinaryArrayToByte(array,8,8);
        payload[3]=GRDUtils.convertBinaryArrayToByte(array,16,8);
        payload[4]=GRDUtils.convertBinaryArrayToByte(array,24,8);
        payload[5]=0;

        return payload;
    }

    /**
     * The AC types are sent as medium AC and every other type as AF. The K byte comes from
     * the spinner text, so the placeholder or any unmatched entry is sent as the 100 L value.
     */
    private byte[] prepareMeterParamsPayload() {

        byte[] datagram = new byte[Protocol.LEN_SETMETERPAR_LR3_H2R];
        String tempIndiceK;
        int tempType;
        datagram[0] = Protocol.DEVICE_TYPE_LR3;
        // Byte 1 carries the active switch as 1 or 0; parseMeterParams reads it back at the same
        // offset.
        datagram[1] = ((Switch)findViewById(R.id.swActive)).isChecked() ? (byte) 1 : 0;

        //IndiceK field
        tempIndiceK =  spinnerIndiceK.getSelectedItem().toString();
        if ( tempIndiceK.compareTo(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[1])==0){
            datagram[2] = ProtocolTX3.INDICE_K_1L;
        } else {
            if ( tempIndiceK.compareTo(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[2])==0) {
                datagram[2] = ProtocolTX3.INDICE_K_10L;
            }else{
                datagram[2] = ProtocolTX3.INDICE_K_100L;
            }
        }

        // Medium field --> convert type text to byte
        tempType = getTypeFromText(txtTipo.getText().toString());
        if (tempType==GRDUtils.LI_TYPE_GMDM_AC || tempType==GRDUtils.LI_TYPE_WDE_AC_1 ||
                tempType==GRDUtils.LI_TYPE_WDE_AC_2 || tempType==GRDUtils.LI_TYPE_CPR_M3_AC) {
            datagram[3] = ProtocolTX3.MEDIUM_AC;
        } else {
            datagram[3] = ProtocolTX3.MEDIUM_AF;
        }

        // The last byte sent is zero.
        datagram[4] = 0;

        return datagram;
    }

    /**
     * AppEUI goes to bytes 1 to 8 and AppKey to bytes 9 to 24. validateInput has already required
     * 23 and 47 characters, which are 8 and 16 bytes once the dashes are removed.
     */
    private byte[] prepareOTAAParamsPayload() {
        byte[] datagram = new byte[Protocol.LEN_SETOTAAPAR_LR3_H2R];
        datagram[0] = Protocol.DEVICE_TYPE_LR3;

        byte[] appbyte=GRDUtils.hexStringToByteArray(txtApp.getText().toString().replace("-",""));
        for (int i=0;i<8;i++){
            datagram[i+1]=appbyte[i];
        }

        byte[] keybyte=GRDUtils.hexStringToByteArray(txtKey.getText().toString().replace("-",""));
        for (int i=0;i<16;i++){
            datagram[i+9]=keybyte[i];
        }


        return datagram;
    }

    /**
     * Device address at bytes 1 to 4, AppSKey at 5 to 20, NwkSKey at 21 to 36. The 11, 47 and 47
     * characters checked in validateInput give 4, 16 and 16 bytes.
     */
    private byte[] prepareABPParamsPayload() {
        byte[] datagram = new byte[Protocol.LEN_SETABPPAR_LR3_H2R];

        datagram[0] = Protocol.DEVICE_TYPE_LR3;

        byte[] devbyte=GRDUtils.hexStringToByteArray(txtDev.getText().toString().replace("-",""));
        for (int i=0;i<4;i++){
            datagram[i+1]=devbyte[i];
        }

        byte[] appbyte=GRDUtils.hexStringToByteArray(txtApp.getText().toString().replace("-",""));
        for (int i=0;i<16;i++){
            datagram[i+1+4]=appbyte[i];
        }

        byte[] keybyte=GRDUtils.hexStringToByteArray(txtKey.getText().toString().replace("-",""));
        for (int i=0;i<16;i++){
            datagram[i+1+4+16]=keybyte[i];
        }

        return datagram;
    }

    private byte[] prepareLoraParam() {
        byte[] datagram = new byte[Protocol.LEN_SETLORAPAR_LR3_H2R];
        datagram[0] = Protocol.DEVICE_TYPE_LR3;
        // Byte 1 is the mode flag that write() and parseLoraParams read back: 1 for ABP, 0 for
        // OTAA.
        if (modeABP) {
            datagram[1] = 1;
        } else {
            datagram[1] = 0;
        }
        // Every byte after the mode flag is a fixed value; bytes 10 to 13 come from a constant hex
        // string.
        datagram[2] = 0;
        datagram[3] = 1;
        datagram[4] = 1;
        datagram[5] = 0;
        datagram[6] = 1;
        datagram[7] = 0;
        datagram[8] = 0;
        datagram[9] = 0;
        byte[] array = GRDUtils.hexStringToByteArray("33D3E608");
        datagram[10] = array[0];
        datagram[11] = array[1];
        datagram[12] = array[2];
        datagram[13] = array[3];
        return datagram;
    }

    /**
     * Bytes 1 to 4 are fixed values; bytes 5 and 6 carry the interval from spinnerTxInt.
     */
    private byte[] prepareTXParam() {
            byte[] datagram = new byte[Protocol.LEN_SETTXPAR_LR3_H2R];
        datagram[0] = Protocol.DEVICE_TYPE_LR3;
        datagram[1] = GRDUtils.hexStringToByteArray("0C")[0];
        datagram[2] = GRDUtils.hexStringToByteArray("7B")[0];
        byte[] tempbyte= GRDUtils.hexStringToByteArray("0FFF");
        datagram[3] = tempbyte[0];
        datagram[4] = tempbyte[1];

        // The decimal interval becomes a hex string: 21600 gives "5460", sent as 0x54 and 0x60.
        // Both spinner values have four hex digits, so bytes 0 and 1 of the result exist.
        String txval= Integer.toString(Integer.parseInt(spinnerTxInt.getSelectedItem().toString()), 16);
        tempbyte= GRDUtils.hexStringToByteArray(txval);
        datagram[5] = tempbyte[0];
        datagram[6] = tempbyte[1];
        datagram[7] = 0;
        datagram[8] = 0;

        return datagram;
    }

    /**
     * Byte 1 is 0, 1 or 2 for the 1 L, 10 L or 100 L K index, chosen by spinner text in the same
     * way as prepareMeterParamsPayload.
     */
    private byte[] prepareErrorParam() {
        byte[] datagram = new byte[Protocol.LEN_GETERROR_LR3_H2R];

        String tempIndiceK;

        datagram[0] = Protocol.DEVICE_TYPE_LR3;

        //IndiceK field
        tempIndiceK =  spinnerIndiceK.getSelectedItem().toString();
        if ( tempIndiceK.compareTo(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[1])==0){
            datagram[1] = 0;
        } else {
            if ( tempIndiceK.compareTo(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[2])==0) {
                datagram[1] = 1;
            }else{
                datagram[1] = 2;
            }
        }
        // Bytes 2 to 4 are zero and bytes 5 to 8 a fixed four-byte value from a hex string.
        datagram[2]=0;
        datagram[3]=0;
        datagram[4]=0;
        byte[] tempbyte= GRDUtils.hexStringToByteArray("00000898");
        datagram[5] = tempbyte[0];
        datagram[6] = tempbyte[1];
        datagram[7] = tempbyte[2];
        datagram[8] = tempbyte[3];

        return datagram;




    }

    /**
     * Fixed bytes that parseLORAEXTParams reads back as class 0, PublicNwkEnab 1, LoraMSGType 0,
     * LoraMSGPort 1 and a zero two-byte LinkChechTimeout.
     */
    private byte[] prepareLoraEXTParam() {
        byte[] datagram = new byte[Protocol.LEN_SETLORAEXTPAR_LR3_H2R];
        datagram[0] = Protocol.DEVICE_TYPE_LR3;
        datagram[1] = 0;
        datagram[2] = 1;
        datagram[3] = 0;
        datagram[4] = 1;
        datagram[5] = 0;
        datagram[6] = 0;

        return datagram;




    }

    /**
     * True once read() has reached the tag; block() checks it.
     */
    boolean redonce;
    /**
     * The read popup, kept in a field so the close button can dismiss it.
     */
    PopupWindow pw;
    private void showpopUp(String text) {
        // The popup layout is inflated without a parent; lblReadText gets a scrolling movement
        // method so long results can be scrolled.
        View popup = getLayoutInflater().inflate(R.layout.popupread, null);
        TextView lblt=(TextView) popup.findViewById((R.id.lblReadText));
        lblt.setText(text);
        lblt.setMovementMethod(new ScrollingMovementMethod());

            // The popup is 90% of the display in each direction; a 1080 by 1920 screen gives 972
            // by 1728 pixels.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // Initialize a new instance of popup window
            pw = new PopupWindow(popup, (int) (size.x * (0.90)), (int) (size.y * (0.90)));
            pw.setContentView(popup);
            // Touches outside do not dismiss it, so the close button is the way out.
            pw.setOutsideTouchable(false);
            popupIsShowing=true;

            Button close = (Button) popup.findViewById(R.id.btnClose);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pw.dismiss();
                    popupIsShowing = false;
                }
            });
        // The Handler is bound to the UI thread's looper, so the popup opens 200 ms later on the
        // UI thread, after read() has returned.
        Handler handler = new Handler();

        Runnable r = new Runnable()
        {
            @Override
            public void run() {
                Log.e("MYNFC","Show popup******");
                pw.showAtLocation(txtTipo, Gravity.CENTER, 0, 0);
            }
        };

        handler.postDelayed(r, 200);
    }

    //region setup
    public void setActionBar() {
        // Replaces the title with a custom layout holding the title, a back button and a help
        // button, both using the icon font from the assets.
        ActionBar actionBar =  getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar);
        TextView view = (TextView) findViewById(R.id.action_bar_title);
        view.setText(R.string.lr3_Activity_Title);
        Button b = (Button) findViewById(R.id.back);
        Typeface icon  = Typeface.createFromAsset(getAssets(), GRDUtils.FONT_PATH);
        b.setTypeface(icon);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back sets goBack before finishing, the same flag onDestroy sets.
                GRDUtils.goBack = true;
                finish();
            }
        });

        b = (Button) findViewById(R.id.menu);
        b.setText(R.string.btn_help);
        b.setTypeface(icon);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Help opens GRD_DocActivity with the LR3 path taken from resources.
                Intent intent = new Intent(activity,GRD_DocActivity.class);
                intent.putExtra("path",getResources().getString(R.string.DocActivity_LR3URL));
                startActivity(intent);
            }
        });
    }

    /**
     * Labels whose texts modeABP and modeOTAA swap.
     */
    TextView lblDev,lblApp,lblKey;

    /**
     * Looks up the form views into fields; onCreate runs it before anything that uses them.
     */
    private void setupTextBox() {

        txtRevCounter = (EditText) findViewById(R.id.etRevolutionCounter);
        txtDev = (EditText) findViewById(R.id.etLR3Dev);
        txtApp = (EditText) findViewById(R.id.etLR3App);
        txtKey = (EditText) findViewById(R.id.etLR3Key);
        txtDataOra = (EditText) findViewById(R.id.etDataOra);

        txtTipo = (EditText) findViewById(R.id.etTipo);
        lblApp = (TextView) findViewById(R.id.tvLR3App);
        lblDev = (TextView) findViewById(R.id.tvLR3Dev);
        lblKey = (TextView) findViewById(R.id.tvLR3Key);


        // Each key field wraps onto at most two lines instead of scrolling sideways, so a
        // 47-character key stays visible.
        txtDev.setHorizontallyScrolling(false);
        txtDev.setMaxLines(2);
        txtApp.setHorizontallyScrolling(false);
        txtApp.setMaxLines(2);
        txtKey.setHorizontallyScrolling(false);
        txtKey.setMaxLines(2);

        txtTipo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type picker receives the current type code and whether the phone has an NFC
                // adapter; its answer comes back to onActivityResult as request 1.
                Intent intent= new Intent(activity,GRD_LI_SetTypeActivity.class);
                Bundle b = new Bundle();
                if (mNfcAdapter == null) {
                    b.putInt("isnfcnull", 1);
                }else{
                    b.putInt("isnfcnull", 0);
                }
                b.putInt("type",getTypeFromText(txtTipo.getText().toString()));
                intent.putExtras(b);
                startActivityForResult(intent,1);
            }
        });

    }

    /**
     * Returns the GRDUtils.LI_TYPE_ code of a known type and -1 for the placeholder or any other
     * text. The comparison is against localized strings, so only text set from these resources
     * matches.
     */
    public int getTypeFromText(String t){
        int i=-1;
        if (!t.equals(getResources().getString(R.string.ConfigLanciaImpulsiActivity_TipoEmpty))){
            if (t.equals(getResources().getString(R.string.Type_gmdm_i_af))){
                i = GRDUtils.LI_TYPE_GMDM_AF;
            }else if (t.equals(getResources().getString(R.string.Type_gmdm_i_ac))) {
                i = GRDUtils.LI_TYPE_GMDM_AC;
            }else if (t.equals(getResources().getString(R.string.Type_gmb_i))) {
                i = GRDUtils.LI_TYPE_GMB;
            }else if (t.equals(getResources().getString(R.string.Type_wde_k50_af_dn125))) {
                i = GRDUtils.LI_TYPE_WDE_AF_1;
            }else if (t.equals(getResources().getString(R.string.Type_wde_k50_af_dn150_dn200))) {
                i = GRDUtils.LI_TYPE_WDE_AF_2;
            }else if (t.equals(getResources().getString(R.string.Type_wde_k50_ac_dn125))) {
                i = GRDUtils.LI_TYPE_WDE_AC_1;
            }else if (t.equals(getResources().getString(R.string.Type_wde_k50_ac_dn150_dn200))) {
                i = GRDUtils.LI_TYPE_WDE_AC_2;
            }else if (t.equals(getResources().getString(R.string.Type_cpr_m3_af))) {
                i = GRDUtils.LI_TYPE_CPR_M3_AF;
            }else if (t.equals(getResources().getString(R.string.Type_cpr_m3_ac))) {
                i = GRDUtils.LI_TYPE_CPR_M3_AC;
            }

        }
        return i;
    }

    /**
     * The K spinner shows four entries from ConfigActivity_IndiceK; positions 1 to 3 are the 1 L,
     * 10 L and 100 L values that the payload and parse methods compare against.
     */
    private void setupSpinner(){
        final ArrayList<String> indiceK = new ArrayList<String>();
        indiceK.add(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[0]);
        indiceK.add(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[1]);
        indiceK.add(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[2]);
        indiceK.add(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[3]);
        spinnerIndiceK = (Spinner) findViewById(R.id.spIndiceK);
        final ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, R.layout.spinner_item, indiceK) {
            @Override
            public boolean isEnabled(int position) {

                return true;
            }

            public boolean areAllItemsEnabled()
            {
                return false;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Recycles the dropdown row when one is given and otherwise inflates R.layout.row,
                // drawing each entry in black.
                View v = convertView;
                if (v == null) {
                    Context mContext = this.getContext();
                    LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    v = vi.inflate(R.layout.row, null);
                }

                TextView tv = (TextView) v.findViewById(R.id.spinnerTarget);
                tv.setTextColor(Color.BLACK);

                tv.setText(indiceK.get(position));
                return v;

            }
        };
        spinnerIndiceK.setAdapter(adapter1);
        spinnerIndiceK.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // During setup or on the first event the shown text turns black and validateK
                // runs; after that it turns blue and the hidden error is cleared.
                if (!isReading && !isFirstSpinner1) {

                    ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.colorBlueHover));

                    TextView invisible = (TextView) findViewById(R.id.tvInvisibleErrorIndiceK);
                    invisible.setError(null);
                }
                else{
                    ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.colorBlackText));

                    validateK(txtTipo.getText().toString());
                }
                isFirstSpinner1 = false;

                InputFilter[] filter=new InputFilter[1];
                // max digits of the revolution counter for the selected K index
                int max=0;
                if (position ==1)
                    max=9;
                else if (position==2)
                    max=10;
                else if (position ==3)
                    max=11;
                // setFilters replaces the earlier limit, and text already longer is cut from the
                // right: "12345678901" at position 1 becomes "123456789". Position 0 keeps the
                // previous limit.
                if (max!=0) {
                    filter[0]=new InputFilter.LengthFilter(max);
                    txtRevCounter.setFilters(filter);
                    if (txtRevCounter.getText().toString().length()>max){
                        String text="";
                        text=txtRevCounter.getText().toString();
                        text=text.substring(0,max);
                        txtRevCounter.setText(text);

                    }
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The two intervals are 21600 and 43200; parseTXParam selects index 1 for 43200, and
        // prepareTXParam sends the selected text.
        spinnerTxInt = (Spinner) findViewById(R.id.spTxInt);
        List<String> lsTxInt=new ArrayList<String>();
        lsTxInt.add("21600");
        lsTxInt.add("43200");
        ArrayAdapter<String> adapterTxtInt = new ArrayAdapter<String>(this, R.layout.spinner_item, lsTxInt);
        spinnerTxInt.setAdapter(adapterTxtInt);

    }


    /**
     * Shared between the worker threads and the UI wait loops; volatile makes each write visible
     * to the other thread.
     */
    volatile boolean continua;
    /**
     * Set by the watchdog to make the read chain skip its remaining commands; read() clears it
     * before each chain starts.
     */
    volatile boolean stopthread;
    /**
     * Time of the most recent reply, refreshed by the worker and compared with the current time by
     * the wait loop.
     */
    volatile Date lastreceved;
    byte[] errorData;

    RadioGroup radiogroup_ABP_OTAA;
    RadioButton radio_ABP,radio_OTAA;
    /**
     * Any change of the checked button, by the user or by parseLoraParams, switches the mode and
     * clears the key fields.
     */
    private void setupRadioButton(){
        radio_ABP=(RadioButton)findViewById(R.id.radio_ABP);
        radio_OTAA=(RadioButton)findViewById(R.id.radio_OTAA);
        radiogroup_ABP_OTAA=(RadioGroup)findViewById(R.id.radiogroup_ABP_OTAA);
        radiogroup_ABP_OTAA.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (radio_ABP.isChecked()){
                    modeABP();
                }else{
                    modeOTAA();
                }
            }
        });
    }

    /**
     * Usable from the worker and timer threads because the update runs through runOnUiThread.
     * Called on the UI thread it runs at once, and from other threads it is queued.
     */
    public void writeStatus(boolean isError, final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Empty text clears the background, an error shows red and any other message shows
                // the hover blue.
                if (text.equals("")){
                    mTextView.setBackgroundColor(Color.TRANSPARENT);
                }else {
                    if (isError) {
                        mTextView.setBackgroundColor(Color.RED);

                    }else{
                        mTextView.setBackgroundResource(R.color.colorBlueHover);
                    }
                }
                mTextView.setText(text);
            }
        });
    }

}

/*
 * Configures an NFC-V meter transmitter through MyNFCCommand, using the tag that onNewIntent
 * stores in GRDUtils. A read runs five commands on a worker thread. On the UI thread it then
 * parses each reply in order into the form and a summary popup, stopping at the first failed
 * reply. A write builds a config datagram and a 10-byte meter-data datagram from the form and
 * sends them one after the other; the date, serial and block buttons each send their own command.
 * serial_number is set only by a successful read or serial write, and the individual-key write
 * path refuses to run without it. The encryption choice is kept in activity preferences, and keys
 * used for writing can be appended to a private file.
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
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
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
import android.widget.TextView;
import android.widget.Toast;

import it.gread.bmeters_appnfc.nfc.MyNFCCommand;
import it.gread.bmeters_appnfc.nfc.MyTag;
import it.gread.bmeters_appnfc.nfc.Protocol;
import it.gread.bmeters_appnfc.nfc.ProtocolTX3;
import it.gread.bmeters_appnfc.utils.GRDUtils;
import it.gread.bmeters_appnfc.utils.Helper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class GRD_TX5_ConfigActivity extends Activity {

    /**
     * Null on devices without NFC; onResume checks this before enabling foreground dispatch.
     */
    NfcAdapter mNfcAdapter;
    private TextView mTextView;
    /**
     * Passed to enableForegroundDispatch; the tech list limits delivery to NfcV tags.
     */
    private IntentFilter[] mFilters;
    private String[][] mTechLists;
    /**
     * Relaunches this same activity with FLAG_ACTIVITY_SINGLE_TOP, so a scanned tag arrives in
     * onNewIntent instead of starting a new instance.
     */
    private PendingIntent mPendingIntent;

    /**
     * Activity-private preferences from getPreferences, holding only the encryption choice under
     * Preference_Criptaggio; passwords and the global key come from the shared GRDUtils.PREF file
     * instead.
     */
    SharedPreferences preferences;
    /**
     * Self reference used inside anonymous classes as the Context for intents and runOnUiThread.
     */
    GRD_TX5_ConfigActivity activity;

    /**
     * Four serial bytes, most significant first, as produced by setSerialNumber. The
     * individual-key path of write() and updateKeysFile read it.
     */
    byte[] serial_number;

    /**
     * Q-max labels from R.array.ConfigActivity_QMax. Position 0 is a placeholder that
     * validateInput rejects, and spinner position n maps to device index n-1.
     */
    ArrayList<String> lqMax;

    /**
     * Raw replies of the read commands, assigned on the worker thread in read() and parsed on the
     * UI thread. Each is accepted only when its byte at Protocol.ERROR_INDEX equals
     * Protocol.CMD_OK.
     */
    byte[] config;
    byte[] infotx1;
    byte[] metdata;
    byte[] datetime;
    byte[] storico;

    /**
     * Popup text built up during one read from the config, meter-data and history parsers.
     */
    String lett;

    EditText txtSerial;

    EditText txtRevCounter;
    EditText txtFasciaOraria;
    EditText txtDataOra;
    EditText txtGiornoStorico;
    EditText txtFrequenzaInvio;

    Spinner spinnerQMax;
    CheckBox ckAllarmeMagnetico, ckAllarmePerdita, ckAllarmeFlusso, ckAllarmeBatteria, ckAllarmeRimozione, ckAllarmePortata;
    /**
     * Alarm bits decoded from meter-data byte 14. Index 0 drives ckAllarmeMagnetico, 1
     * ckAllarmePerdita, 2 ckAllarmeFlusso, 3 ckAllarmeBatteria, 4 ckAllarmeRimozione and 5
     * ckAllarmePortata.
     */
    int[] AlarmFlags;
    CheckBox ckSavePwd;
    CheckBox cbInvioWeekend;
    CheckBox cbInvioStorico;
    CheckBox cbSendDateTime;

    RadioButton radio_WalkBy;
    RadioButton radio_AMR;
    RadioButton radio_NonCriptato;
    RadioButton radio_CriptatoGlobale;
    RadioButton radio_CriptatoIndividuale;
    RadioGroup radioGroup_WalkAMR;
    RadioGroup radioGroup_Criptaggio;

    /**
     * Popup of the latest read; popupIsShowing is set when it is created and cleared by its close
     * button.
     */
    PopupWindow pw;
    boolean popupIsShowing = false;
    /**
     * Set to false at the end of onCreate; while true, spinner selections keep the plain text
     * colour.
     */
    boolean isReading = true;
    boolean isFirstSpinner1 = true; //Utilizzato per la gestione dell'errore delle informazioni quando si preme "Leggi Tutto"

    /**
     * Mirrors the walk-by/AMR radio. prepareDatagram uses it for the time window, weekdays,
     * history day and mode byte.
     */
    boolean isAMR = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_g_r_d__t_x5__config);
        this.activity = this;
        MyNFCCommand.context = this;
        // These checkboxes are bound before setupRadioButton and modeWalkBy, because the
        // encryption listener (fired when the saved choice is restored) and the mode defaults
        // write to them.
        cbInvioWeekend = (CheckBox) findViewById(R.id.chInvioWeekend);
        cbInvioStorico = (CheckBox) findViewById(R.id.chInvioStorico);
        cbSendDateTime = (CheckBox) findViewById(R.id.cbSendDateTime);
        setActionBar();
        setupSpinner();
        // Must run before modeWalkBy, which writes into the frequency, time window and history-day
        // fields.
        setupTextBox();
        setupRadioButton();
        // Starts with walk-by defaults; a later read overwrites them with the tag's values.
        modeWalkBy();

        mTextView = (TextView) findViewById(R.id.status);
        // Shows the status currently held in the shared GRDUtils.nfcStatus.
        mTextView.setText(GRDUtils.nfcStatus);
        ckAllarmeMagnetico = (CheckBox) findViewById(R.id.chAllarmeMagnetico);
        ckAllarmeBatteria = (CheckBox) findViewById(R.id.chAllarmeBatteria);
        ckAllarmeFlusso = (CheckBox) findViewById(R.id.chAllarmeFlussoInv);
        ckAllarmePerdita = (CheckBox) findViewById(R.id.chAllarmePerdita);
        ckAllarmeRimozione = (CheckBox) findViewById(R.id.chAllarmeRimozione);
        ckAllarmePortata = (CheckBox) findViewById(R.id.chAllarmeFlow);
        ckSavePwd = (CheckBox) findViewById(R.id.ckSavePwd);

        // NFC
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        // Only ACTION_TECH_DISCOVERED intents are acted on in onNewIntent, so this filter together
        // with the NfcV tech list decides which tags reach the screen.
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        mFilters = new IntentFilter[]{ndef,};
        mTechLists = new String[][]{
                new String[]{NfcV.class.getName()}
        };

        // Tracks the adapter being switched on or off while the screen is open; paired with
        // unregisterReceiver in onDestroy.
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        serial_number = null;

        registerReceiver(mReceiver, filter);
        // Ends the startup phase for the spinner listener, which colours selections differently
        // while isReading is true.
        isReading = false;
    }

    /**
     * Receiver da usare per controllare lo stato della nfc quando viene lanciata l'activity
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates the shared status text and shows it red when NFC is off, in the normal
            // colour when on.
            if (intent.getAction().equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
                if (!mNfcAdapter.isEnabled()) {
                    GRDUtils.nfcStatus = getString(R.string.statusNFCDisable);
                } else {
                    GRDUtils.nfcStatus = getString(R.string.statusNFCEnable);
                }
                writeStatus(!mNfcAdapter.isEnabled(), GRDUtils.nfcStatus);
            }
        }
    };

    /**
     * NFC Detected
     *
     * @param intent the intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        // The tag is kept globally: the raw Tag in GRDUtils.currentTag and a MyTag wrapper in
        // GRDUtils.tag, whose isBlocked flag block and updateBtnBlock use.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            Tag t = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            GRDUtils.currentTag = t;
            GRDUtils.tag = new MyTag(t);
            GRDUtils.nfcStatus = getString(R.string.statusTAGok);
            writeStatus(false, GRDUtils.nfcStatus);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Gives this activity priority for tag intents while it is in front.
        if (mNfcAdapter != null)
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, mTechLists);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    /**
     * Update status box
     *
     * @param errorMsg   - true if it is an error
     * @param statusText - status text
     */
    public void writeStatus(boolean errorMsg, String statusText) {

        // statusText must not be null, because equals is called on it. An empty text clears the
        // background, errors turn it red, and other messages use colorBlueHover.
        if (statusText.equals("")) {
            mTextView.setBackgroundColor(Color.TRANSPARENT);
        } else if (errorMsg) {
            mTextView.setBackgroundColor(Color.RED);
        } else {
            mTextView.setBackgroundResource(R.color.colorBlueHover);
        }
        mTextView.setText(statusText);
    }

    /**
     * Customize the action bar
     */
    public void setActionBar() {
        ActionBar mActionBar = getActionBar();
        // Replaces the title bar with R.layout.actionbar; its buttons are then reached through the
        // activity's findViewById.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.actionbar);
        ((TextView) findViewById(R.id.action_bar_title)).setText(R.string.tx5_Activity_Title);
        Button b = (Button) findViewById(R.id.back);
        // The typeface asset is loaded once and applied to the back, help, delete-keys and
        // share-keys buttons.
        Typeface icon = Typeface.createFromAsset(getAssets(), GRDUtils.FONT_PATH);
        b.setTypeface(icon);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the shared GRDUtils.goBack flag before closing this screen.
                GRDUtils.goBack = true;
                finish();
            }
        });

        Button b1 = (Button) findViewById(R.id.menu);
        b1.setText(R.string.btn_help);
        b1.setTypeface(icon);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens GRD_DocActivity with the document path from R.string.DocActivity_TX3URL in
                // the "path" extra.
                Intent intent = new Intent(activity, GRD_DocActivity.class);
                intent.putExtra("path", getResources().getString(R.string.DocActivity_TX3URL));
                activity.startActivity(intent);
            }
        });

        ((Button) findViewById(R.id.btnDelKeys)).setTypeface(icon);
        ((Button) findViewById(R.id.btnShareKeys)).setTypeface(icon);


    }

    /**
     * Setup the spinner to show the qMax values
     */
    private void setupSpinner() {

        // Kept in a field because parseConfig_Datagram indexes it to print the Q-max label.
        lqMax = new ArrayList<>();
        Collections.addAll(lqMax, getResources().getStringArray(R.array.ConfigActivity_QMax));

        spinnerQMax = (Spinner) findViewById(R.id.spIndiceQMax);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, lqMax) {
            @Override
            public boolean isEnabled(int position) {
                return true;
            }

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            // Custom design
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                // Reuses the recycled row when there is one, otherwise inflates R.layout.row;
                // dropdown text is always black.
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.row, null);
                }
                ((TextView) v.findViewById(R.id.spinnerTarget)).setTextColor(Color.BLACK);
                ((TextView) v.findViewById(R.id.spinnerTarget)).setText(lqMax.get(position));

                return v;
            }
        };
        spinnerQMax.setAdapter(adapter);

        spinnerQMax.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {

                try {
                    // The first callback, from the initial selection, and selections made while
                    // reading keep the normal colour. Later selections count as user edits: they
                    // turn blue and clear the Q-max error that validateInput sets.
                    if (isReading || isFirstSpinner1) {
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.colorBlackText));
                    } else {
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.colorBlueHover));
                        ((TextView) findViewById(R.id.tvInvisibleErrorQMax)).setError(null);
                    }
                    isFirstSpinner1 = false;
                } catch (Exception e) {
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Starts on the placeholder, which validateInput refuses until a real Q-max is chosen or a
        // read selects one.
        spinnerQMax.setSelection(0);
    }

    /**
     * Setup editText controls
     */
    private void setupTextBox() {
        // Only binds the fields; their contents come from modeWalkBy, modeAMR or a read.
        txtRevCounter = (EditText) findViewById(R.id.etRevolutionCounter);
        txtFasciaOraria = (EditText) findViewById(R.id.etFasciaOraria);
        txtFrequenzaInvio = (EditText) findViewById(R.id.etFrequenzaInvio);
        txtGiornoStorico = (EditText) findViewById(R.id.etGiornoStorico);
        txtDataOra = (EditText) findViewById(R.id.etDataOra);
        txtSerial = (EditText) findViewById(R.id.etSerial);
    }

    private void setupRadioButton() {

        radio_AMR = (RadioButton) findViewById(R.id.radio_AMR);
        radio_WalkBy = (RadioButton) findViewById(R.id.radio_WalkBy);
        radio_NonCriptato = (RadioButton) findViewById(R.id.radio_NonCriptato);
        radio_CriptatoGlobale = (RadioButton) findViewById(R.id.radio_CriptatoGlobale);
        radio_CriptatoIndividuale = (RadioButton) findViewById(R.id.radio_CriptatoIndividuale);
        radioGroup_WalkAMR = (RadioGroup) findViewById(R.id.radiogroup_Walk_AMR);
        radioGroup_Criptaggio = (RadioGroup) findViewById(R.id.radiogroup_Criptaggio);
        preferences = getPreferences(MODE_PRIVATE);

        // The checked state decides the mode, so when parseConfig_Datagram checks a radio, the
        // defaults are also reset through this listener.
        radioGroup_WalkAMR.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (radio_AMR.isChecked()) {
                    modeAMR();
                } else {
                    modeWalkBy();
                }
            }
        });

        radioGroup_Criptaggio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Stores 0 for unencrypted, 1 for the global key and 2 for the individual key.
                // Both encrypted modes force send-date-time on and lock it, as validateInput does
                // again before writing.
                SharedPreferences.Editor editor = preferences.edit();

                if (radio_NonCriptato.isChecked()) {
                    editor.putInt("Preference_Criptaggio", 0);
                    cbSendDateTime.setEnabled(true);
                    cbSendDateTime.setButtonDrawable(getDrawable(R.drawable.checkbox_selector2));
                } else if (radio_CriptatoGlobale.isChecked()) {
                    editor.putInt("Preference_Criptaggio", 1);
                    cbSendDateTime.setChecked(true);
                    cbSendDateTime.setEnabled(false);
                    cbSendDateTime.setButtonDrawable(getDrawable(R.drawable.checkbox_selector2_disabled));
                } else {
                    editor.putInt("Preference_Criptaggio", 2);
                    cbSendDateTime.setChecked(true);
                    cbSendDateTime.setEnabled(false);
                    cbSendDateTime.setButtonDrawable(getDrawable(R.drawable.checkbox_selector2_disabled));
                }

                // apply() saves in the background; the value is read again only in the next
                // setupRadioButton.
                editor.apply();
            }
        });

        // Restores the saved choice; setChecked can fire the listener above. A stored value other
        // than 0, 1 or 2 leaves the layout default.
        int pref_Criptaggio = preferences.getInt("Preference_Criptaggio", 0);
        if (pref_Criptaggio == 0) {
            radio_NonCriptato.setChecked(true);
        } else if (pref_Criptaggio == 1) {
            radio_CriptatoGlobale.setChecked(true);
        } else if (pref_Criptaggio == 2) {
            radio_CriptatoIndividuale.setChecked(true);
        }
    }

    /**
     * The 6:00 - 20:00 text matches hours 6 and 20 that prepareDatagram writes for walk-by.
     * Weekend sending is off and locked, monthly history is on, and its day field is editable
     * starting at 0.
     */
    private void modeWalkBy() {
        isAMR = false;
        txtFrequenzaInvio.setText(getResources().getString(R.string.ConfigTX3Activity_WalkBy_IntervalloTrassmissione));
        txtFasciaOraria.setText("6:00 - 20:00");
        cbInvioWeekend.setChecked(false);
        cbInvioWeekend.setEnabled(false);
        cbInvioWeekend.setButtonDrawable(getDrawable(R.drawable.checkbox_selector2_disabled));
        cbInvioStorico.setEnabled(true);
        cbInvioStorico.setChecked(true);
        cbInvioStorico.setButtonDrawable(getDrawable(R.drawable.checkbox_selector2));
        txtGiornoStorico.setEnabled(true);
        txtGiornoStorico.setTextColor(getResources().getColor(R.color.colorBlackText));
        txtGiornoStorico.setText("0");
    }

    /**
     * The all-day text matches hours 0 and 24 in prepareDatagram. Weekend sending is on but
     * locked, history is off, and the day field is disabled because prepareDatagram writes
     * GIORNO_STORICO_AMR in this mode.
     */
    private void modeAMR() {
        isAMR = true;
        txtFrequenzaInvio.setText(getResources().getString(R.string.ConfigTX3Activity_AMR_IntervalloTrassmissione));
        txtFasciaOraria.setText("0:00 - 24:00");
        cbInvioWeekend.setChecked(true);
        cbInvioWeekend.setEnabled(false);
        cbInvioWeekend.setButtonDrawable(getDrawable(R.drawable.checkbox_selector2_disabled));
        cbInvioStorico.setEnabled(false);
        cbInvioStorico.setChecked(false);
        cbInvioStorico.setButtonDrawable(getDrawable(R.drawable.checkbox_selector2_disabled));
        txtGiornoStorico.setEnabled(false);
        txtGiornoStorico.setTextColor(getResources().getColor(R.color.colorTextDisabled));
        txtGiornoStorico.setText("0");
    }

    /**
     * Show popup
     *
     * @param testo text to show in popup
     */
    private void showpopUp(String testo) {
        View popup = getLayoutInflater().inflate(R.layout.popupread, null);
        ((TextView) popup.findViewById(R.id.lblReadText)).setText(testo);
        ((TextView) popup.findViewById(R.id.lblReadText)).setMovementMethod(new ScrollingMovementMethod());
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The popup is 90% of the screen in each dimension; for example, a 1080x1920 display gives
        // 972x1728.
        this.pw = new PopupWindow(popup, (int) (size.x * 0.9), (int) (size.y * 0.9));
        pw.setContentView(popup);
        pw.setOutsideTouchable(false);
        this.popupIsShowing = true;
        Button close = (Button) popup.findViewById(R.id.btnClose);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The close button is the only way out, since touches outside are disabled.
                pw.dismiss();
                popupIsShowing = false;
            }
        });
        // Display is posted 200 ms later on a Handler and centred over txtSerial; popupIsShowing
        // is already true during that delay.
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                Log.e("MYNFC", "Show popup******");
                pw.showAtLocation(txtSerial, Gravity.CENTER, 0, 0);
            }
        };
        handler.postDelayed(r, 200);
    }

    public void btnRead(View v) {
        read();
    }

    /**
     * Read data from txd
     */
    private void read() {
        // Cleared first so a failed info reply leaves the field empty instead of showing the
        // previous serial.
        txtSerial.setText("");
        // The NFC commands run on a worker thread. Parsing touches views, so it is posted back
        // with runOnUiThread. If a command throws, the exception is logged and the status box shows
        // a tag error.
        Thread th = new Thread(new Runnable() {
            public void run() {
                try {
                    // The five commands run strictly in this order. An exception from any of them
                    // skips the parse runnable and goes to the catch below.
                    infotx1 = null;
                    config = null;
                    metdata = null;
                    datetime = null;
                    storico = null;
                    infotx1 = MyNFCCommand.GetInfoTx1();
                    config = MyNFCCommand.ReadConfigTX1();
                    metdata = MyNFCCommand.ReadMetDataTX1();
                    datetime = MyNFCCommand.ReadDateTimeTX1();
                    storico = MyNFCCommand.ReadStoricoTX1();
                    lett = "";
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // err stays -1 when the failing reply is null, otherwise it is the
                            // device error byte, which getErrorSetData turns into text. Replies
                            // are checked in read order and the first failure stops parsing, so
                            // the popup appears only when all five succeed.
                            int err = -1;
                            if (infotx1 == null || infotx1[Protocol.ERROR_INDEX] != Protocol.CMD_OK) {
                                if (infotx1 != null) {
                                    err = infotx1[Protocol.ERROR_INDEX];
                                }
                                writeStatus(true, MyNFCCommand.getErrorSetData(getApplicationContext(), err, activity));
                            } else {
                                // Also sets serial_number, which write() needs for the individual
                                // key.
                                parseInfo_Datagram(infotx1);
                                if (config == null || config[Protocol.ERROR_INDEX] != Protocol.CMD_OK) {
                                    if (config != null) {
                                        err = config[Protocol.ERROR_INDEX];
                                    }
                                    writeStatus(true, MyNFCCommand.getErrorSetData(getApplicationContext(), err, activity));
                                } else {
                                    lett = (lett + parseConfig_Datagram(config));
                                    if (metdata == null || metdata[Protocol.ERROR_INDEX] != Protocol.CMD_OK) {
                                        if (metdata != null) {
                                            err = metdata[Protocol.ERROR_INDEX];
                                        }
                                        writeStatus(true, MyNFCCommand.getErrorSetData(getApplicationContext(), err, activity));
                                    } else {
                                        lett = (lett + "\n" + parseMetData_Datagram(metdata));
                                        if (datetime == null || datetime[Protocol.ERROR_INDEX] != Protocol.CMD_OK) {
                                            if (datetime != null) {
                                                err = datetime[Protocol.ERROR_INDEX];
                                            }
                                            writeStatus(true, MyNFCCommand.getErrorSetData(getApplicationContext(), err, activity));
                                        } else {
                                            // The date-time reply only updates txtDataOra and adds
                                            // nothing to the popup.
                                            parseDateTime_Datagram(datetime);
                                            if (storico == null || storico[Protocol.ERROR_INDEX] != Protocol.CMD_OK) {
                                                if (storico != null) {
                                                    err = storico[Protocol.ERROR_INDEX];
                                                }
                                                writeStatus(true, MyNFCCommand.getErrorSetData(getApplicationContext(), err, activity));
                                            } else {
                                                lett = (lett + "\n" + parseStorico_Datagram(storico));
                                                showpopUp(lett);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // Only the exception text is logged; the status shows R.string.Error_TagKO.
                    Log.d("sf", e.toString());
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            writeStatus(true, getString(R.string.Error_TagKO));
                        }
                    });
                }
            }
        });
        th.start();
    }

    /**
     * The serial is eight characters starting one byte past the H2R header, stored as four
     * two-byte groups in reverse order; stored "ABCDEFGH" becomes "GHEFCDAB".
     */
    private void parseInfo_Datagram(byte[] datagram) {
        int s_i = Protocol.LEN_HEADER_H2R + 1;
        if (datagram != null) {
            try {
                byte[] ser = new byte[8];
                System.arraycopy(datagram, s_i + 6, ser, 0, 2);
                System.arraycopy(datagram, s_i + 4, ser, 2, 2);
                System.arraycopy(datagram, s_i + 2, ser, 4, 2);
                System.arraycopy(datagram, s_i + 0, ser, 6, 2);
                // Bytes become characters with the platform default charset. A copy past the end
                // of the reply is swallowed by the empty catch and leaves the field empty.
                String serial = new String(ser);
                setSerialNumber(serial);
                txtSerial.setText(serial);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Parses the text as hexadecimal and stores it big-endian; "0000ABCD" gives bytes 00 00 AB CD.
     * Text that is not hex, or is above 7FFFFFFF, throws before the assignment, so serial_number
     * keeps its previous value.
     */
    private void setSerialNumber(String val) {
        try {
            int serial = Integer.parseInt(val, 16);
            serial_number = new byte[4];
            byte[] bytes = new byte[4];
            ByteBuffer.wrap(bytes).putInt(serial);
            serial_number[0] = bytes[0];
            serial_number[1] = bytes[1];
            serial_number[2] = bytes[2];
            serial_number[3] = bytes[3];
        } catch (Exception e) {
        }
    }

    /**
     * Offsets are relative to s_i, one byte past the H2R header, and follow the layout that
     * prepareDatagram writes at offsets 0 to 37. Besides the popup text, it loads mode, Q-max,
     * weekend, history and send-date-time values into the form.
     */
    private String parseConfig_Datagram(byte[] datagram) {
        String lettura = "";
        byte[] tmp_array = new byte[4];
        int tmp_int;
        int s_i = Protocol.LEN_HEADER_H2R + 1;
        int i = s_i + 36;
        // The mode is applied first because checking a radio runs modeWalkBy or modeAMR, and the
        // fields read later then overwrite those defaults with the tag's values.
        try {
            tmp_int = datagram[i];
            lettura = lettura + (tmp_int == 0 ? "Walk-by" : "AMR");

            lettura = lettura + "\n";

            if (tmp_int == 0) {
                radio_WalkBy.setChecked(true);
            } else {
                radio_AMR.setChecked(true);
            }

        } catch (Exception e) {
        }

        if (datagram[s_i + 1] != 0) {
            lettura = lettura + getResources().getString(R.string.Reading_TX3_Medium_AC) + "\n";
        } else {
            lettura = lettura + getResources().getString(R.string.Reading_TX3_Medium_AF) + "\n";
        }

        tmp_int = datagram[s_i + 2];
        // The device index is one less than the spinner position: a stored 2 prints and selects
        // entry 3 of lqMax.
        lettura = lettura + getResources().getString(R.string.ConfigTx5_QMax) + ": " + lqMax.get(tmp_int + 1) + "\n";

        spinnerQMax.setSelection(tmp_int + 1);

        tmp_int = datagram[s_i + 3];
        lettura = lettura + getResources().getString(R.string.Reading_TX3_Soglia_Allarme_Inverso) + ": " + tmp_int + "\n";

        // Offsets 32 to 35 hold the low byte first, as prepareDatagram writes them, so they are
        // reversed into tmp_array before conversion.
        tmp_array[3] = datagram[s_i + 32];
        tmp_array[2] = datagram[s_i + 33];
        tmp_array[1] = datagram[s_i + 34];
        tmp_array[0] = datagram[s_i + 35];
        tmp_int = GRDUtils.convertForbyteToInt(tmp_array);
        // The tag holds half the interval in seconds; a stored 60 is shown as 120 sec.
        tmp_int *= 2;
        lettura = lettura + getResources().getString(R.string.Reading_TX3_Frequenza_Invio_Trasmissione) + ": " + tmp_int + " sec\n";

        if (datagram[s_i + 11] == 0) {
            lettura = lettura + getResources().getString(R.string.Reading_TX3_AES_Non_Criptato) + "\n";
        } else {
            lettura = lettura + getResources().getString(R.string.Reading_TX3_AES_Criptato) + "\n";
        }

        lettura = lettura + "\n";
        lettura = lettura + getResources().getString(R.string.Reading_TX3_Fascia_Oraria) + ": " + datagram[s_i + 5] + ":00" + " - " + datagram[s_i + 6] + ":00" + "\n";

        boolean primo = true;
        tmp_int = datagram[s_i + 7];
        // Offset 7 is a seven-position weekday mask; each set position prints its name from
        // Reading_TX3_Array_Giorni_settimana, separated by commas.
        int[] giorni = GRDUtils.convertNumberToBinaryArray(7, tmp_int);
        lettura = lettura + getResources().getString(R.string.Reading_TX3_Giorni_della_Settimana) + ": ";
        for (int i1 = 0; i1 < 7; i1++) {
            if (giorni[i1] == 1) {
                if (primo) {
                    lettura = lettura + (getResources().getStringArray(R.array.Reading_TX3_Array_Giorni_settimana)[i1]);
                    primo = false;
                } else {
                    lettura = lettura + (", " + getResources().getStringArray(R.array.Reading_TX3_Array_Giorni_settimana)[i1]);
                }
            }
        }

        // Only position 6 of the mask drives the weekend checkbox.
        cbInvioWeekend.setChecked(giorni[6] == 1);

        lettura = lettura + ("\n");
        tmp_array[1] = datagram[s_i + 9];
        tmp_array[0] = datagram[s_i + 8];
        // Offsets 8 and 9 are combined by Helper into a twelve-position month mask, printed the
        // same way with short month names.
        tmp_int = Helper.Convert2bytesHexaFormatToUInt(tmp_array);
        lettura = lettura + (getResources().getString(R.string.Reading_TX3_Mesi_di_Trasmissione) + ": ");
        int[] mesi = GRDUtils.convertNumberToBinaryArray(12, tmp_int);
        boolean primo1 = true;
        for (int i1 = 0; i1 < 12; i1++) {
            if (mesi[i1] == 1) {
                if (primo1) {
                    lettura = lettura + (getResources().getStringArray(R.array.Reading_TX3_Array_Short_Mesi)[i1]);
                    primo1 = false;
                } else {
                    lettura = lettura + (", " + getResources().getStringArray(R.array.Reading_TX3_Array_Short_Mesi)[i1]);
                }
            }
        }

        lettura = lettura + ("\n");

        lettura = lettura + ("\n");
        tmp_int = datagram[s_i + 10];
        String tmp_string;
        if (tmp_int != 0) {
            tmp_string = getResources().getString(R.string.General_Si);
        } else {
            tmp_string = getResources().getString(R.string.General_No);
        }

        // Any non-zero value at offset 10 counts as sending history.
        cbInvioStorico.setChecked(tmp_int != 0);

        lettura = lettura + (getResources().getString(R.string.Reading_TX3_Invia_Storico) + ": " + tmp_string + "\n");

        tmp_int = datagram[s_i + 28];
        lettura = lettura + getResources().getString(R.string.Reading_TX3_Giorno_Aquisizione_Storico) + ": " + String.valueOf(tmp_int) + "\n";

        // Offset 28 is the history acquisition day, printed and loaded as a signed Java byte.
        txtGiornoStorico.setText(String.valueOf(tmp_int));

        tmp_int = datagram[s_i + 37];

        // Offset 37 counts as enabled only when it is exactly 1, matching the 0 or 1 that
        // prepareDatagram writes.
        cbSendDateTime.setChecked(tmp_int == 1);

        lettura = lettura + getResources().getString(R.string.ConfigTx5_SendDateTime) + ": " + (tmp_int == 1 ? getResources().getString(R.string.General_Si) : getResources().getString(R.string.General_No)) + "\n";

        return lettura;
    }

    private String parseMetData_Datagram(byte[] datagram) {
        String met_data = "";
        byte[] temp = new byte[4];
        int si = 6; //starting index
        int temp_int;

        // Uses absolute indexes. The alarm mask is decoded and applied first because the date
        // lines below depend on it.
        AlarmFlags = GRDUtils.convertNumberToBinaryArray(6, datagram[14]);
        checkErrors();

        temp[3] = datagram[si];
        temp[2] = datagram[7];
        temp[1] = datagram[8];
        temp[0] = datagram[9];
        // Bytes 6 to 9, low byte first, hold the revolution counter. It also goes into
        // txtRevCounter, so a later write sends it back unless edited.
        temp_int = GRDUtils.convertForbyteToInt(temp);
        txtRevCounter.setText(String.valueOf(temp_int));
        met_data += getResources().getString(R.string.ConfigTX3Activity_RevolutionCounter) + ": " + temp_int + "\n";

        // Bytes 10 to 13 hold the counter shown under ConfigTX3Activity_RevolutionCounter_Bsck,
        // and bytes 15 to 18 hold the uptime; byte 14 between them is the alarm mask.
        temp[3] = datagram[10];
        temp[2] = datagram[11];
        temp[1] = datagram[12];
        temp[0] = datagram[13];
        temp_int = GRDUtils.convertForbyteToInt(temp);
        met_data += getResources().getString(R.string.ConfigTX3Activity_RevolutionCounter_Bsck) + ": " + temp_int + "\n";

        temp[3] = datagram[15];
        temp[2] = datagram[16];
        temp[1] = datagram[17];
        temp[0] = datagram[18];
        temp_int = GRDUtils.convertForbyteToInt(temp);
        met_data += getResources().getString(R.string.ConfigTx5_UpTime) + ": " + temp_int + "\n";

        temp[3] = datagram[19];
        temp[2] = datagram[20];
        // Only bytes 19 and 20 form the last-reset value; the two high bytes are zeroed.
        temp[1] = 0;
        temp[0] = 0;
        temp_int = GRDUtils.convertForbyteToInt(temp);
        met_data += getResources().getString(R.string.ConfigTx5_LastReset) + ": " + temp_int + "\n";

        // Year, month and day triples sit at 21, 24 and 27, each printed only when its alarm bit
        // is set. Day and month are padded to two digits, and the year byte is printed as stored.
        if (AlarmFlags[4] == 1) {
            byte year = datagram[21];
            byte month = datagram[22];
            byte day = datagram[23];
            met_data += getResources().getString(R.string.ConfigTx5_RemDate) + " " + String.format("%02d", day) + "/" + String.format("%02d", month) + "/" + year + "\n";
        }

        if (AlarmFlags[0] == 1) {
            byte year = datagram[24];
            byte month = datagram[25];
            byte day = datagram[26];
            met_data += getResources().getString(R.string.ConfigTx5_MagnDate) + " " + String.format("%02d", day) + "/" + String.format("%02d", month) + "/" + year + "\n";
        }

        if (AlarmFlags[3] == 1) {
            byte year = datagram[27];
            byte month = datagram[28];
            byte day = datagram[29];
            met_data += getResources().getString(R.string.ConfigTx5_BattDate) + " " + String.format("%02d", day) + "/" + String.format("%02d", month) + "/" + year + "\n";
        }

        return met_data;
    }

    private void parseDateTime_Datagram(byte[] datagram) {
        try {
            // Seconds, minutes, hour and day are at offsets 0 to 3 from index 6. Offset 4, where
            // prepareDateTimePayload puts the weekday, is skipped, and month and two-digit year
            // come from 5 and 6.
            int s_i = 6; //startin index
            int millisPerHour = 3600000; //milliseconds in one hour
            String giorno_del_mese = String.valueOf((datagram[s_i + 3]));
            String mese = String.valueOf(datagram[s_i + 5]);
            String anno = String.valueOf(datagram[s_i + 6]);
            String ore = String.valueOf(datagram[s_i + 2]);
            String minuti = String.valueOf(datagram[s_i + 1]);
            String secondi = String.valueOf(datagram[s_i]);
            String data_read = giorno_del_mese + "/" + mese + "/" + anno + " " + ore + ":" + minuti + ":" + secondi;
            Date now = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
            Date read_Date;
            try {
                read_Date = dateFormat.parse(data_read);
                double difference = (now.getTime() - read_Date.getTime());
                // More than one hour of drift either way flags the tag clock and shows the phone
                // time in red with an error. For example, 90 minutes gives 1.5 and is flagged; 45
                // minutes gives 0.75 and the tag time is shown.
                if (Math.abs(difference / millisPerHour) > 1) { //controls whether the difference is more than one hour (1h)
                    txtDataOra.setText(dateFormat.format(now));
                    txtDataOra.setError(getResources().getString(R.string.Reading_TX3_Error_Data_Ora));
                    txtDataOra.setTextColor(Color.RED);
                } else {
                    txtDataOra.setText(dateFormat.format(read_Date));
                    txtDataOra.setError(null);
                    txtDataOra.setTextColor(getResources().getColor(R.color.colorTextDisabled));
                }
            } catch (ParseException e) {
                // An unparsable date leaves txtDataOra as it was.
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds twelve monthly values of four bytes each, low byte first. Month i uses bytes 6+4i to
     * 9+4i, so i=1 reads 10 to 13. A short reply ends in the catch, and the months already printed
     * are still returned.
     */
    private String parseStorico_Datagram(byte[] datagram) {
        String lettura = "";

        try {
            byte[] temp_storico_mesi = new byte[4];
            int tmp_int;

            int s_i = 6; // starting index

            lettura = lettura + getResources().getString(R.string.Reading_TX3_Storico_Mesi) + ":\n";

            for (int i = 0; i < 12; i++) {
                temp_storico_mesi[3] = datagram[i * 4 + s_i];
                temp_storico_mesi[2] = datagram[i * 4 + 7];
                temp_storico_mesi[1] = datagram[i * 4 + 8];
                temp_storico_mesi[0] = datagram[i * 4 + 9];
                tmp_int = GRDUtils.convertForbyteToInt(temp_storico_mesi);
                lettura = lettura + getResources().getStringArray(R.array.Reading_TX3_Array_Mesi)[i] + ": " + tmp_int + "\n";
            }
        } catch (Exception e) {
        }

        return lettura;
    }

    /**
     * Set error to a CheckBox
     *
     * @param c       Checkbox to set
     * @param isError boolean that determines whether the chackbox has error or not
     */
    private void setErrorCheckBox(CheckBox c, boolean isError) {
        // An empty error message shows only the error icon; clearing it also resets the text to
        // light grey.
        if (isError) {
            c.setError("");
            c.setTextColor(Color.RED);
        } else {
            c.setError(null, null);
            c.setTextColor(Color.LTGRAY);
        }

    }

    /**
     * Needs AlarmFlags to hold at least six entries, as parseMetData_Datagram produces.
     */
    private void checkErrors() {
        if (AlarmFlags[0] == 1) {
            setErrorCheckBox(ckAllarmeMagnetico, true);
        } else {
            setErrorCheckBox(ckAllarmeMagnetico, false);
        }
        if (AlarmFlags[1] == 1) {
            setErrorCheckBox(ckAllarmePerdita, true);
        } else {
            setErrorCheckBox(ckAllarmePerdita, false);
        }
        if (AlarmFlags[2] == 1) {
            setErrorCheckBox(ckAllarmeFlusso, true);
        } else {
            setErrorCheckBox(ckAllarmeFlusso, false);
        }
        if (AlarmFlags[3] == 1) {
            setErrorCheckBox(ckAllarmeBatteria, true);
        } else {
            setErrorCheckBox(ckAllarmeBatteria, false);
        }
        if (AlarmFlags[4] == 1) {
            setErrorCheckBox(ckAllarmeRimozione, true);
        } else {
            setErrorCheckBox(ckAllarmeRimozione, false);
        }
        if (AlarmFlags[5] == 1) {
            setErrorCheckBox(ckAllarmePortata, true);
        } else {
            setErrorCheckBox(ckAllarmePortata, false);
        }
    }

    /**
     * Write the configuration to the tx
     *
     * @param v View
     */
    public void btnWrite(View v) {
        write();
    }

    /**
     * Controls input data and provides feedback to the user
     *
     * @return boolean that determines if the data are correct or not
     */
    private boolean validateInput() {
        // Q-max is checked first, and the other fields are looked at only once a Q-max is chosen,
        // so errors appear one group at a time.
        boolean resp = true;

        // The selected row is cast to TextView. The hidden tvInvisibleErrorQMax gets the same
        // error and takes focus.
        TextView errorText = (TextView) spinnerQMax.getSelectedView();
        TextView invisible = ((TextView) findViewById(R.id.tvInvisibleErrorQMax));

        invisible.setError(null);
        errorText.setError(null);
        errorText.setTextColor(Color.BLACK);

        if (spinnerQMax.getSelectedItemPosition() == 0) {
            errorText.setError(getResources().getString(R.string.Config_Error_EmptyField));
            invisible.setError(getResources().getString(R.string.Config_Error_EmptyField));


            invisible.requestFocus();
            errorText.setTextColor(Color.RED);
            resp = false;
        } else {
            // An empty history day is filled with 0 rather than rejected, so prepareDatagram can
            // parse it.
            if (txtGiornoStorico.getText().length() == 0) {
                txtGiornoStorico.setText("0");
            }
            if (txtRevCounter.getText().length() == 0) {
                txtRevCounter.setError(getResources().getString(R.string.Config_Error_EmptyField));
                resp = false;
            } else {
                // In encrypted modes send-date-time is always on, as in the encryption listener.
                if (!radio_NonCriptato.isChecked()) {
                    cbSendDateTime.setChecked(true);
                }

            }
        }
        return resp;
    }

    /**
     * Write data to tx
     */
    public void write() {
        // The key is resolved before validation. The global key must be exactly 32 characters from
        // the shared preferences, otherwise the settings screen opens. The individual key is
        // derived from serial_number by GRDUtils.getAESKey and turned into hex.
        String pwd_AES = "";
        if (!radio_NonCriptato.isChecked()) {

            if (radio_CriptatoGlobale.isChecked()) {
                SharedPreferences prefs = getSharedPreferences(GRDUtils.PREF, MODE_PRIVATE);

                pwd_AES = prefs.getString(GRDUtils.PREF_PWD_AES, "");
                // 32 hex characters give the 16 bytes that prepareDatagram copies into offsets 12
                // to 27.
                if (pwd_AES.equals("") || pwd_AES.length() != 32) {
                    Toast.makeText(getApplicationContext(), R.string.Error_EmptyPwd, Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent(activity, GRD_SettingActivity.class);
                    startActivity(intent);
                    return;
                }
            } else {

                pwd_AES = GRDUtils.byteArrayToHex(GRDUtils.getAESKey(serial_number));
                // A missing serial or a missing derived key aborts with the same message before
                // anything is sent.
                if (serial_number == null || pwd_AES == null) {
                    Toast.makeText(getApplicationContext(), R.string.ConfigTX3Activity_ErrorEmtpyAES, Toast.LENGTH_SHORT).show();
                    return;
                }

            }

            if (ckSavePwd.isChecked()) { //This condition makes sure that you read the global or individual key early
                if (serial_number == null || pwd_AES == null) {
                    Toast.makeText(getApplicationContext(), R.string.ConfigTX3Activity_ErrorEmtpyAES, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        if (validateInput()) { //controls whether the input is validated or not
            int err = -1;
            try {
                // The config datagram goes first, and meter data is sent only after it succeeds. A
                // parse error in either builder, such as non-numeric text, lands in the catch with
                // err still -1.
                byte[] payload = prepareDatagram(pwd_AES);
                byte[] res = MyNFCCommand.WriteInfoTx1(payload);
                if (res != null && res[Protocol.ERROR_INDEX] == Protocol.CMD_OK) {
                    res = MyNFCCommand.WriteMetDataTx1(prepareMetData());
                    if (res != null && res[Protocol.ERROR_INDEX] == Protocol.CMD_OK) {

                        // The key is saved only after both writes succeed, and never in
                        // unencrypted mode.
                        if (ckSavePwd.isChecked() && !radio_NonCriptato.isChecked()) {
                            updateKeysFile(pwd_AES);
                        }
                        writeStatus(false, getString(R.string.Config_EndWrite));
                        return;
                    }

                }

                // err is taken from whichever reply failed, the config one or the meter-data one.
                if (res != null) {
                    err = res[Protocol.ERROR_INDEX];

                }
            } catch (Exception e) {
            }
            writeStatus(true, MyNFCCommand.getErrorSetData(getApplicationContext(), err, this));
        }
    }

    //Variable keys file
    String dirname = "keysdir";
    /**
     * The keys file is named filename inside the app-private directory from getDir(dirname);
     * updateKeysFile, btnDelKeys and btnShareKeys share these names.
     */
    String filename = "keyfile.keys";

    /**
     * Update keys file
     *
     * @return boolean that determines if the keys file is updated or not
     */
    private boolean updateKeysFile(String pwd_AES) {
        // Appends one "serial;key" line per call, with the serial written as the decimal of
        // convertForbyteToInt(serial_number). Repeated writes for the same serial add repeated
        // lines.
        try {
            File dir = getDir(dirname, Context.MODE_PRIVATE);
            if (!dir.exists()) {
                dir.mkdir();
            }

            String ser = String.valueOf(GRDUtils.convertForbyteToInt(serial_number));
            String s = ser + ";" + pwd_AES + "\n";
            // true opens the file in append mode, creating it if absent.
            FileOutputStream out = new FileOutputStream(new File(dir, filename), true);
            out.write(s.getBytes());
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when any step throws; write() ignores the returned value.
        return false;
    }

    public void btnDelKeys(View v) {
        // Removes the whole keys file, with no message if it was missing.
        new File(getDir(dirname, Context.MODE_PRIVATE), filename).delete();
    }

    public void btnShareKeys(View v) {
        try {
            // Reads the file fully into a buffer sized by its length and offers the text to a
            // plain-text share chooser. A missing file makes FileInputStream throw, and nothing is
            // shared.
            File f = new File(getDir(dirname, Context.MODE_PRIVATE), filename);
            byte[] text = new byte[(int) f.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(f));
            in.readFully(text);
            in.close();
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, new String(text)), null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepare datagram for writing
     *
     * @return datagram
     */
    private byte[] prepareDatagram(String pwd_AES) {
        // Uses the layout that parseConfig_Datagram reads; any bytes past offset 37 stay 0.
        byte[] datagram = new byte[Protocol.LEN_SET_CONFIG_TX1];

        // 0 Type Hydro
        datagram[0] = (byte) 1;
        // 1 Medium: AF
        datagram[1] = ProtocolTX3.MEDIUM_AF;
        // 2 QMax
        datagram[2] = ((byte) (spinnerQMax.getSelectedItemPosition() - 1));
        // 3 Soglia allarme flusso inverso
        datagram[3] = (byte) 0;
        // 4 Frequenza Ricalcolo Trasmissione
        datagram[4] = (byte) 1;
        // 5 Fascia oraria: Inizio
        // 6 Fascia oraria: Fine
        // 7 Giorni della Settimana
        if (isAMR) {
            // AMR sends all day on the weekend-included day constant. Walk-by sends from 6 to 20
            // on the other constant, matching the texts modeAMR and modeWalkBy show.
            datagram[5] = (byte) 0;
            datagram[6] = (byte) 24;
            datagram[7] = ProtocolTX3.GIORNI_SETTIMANA_SI_WEEKEND;
        } else {
            datagram[5] = (byte) 6;
            datagram[6] = (byte) 20;
            datagram[7] = ProtocolTX3.GIORNI_SETTIMA_NO_WEEKEND;
        }

        // 8 Mesi di Trasmissione: MSB
        datagram[8] = ProtocolTX3.MESI_DI_TRASMISSIONE_BYTE_1;
        // 9 Mesi di Trasmissione: LSB
        datagram[9] = ProtocolTX3.MESI_DI_TRASMISSIONE_BYTE_2;
        // 10 Invia Storico Mensile
        datagram[10] = cbInvioStorico.isChecked() ? ProtocolTX3.INVIO_STORICO_SI : ProtocolTX3.INVIO_STORICO_NO;
        // 11 Abilita AES
        datagram[11] = radio_NonCriptato.isChecked() ? ProtocolTX3.AES_ENABLE_NON_CRIPTATO : ProtocolTX3.AES_ENABLE_CRIPTATO;
        // 12 Pwd AES
        byte[] pwd_AES_array = GRDUtils.hexStringToByteArray((radio_NonCriptato.isChecked()) ? "00000000000000000000000000000000" : pwd_AES);
        // Copies as many bytes as the hex string yields; a 32-character key fills offsets 12 to
        // 27.
        System.arraycopy(pwd_AES_array, 0, datagram, 12, pwd_AES_array.length);
        // 28 Giorno Aquisizuone Storico
        if (isAMR) {
            datagram[28] = ProtocolTX3.GIORNO_STORICO_AMR;
        } else {
            // Integer.parseInt throws on non-numeric text, and the cast keeps only the low eight
            // bits, so 300 becomes 44.
            datagram[28] = (byte) Integer.parseInt(txtGiornoStorico.getText().toString());
        }

        // 29 Abilita gestione allarme flusso inverso
        datagram[29] = ProtocolTX3.ENABLE_TX_INFO_FLUSSO_INV;
        // 30 Abilita gestione Fasce Orarie
        datagram[30] = ProtocolTX3.ENABLE_GESTIONE_FASCIE_ORARIE;
        // 31 Abilita gestione Mesi di Trasmissione
        datagram[31] = ProtocolTX3.ENABLE_GESTIONE_ABILIT_MESI_TRASMISSIONE;

        // The first space-separated token of the interval text must be an integer number of
        // seconds, and half of it is stored: 120 stores 60, and 121 also stores 60.
        String[] frequenza = txtFrequenzaInvio.getText().toString().split(" ");
        int frz = Integer.parseInt(frequenza[0]) / 2;

        byte[] bytes = new byte[4];
        ByteBuffer.wrap(bytes).putInt(frz);

        // ByteBuffer writes big-endian, so bytes[3] is the low byte and goes to offset 32 first.
        datagram[32] = bytes[3];
        datagram[33] = bytes[2];
        datagram[34] = bytes[1];
        datagram[35] = bytes[0];

        // parseConfig_Datagram reads this mode byte first.
        datagram[36] = (byte) (isAMR ? 1 : 0);

        datagram[37] = (byte) (!cbSendDateTime.isChecked() ? 0 : 1);

        return datagram;
    }


    private byte[] prepareMetData() {

        // Ten bytes: the revolution counter with its low byte first, four zero bytes, RSSI 0 and
        // firmware ID 5. A counter of 1000 (0x3E8) gives E8 03 00 00.
        byte[] datagram = new byte[10];
        byte[] bytes = new byte[4];

        // Throws NumberFormatException for non-numeric text or text beyond int range; write()
        // catches it.
        int count = Integer.parseInt(txtRevCounter.getText().toString());
        ByteBuffer.wrap(bytes).putInt(count);

        datagram[0] = bytes[3];
        datagram[1] = bytes[2];
        datagram[2] = bytes[1];
        datagram[3] = bytes[0];

        datagram[4] = 0;
        datagram[5] = 0;
        datagram[6] = 0;
        datagram[7] = 0;

        datagram[8] = 0; //RSSI

        datagram[9] = 5; // ID Firmware per tx5

        return datagram;
    }

    public void btnWriteDate(View v) {
        writeData();
    }

    /**
     * Write date
     */
    private void writeData() {
        // Sends the phone's current time. Any exception leaves res null, which is reported as err
        // -1.
        byte[] res = null;
        try {
            byte[] payload = prepareDateTimePayload();
            res = MyNFCCommand.WriteDateTimeTx1(payload);
        } catch (Exception e) {
        }
        if (res != null && res[Protocol.ERROR_INDEX] == Protocol.CMD_OK) {
            writeStatus(false, getString(R.string.Config_EndWrite));
        } else {
            int err = -1;
            if (res != null) {
                try {
                    err = res[Protocol.ERROR_INDEX];
                } catch (Exception e) {
                }
            }
            writeStatus(true, MyNFCCommand.getErrorSetData(getApplicationContext(), err, this));
        }
    }

    /**
     * Prepare date time payload
     *
     * @return payload
     */
    private byte[] prepareDateTimePayload() {
        // The byte order (seconds, minutes, hour, day of month, weekday, month, year) matches what
        // parseDateTime_Datagram reads from index 6.
        byte[] payload = new byte[7];
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        payload[0] = (byte) (calendar.get(Calendar.SECOND));
        payload[1] = (byte) (calendar.get(Calendar.MINUTE));
        payload[2] = (byte) (calendar.get(Calendar.HOUR_OF_DAY));
        payload[3] = (byte) (calendar.get(Calendar.DAY_OF_MONTH));
        // Calendar weekdays run from 1 (Sunday) to 7, so this gives 0 to 6. Months run from 0 to
        // 11, so adding 1 makes January 1. Only the last two year digits are kept.
        payload[4] = (byte) (calendar.get(Calendar.DAY_OF_WEEK) - 1);
        payload[5] = (byte) (calendar.get(Calendar.MONTH) + 1);
        payload[6] = (byte) (calendar.get(Calendar.YEAR) % 100);
        return payload;
    }

    public void btnWriteSerial(View v) {
        writeSerial();
    }

    /**
     * Write serial number
     */
    private void writeSerial() {
        if (txtSerial.getText().toString().isEmpty()) {
            txtSerial.setError(getResources().getString(R.string.app_empty));
        } else {
            byte[] res = null;
            try {
                // The field is parsed as decimal and sent low byte first, so 1000 is sent as E8 03
                // 00 00. Non-decimal text throws, is swallowed, and is reported as err -1.
                int serial = Integer.parseInt(txtSerial.getText().toString());
                byte[] payload = new byte[4];
                byte[] bytes = new byte[4];
                ByteBuffer.wrap(bytes).putInt(serial);
                payload[0] = bytes[3];
                payload[1] = bytes[2];
                payload[2] = bytes[1];
                payload[3] = bytes[0];
                res = MyNFCCommand.WriteSerialTx1(payload);
            } catch (Exception e) {
            }
            if (res != null && res[Protocol.ERROR_INDEX] == Protocol.CMD_OK) {
                writeStatus(false, getString(R.string.Config_EndWrite));
                // Only after a successful write is serial_number refreshed from the field text.
                setSerialNumber(txtSerial.getText().toString());
            } else {
                int err = -1;
                if (res != null) {
                    try {
                        err = res[Protocol.ERROR_INDEX];
                    } catch (Exception e) {
                    }
                }
                writeStatus(true, MyNFCCommand.getErrorSetData(getApplicationContext(), err, this));
            }
        }
    }

    public void btnBlock(View v) {
        block();
        // Runs after block(), so the label reflects any isBlocked toggle block() just made.
        updateBtnBlock();
    }

    /**
     * Update button block
     */
    public void updateBtnBlock() {
        // Posted to the UI thread and skipped until a tag has been scanned; the label offers the
        // action opposite to the current state.
        runOnUiThread(new Runnable() {
            public void run() {
                if (GRDUtils.tag != null) {
                    Button btn = (Button) findViewById(R.id.btnBlock);
                    if (GRDUtils.tag.isBlocked) {
                        btn.setText(getResources().getString(R.string.Config_btnUnblock));
                    } else {
                        btn.setText(getResources().getString(R.string.Config_btnBlock));
                    }
                }
            }
        });
    }

    /**
     * Block the tx
     */
    private void block() {

        SharedPreferences prefs = getSharedPreferences(GRDUtils.PREF, MODE_PRIVATE);

        // Needs the password from the shared GRDUtils.PREF file; without one it opens the settings
        // screen and sends nothing.
        String pwd = prefs.getString(GRDUtils.PREF_PWD, "");
        if (pwd.equals("")) {
            Toast.makeText(getApplicationContext(), R.string.Error_EmptyPwd, Toast.LENGTH_SHORT).show();

            Intent intent = new Intent(activity, GRD_SettingActivity.class);
            startActivity(intent);
            return;
        }

        // The serial field must not be empty, though its value is not part of the command.
        if (txtSerial.getText().toString().isEmpty()) {
            txtSerial.setError(getResources().getString(R.string.app_empty));
        } else {
            byte[] res = null;
            try {
                // The stored password is sent as the bytes its hex string encodes; "A1B2" becomes
                // A1 B2.
                byte[] payload = GRDUtils.hexStringToByteArray(pwd);
                res = MyNFCCommand.WritePwdTx1(payload);
            } catch (Exception e) {
                Log.d("pl", e.toString());
            }
            if (res != null && res[Protocol.ERROR_INDEX] == Protocol.CMD_OK) {

                writeStatus(false, getString(R.string.Config_EndWrite));
                // Success flips the locked state kept in GRDUtils.tag, which updateBtnBlock then
                // shows.
                GRDUtils.tag.isBlocked = !GRDUtils.tag.isBlocked;
            } else {
                int err = -1;
                if (res != null) {
                    try {
                        err = res[Protocol.ERROR_INDEX];
                    } catch (Exception e) {
                    }
                }
                writeStatus(true, MyNFCCommand.getErrorSetData(getApplicationContext(), err, this));
            }

        }
    }

}

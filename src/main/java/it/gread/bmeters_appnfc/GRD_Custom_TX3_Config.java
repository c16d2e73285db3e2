/*
 * Reads and writes the configuration of a TX3 device through NFC. A read presents the password,
 * runs up to four device queries on a worker thread watched by a timeout loop, then decodes the
 * replies into a popup, the form fields and the alarm check boxes. A write validates the form,
 * repeats a short read so the device's encryption byte is known, and sends the datagram built from
 * the form. The tag, the status text and the back flag live in static GRDUtils fields. The spinner
 * listener, validateK and onActivityResult keep the meter type, the K index and the counter length
 * limit consistent.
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
import java.util.concurrent.TimeUnit;

/**
 * A single activity holds both the form state and the read/write protocol. Every method runs on
 * the thread that calls it, except the worker started inside read.
 */
public class GRD_Custom_TX3_Config extends Activity {
    /**
     * Self reference used by anonymous listeners that need the Activity as a Context, such as the
     * intents started from the help button and the type field.
     */
    GRD_Custom_TX3_Config activity;
    private TextView mTextView;
    /**
     * Intent filters and tech list passed to enableForegroundDispatch in onResume; both are built
     * once in onCreate.
     */
    private IntentFilter[] mFilters;
    EditText txtRevCounter, txtFasciaOraria, txtFrequenzaInvio, txtGiornoStorico, txtDataOra, txtTipo;
    Spinner spinnerIndiceK;
    NfcAdapter mNfcAdapter;
    /**
     * When this is true, or on the first spinner callback, a K selection is shown in black and
     * validated against the chosen type. Otherwise it is shown in the hover colour and only the
     * hidden error view is cleared. onCreate sets it to false.
     */
    boolean isReading = true;
    /**
     * Cleared at the end of the first onItemSelected call, so only that first callback takes the
     * validating branch regardless of isReading.
     */
    boolean isFirstSpinner1 = true;
    private PendingIntent mPendingIntent;
    private String[][] mTechLists;
    CheckBox ckAllarmeMagnetico, ckAllarmeFlusso, ckAllarmeRimozione, ckAllarmeSensore, ckAllarmePerdita, ckAllarmeBatteria, cbInvioStorico, cbInvioWeekend;
    boolean isAMR = false;
    SharedPreferences preferences;
    RadioGroup radioGroup_Criptaggio, radioGroup_WalkAMR;
    RadioButton radio_AMR, radio_WalkBy, radio_CriptatoGlobale, radio_CriptatoIndividuale, radio_NonCriptato;

    /**
     * Encryption byte taken from the last parsed EE data. prepareDatagram writes it back unchanged
     * at offset 15, so the encryption radio buttons do not affect what is sent.
     */
    byte byteCriptato;

    /**
     * Popup created by showpopUp; onBackPressed and the popup's close button dismiss it while
     * popupIsShowing is true.
     */
    PopupWindow pw;

    /**
     * Watchdog state shared between the read worker and the waiting loop in read. The worker
     * stamps lastreceved after each step and sets continua when done; the loop sets stopthread and
     * continua on timeout. volatile makes each thread see the other's writes.
     */
    volatile Date lastreceved;
    volatile boolean continua;
    volatile boolean stopthread;
    /**
     * Raw replies of the read queries. They are reset to null before each read, so a failed or
     * aborted step is seen as null by the checks that follow.
     */
    byte[] res,data_time, revolution,serial;

    /**
     * Four serial bytes copied by parseSerial_Datagram from the last full read; null until such a
     * read succeeds.
     */
    byte[] serial_number;
    /**
     * Both are filled by parsingDatagram on every parse. AlarmFlags holds six 0/1 entries read by
     * checkErrors, and AlarmData holds six strings, each built from three alarm bytes.
     */
    String[] AlarmData;
    int[] AlarmFlags;

    /**
     * True from the moment showpopUp is called until the popup is dismissed; onBackPressed uses it
     * to close the popup instead of leaving the screen.
     */
    boolean popupIsShowing = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activitygrd__custom__tx3__config);
        activity = this;
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // The two check boxes must be found, and setupTextBox must run, before modeWalkBy, because
        // modeWalkBy writes to these views and to the text fields; calling it earlier would throw
        // a NullPointerException.
        cbInvioWeekend = (CheckBox) findViewById(R.id.chInvioWeekend);
        cbInvioStorico = (CheckBox) findViewById(R.id.chInvioStorico);
        setActionBar();
        setupTextBox();
        setupSpinner();
        setupRadioButton();
        modeWalkBy();
        mTextView = (TextView) findViewById(R.id.status);
        // Shows whatever status text GRDUtils already holds, so a tag or adapter state recorded by
        // another screen is visible here at once.
        mTextView.setText(GRDUtils.nfcStatus);

        ckAllarmeMagnetico = (CheckBox) findViewById(R.id.chAllarmeMagnetico);
        ckAllarmeBatteria = (CheckBox) findViewById(R.id.chAllarmeBatteria);
        ckAllarmeFlusso = (CheckBox) findViewById(R.id.chAllarmeFlussoInv);
        ckAllarmePerdita = (CheckBox) findViewById(R.id.chAllarmePerdita);
        ckAllarmeRimozione = (CheckBox) findViewById(R.id.chAllarmeRimozione);
        ckAllarmeSensore = (CheckBox) findViewById(R.id.chAllarmeSensore);

        // Crea un nuovo PendingIntent che può essere impostato per l'uso
        mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        // Prepara un intent filter per la tecnologia Tag Discovery (TAG_DISCOVERED)
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        mFilters = new IntentFilter[]{ndef};

        // Configura un ulteriore tech filter per Tag NFC tipo NfcV
        mTechLists = new String[][]{new String[]{NfcV.class.getName()}};

        // Adapter on/off changes reach mReceiver, which rewrites the status bar; onDestroy
        // unregisters it, keeping registration and removal paired.
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        serial_number = null;
        this.registerReceiver(mReceiver, filter);
        isReading = false;
        modeWalkBy();
        // goBack stays false while this screen is alive; onDestroy, the system back press and the
        // action-bar back button set it to true.
        GRDUtils.goBack = false;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // A device without NFC gives a null adapter; the screen still opens but foreground
        // dispatch is skipped.
        if (mNfcAdapter != null) {
            //Abilita la modalità "foreground dispatch" dove l'Activity viene settato con l'intent filter quando è resumed
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, mTechLists);
        }

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        GRDUtils.goBack = true;
        unregisterReceiver(mReceiver);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The tag intent is delivered here rather than starting a new screen, because the
        // PendingIntent built in onCreate carries FLAG_ACTIVITY_SINGLE_TOP.
        String action = intent.getAction();
        // Controlla se è una nuova intent NFC
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            // Recupera il Tag dall'intent e lo assegna globalmente a GRDUtils
            Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // Both the raw Tag and its MyTag wrapper are stored in static GRDUtils fields, so they
            // outlive this screen and are not cleared by onDestroy.
            GRDUtils.currentTag = tagFromIntent;
            //Creo un oggetto MyTag globale di GRDUtils
            GRDUtils.tag = new MyTag(tagFromIntent);
            GRDUtils.nfcStatus = getString(R.string.statusTAGok);
            writeStatus(false, GRDUtils.nfcStatus);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 comes from the type field's click listener in setupTextBox.
        switch (requestCode) {
            case (1): {

                if (resultCode == Activity.RESULT_OK) {
                    /* Ritorno dall'activity */
                    String text = data.getStringExtra("type_text");
                    txtTipo.setText(text);
                    txtTipo.setError(null);
                    txtTipo.setTextColor(Color.BLACK);
                    // Picking a type preselects the K index it requires, using the same mapping
                    // validateK checks. GMDM, GMB and CPR types select position 1 (K 1), WDE type
                    // 1 selects 2 (K 10) and WDE type 2 selects 3 (K 100). A type outside these
                    // lists leaves the spinner as it was.
                    int type = getTypeFromText(text);


                    if (type == GRDUtils.LI_TYPE_GMDM_AC || type == GRDUtils.LI_TYPE_GMDM_AF || type == GRDUtils.LI_TYPE_GMB ||
                            type == GRDUtils.LI_TYPE_CPR_M3_AF || type == GRDUtils.LI_TYPE_CPR_M3_AC) {
                        //K-->1
                        spinnerIndiceK.setSelection(1);
                    }
                    if (type == GRDUtils.LI_TYPE_WDE_AC_1 || type == GRDUtils.LI_TYPE_WDE_AF_1)
                        //K-->10
                        spinnerIndiceK.setSelection(2);
                    if (type == GRDUtils.LI_TYPE_WDE_AC_2 || type == GRDUtils.LI_TYPE_WDE_AF_2) {
                        //K-->100
                        spinnerIndiceK.setSelection(3);
                    }

                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the read popup is open, back only closes it. Otherwise goBack is set before the
        // normal back handling finishes the screen.
        if (popupIsShowing) {
            pw.dismiss();
            popupIsShowing = false;
        } else {
            GRDUtils.goBack = true;
            super.onBackPressed();
        }
    }

    /**
     * Resets the transmission form to the walk-by defaults: fixed interval text, the 6:00 - 20:00
     * window, weekend sending off, history sending on and history day 0. isAMR becomes false on
     * every call.
     */
    private void modeWalkBy() {
        isAMR = false;
        // prepareDatagram later parses the first space-separated token of this text as the
        // interval, so the resource text must start with an integer.
        txtFrequenzaInvio.setText(getResources().getString(R.string.ConfigTX3Activity_WalkBy_IntervalloTrassmissione));
        txtFasciaOraria.setText("6:00 - 20:00");
        cbInvioWeekend.setChecked(false);
        cbInvioWeekend.setEnabled(true);
        cbInvioWeekend.setButtonDrawable(getDrawable(R.drawable.checkbox_selector2));
        cbInvioStorico.setEnabled(true);
        cbInvioStorico.setChecked(true);
        cbInvioStorico.setButtonDrawable(getDrawable(R.drawable.checkbox_selector2));
        txtGiornoStorico.setEnabled(true);
        txtGiornoStorico.setTextColor(getResources().getColor(R.color.colorBlackText));
        txtGiornoStorico.setText("0");
    }

    /** BTN READ */
    public void btnRead(View v) {
        // Any exception thrown inside read, including from parsing or the view updates, becomes
        // the generic tag error. clearError runs after read returns, whether it returned true or
        // false.
        try {
                read(false);
                clearError();

        } catch (Exception ex) {
            writeStatus(true,getString(R.string.Error_TagKO));
        }
    }
    /**
     * Performs the password-protected read. With fromWrite false it queries EE data, date/time,
     * revolution counter and serial in that order, and decodes them into the popup and the form
     * when all four replies report CMD_OK. With fromWrite true only the EE data is fetched and
     * parsed, so that byteCriptato is current. Returns true only on these success paths; every
     * failure writes an error status and returns false.
     */
    private boolean read(final boolean fromWrite) {

        // initFTM must succeed before the password is presented; a failure here is reported as the
        // tag error.
        if (MyNFCCommand.initFTM()) {
            int resPwd = MyNFCCommand.PresentPwd(this);
            if (resPwd != Protocol.CMD_OK)
                writeStatus(true, MyNFCCommand.getErrorPWD(getApplicationContext(), resPwd));
            else {

                // lastreceved starts at now, so the watchdog measures from the start of the read.
                // The flags and reply arrays are reset so that nothing from an earlier read
                // survives.
                lastreceved = new Date();
                continua = false;
                stopthread = false;

                res = null;
                data_time = null;
                serial = null;
                revolution = null;


                // Each query runs only if the watchdog has not set stopthread, and each completed
                // step stamps lastreceved. The timeout therefore restarts after every reply
                // instead of covering the whole read.
                Thread th = new Thread(new Runnable() {
                    public void run() {
                        res = MyNFCCommand.GetData(Protocol.DEVICE_TYPE_TX3, Protocol.LEN_GETEEDATA_TX3_H2R);
                        if (!stopthread) {
                            if (fromWrite) {
                                // A write needs only the EE data, so the worker signals completion
                                // after the first query.
                                continua = true;
                            } else {
                                lastreceved = new Date();
                                data_time = MyNFCCommand.GetDataAndTime(Protocol.DEVICE_TYPE_TX3, Protocol.LEN_GET_DATE_AND_TIME_TX3_H2R + Protocol.LEN_HEADER_H2R);
                                if (!stopthread) {
                                    lastreceved = new Date();
                                    revolution = MyNFCCommand.getRevolutionCounter(Protocol.DEVICE_TYPE_TX3, Protocol.LEN_GET_REV_COUNTER_H2R + Protocol.LEN_HEADER_H2R);
                                    if (!stopthread) {
                                        lastreceved = new Date();
                                        // No stopthread check follows this last query. continua is
                                        // set after it whether or not it returned data, and the
                                        // null and status checks below decide the outcome.
                                        serial = MyNFCCommand.GetSerial(Protocol.DEVICE_TYPE_TX3, Protocol.LEN_GET_WMB_SN_TX3_H2R + Protocol.LEN_HEADER_H2R);

                                        lastreceved = new Date();
                                        continua = true;

                                    }
                                }
                            }
                        }
                    }
                });
                th.start();
                // Attende la fine della lettura; oltre 3 secondi senza risposta la lettura viene interrotta
                while (!continua) {

                    try {
                        // The loop blocks the thread that called read, polling every 500 ms.
                        // toSeconds truncates, so the limit trips only at four whole seconds
                        // without progress: 3.9 s gives 3 and the wait continues, while 4.0 s
                        // gives 4 and the read stops.
                        Thread.sleep(500);
                        long diffInMs = (new Date()).getTime() - lastreceved.getTime();
                        long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
                        Log.e("TimeDiff", String.valueOf(diffInSec));
                        if (diffInSec > 3) {
                            // On timeout the worker is told to stop and both command layers are
                            // asked to abort. Setting continua ends the wait even though the
                            // worker may still be running.
                            stopthread = true;
                            MyNFCCommand.stopReading = true;
                            MBCommandV.stopreading();
                            continua = true;
                        }
                    } catch (Exception ex) {

                    }


                }
                // Replies are checked in the order EE data, date/time, serial, revolution counter,
                // and the first failing one selects the error text. A null reply from an aborted
                // step also falls into these else branches.
                if (res != null && res[Protocol.ERROR_INDEX] == Protocol.CMD_OK) {
                    if (fromWrite) {
                        // A read for a write only parses the EE data so that byteCriptato holds
                        // the device's current value; prepareDatagram copies it into the new
                        // datagram.
                        parsingDatagram(res, Protocol.LEN_HEADER_H2R + 1, fromWrite);
                        return true;
                    } else {
                        if (data_time != null && data_time[Protocol.ERROR_INDEX] == Protocol.CMD_OK) {
                            if (serial != null && serial[Protocol.ERROR_INDEX] == Protocol.CMD_OK) {


                                if (revolution != null && revolution[Protocol.ERROR_INDEX] == Protocol.CMD_OK) {


                                    // The EE data is parsed first because that parse sets
                                    // AlarmFlags, which checkErrors needs. The revolution text is
                                    // appended so that one popup shows both.
                                    String results = parsingDatagram(res, Protocol.LEN_HEADER_H2R + 1, fromWrite);
                                    results += "\n" + parseGet_Rev_Counter(revolution);
                                    showpopUp(results);

                                    checkErrors();
                                    // Date/time and serial replies are decoded from the same
                                    // offset as the EE data, one byte past the reply header.
                                    parseDate_Time_Datagram(data_time, Protocol.LEN_HEADER_H2R + 1);
                                    parseSerial_Datagram(serial, Protocol.LEN_HEADER_H2R + 1);
                                    return true;
                                } else
                                    writeStatus(true, MyNFCCommand.getErrorGetData(getApplicationContext(), revolution, this));
                            } else
                                writeStatus(true, MyNFCCommand.getErrorGetData(getApplicationContext(), serial, this));
                        } else
                            writeStatus(true, MyNFCCommand.getErrorGetData(getApplicationContext(), data_time, this));
                    }
                } else
                    writeStatus(true, MyNFCCommand.getErrorGetData(getApplicationContext(), res, this));
            }
        } else {
            GRDUtils.nfcStatus = getString(R.string.Error_TagKO);
            writeStatus(true, GRDUtils.nfcStatus);
        }
        return false;
    }

    /** BTN WRITE */
    public void btnWrite(View v) {
        // A failed validation stops here with the generic invalid-input status; validateInput has
        // already marked the offending fields.
        if (validateInput()) {
            // The read must succeed first: prepareDatagram takes the encryption byte from the
            // field that this read fills, so writing without it would send a stale or zero value.
            if (read(true)) {
                // initFTM and the password are repeated after read(true) and before SetData. The
                // payload is built only after the password is accepted, so byteCriptato already
                // holds the freshly read value.
                if (MyNFCCommand.initFTM()) {
                    int resPwd = MyNFCCommand.PresentPwd(this);
                    if (resPwd != Protocol.CMD_OK)
                        writeStatus(true, MyNFCCommand.getErrorPWD(getApplicationContext(), resPwd));
                    else {
                        byte[] payload = prepareDatagram();
                        int res = MyNFCCommand.SetData(payload);
                        if (res != Protocol.CMD_OK)
                            writeStatus(true, MyNFCCommand.getErrorSetData(getApplicationContext(), res, this));
                        else {
                            writeStatus(false, getString(R.string.Config_EndWrite));
                        }
                    }

                } else {
                    GRDUtils.nfcStatus = getString(R.string.Error_TagKO);
                    writeStatus(true, GRDUtils.nfcStatus);
                }
            }
        } else
            writeStatus(true, getString(R.string.Error_InvalidDataInput));
    }

    /**
     * Builds a six-byte revolution-counter datagram: the device type, then a 32-entry bit array
     * packed eight entries per byte, then a zero byte. Entries 0 and 1 hold the resolution flags
     * chosen from the K spinner position. Entries 2 to 31 hold the 30-bit counter from num_rev in
     * reversed order.
     */
    private byte[] prepareSet_Rev_counter_Datagram() {
        byte[] payload = new byte[6];
        payload[0] = Protocol.DEVICE_TYPE_TX3;


        String text = txtRevCounter.getText().toString();
        //calcoliamo il valore da inserire nel datagramma nel campo REV. Counter
        int rev_counter = 0;
        int[] array = new int[32];
        // Position 0, the default entry, matches none of the branches, so the flags stay 0 and the
        // counter stays 0 whatever was typed.
        int indexk = spinnerIndiceK.getSelectedItemPosition();
        if (indexk == 1) {//K-->1
            /*
                    TC1L (Total Counter 1L)	bit 30+31 = 00	1L risoluzione
                     */
            array[0] = 0; array[1] = 0;
            // With K 1 the text goes through Integer.parseInt, so it must fit an int; the 9-digit
            // length filter keeps it there. Empty or non-numeric text throws
            // NumberFormatException.
            rev_counter = Integer.parseInt(text);
        }
        else if(indexk == 2)
        {//K-->10
            /*
                    TC10L (Total Counter 10L)	bit 30 = 0  ; bit 31 = 1	10L risoluzione
             */
            array[0] = 0; array[1] = 1;
            // The typed litres are divided by the K step and truncated. With K 10, text 12345
            // gives 12345 / 10.0 = 1234.5, stored as 1234; with K 100 the same text gives 123.
            rev_counter = (int) (Long.parseLong(text) / 10.0);
            Log.e("MyNFC","Rev counter val: "+rev_counter);
        }
        else if(indexk == 3)
        {//K-->100
            /*
                     TC 100L (Total Counter 100L)	bit 30+31 = 10	100L risoluzione
            */
            array[0] = 1; array[1] = 0;
            rev_counter = (int) (Long.parseLong(text) / 100.0);
            Log.e("MyNFC","Rev counter val: "+rev_counter);
        }
        // The spinner length filters of 9, 10 and 11 digits for K 1, 10 and 100 keep the scaled
        // value at most 999999999. That is below 2^30 = 1073741824, so it fits the 30 counter
        // bits.
        int[] num_rev = GRDUtils.convertNumberToBinaryArray(30, rev_counter);
        for (int i = 0; i < 30; i++) {
            array[i + 2] = num_rev[29 - i];
        }
        payload[1] = GRDUtils.convertBinaryArrayToByte(array, 0, 8);
        payload[2] = GRDUtils.convertBinaryArrayToByte(array, 8, 8);
        payload[3] = GRDUtils.convertBinaryArrayToByte(array, 16, 8);
        payload[4] = GRDUtils.convertBinaryArrayToByte(array, 24, 8);
        payload[5] = 0;    //Popolo il byte 6
        return payload;

    }
    /**
     * Decodes the forward and backward counters from reply bytes 7-10 and 11-14. Each becomes a
     * 32-entry bit array: the first 30 entries are the count, and entries 30 and 31 select the
     * display multiplier. The forward display value is written to both the returned text and the
     * revolution field.
     */
    public String parseGet_Rev_Counter(byte[] datagram) {
        // Decodifica il contatore rivoluzioni (forward e backward) con i bit di risoluzione 30 e 31

        String resp = "";
        byte[] temp = new byte[4];
        long temp_int;
        // Byte 7 - 10: contatore rivoluzioni in partenza (forward)
        temp[0] = datagram[7];
        temp[1] = datagram[8];
        temp[2] = datagram[9];
        temp[3] = datagram[10];

        temp_int = GRDUtils.convertForbyteToLong(temp);//value each value
        int[] temp_array = GRDUtils.convertNumberToBinaryArray(32, temp_int);
        long forward_counte = GRDUtils.convertBinaryArrayToInt(temp_array, 0, 30);
        long printvaluefrontvalue = forward_counte;
        // Display multiplier from entries 30 and 31: 0/0 keeps the count, 0/1 multiplies by 100,
        // 1/0 by 10 and 1/1 by 1000. A raw count of 1234 with entries 1/0 is shown as 12340
        // litres.
        if (temp_array[30] == 0) {
            if (temp_array[31] == 1) {
                printvaluefrontvalue = forward_counte * 100;
                if (spinnerIndiceK.getSelectedItemPosition() == 2) {
                    forward_counte = forward_counte * 10;
                }
            }
        } else {
            if (temp_array[31] == 0) {
                printvaluefrontvalue = forward_counte * 10;
                if (spinnerIndiceK.getSelectedItemPosition() == 1) {
                    forward_counte = forward_counte * 10;
                }
            } else if (temp_array[31] == 1) {
                printvaluefrontvalue = forward_counte * 1000;
                if (spinnerIndiceK.getSelectedItemPosition() == 3) {
                    forward_counte = forward_counte * 10;
                }
            }

        }
        // Byte 11 - 14: contatore rivoluzioni in arrivo (backward)
        temp[0] = datagram[11];
        temp[1] = datagram[12];
        temp[2] =  datagram[13];
        temp[3] =  datagram[14];
        temp_int = GRDUtils.convertForbyteToLong(temp);
        temp_array = GRDUtils.convertNumberToBinaryArray(32,  temp_int);

        long backward_counte =  GRDUtils.convertBinaryArrayToInt(temp_array, 0, 30);
        long printvaluebackvalue = backward_counte;
        if(temp_array[30] == 0){
            if(temp_array[31] == 1) {
                printvaluebackvalue = backward_counte * 100;
                if(spinnerIndiceK.getSelectedItemPosition() == 2)
                {
                    backward_counte = backward_counte * 10;
                }
            }
        }
        else{
            if(temp_array[31] == 0) {
                printvaluebackvalue = backward_counte * 10;
                if(spinnerIndiceK.getSelectedItemPosition() == 1)
                {
                    backward_counte = backward_counte * 10;
                }
            }else if(temp_array[31] == 1){
                printvaluebackvalue = backward_counte * 1000;
                if(spinnerIndiceK.getSelectedItemPosition() == 3)
                {
                    backward_counte = backward_counte * 10;
                }
            }

        }
        resp = "" + getResources().getString(R.string.ConfigTX3Activity_RevolutionCounter_For) + ": "
                + String.valueOf(printvaluefrontvalue) + " " + getResources().getString(R.string.litri) + "\n";

        // The revolution field shows the same scaled value as the popup text.
        txtRevCounter.setText(String.valueOf(printvaluefrontvalue));
        return resp;
    }

    /** Prepara il datagramma */
    private byte[] prepareDatagram() {

        // Builds the SetEEData payload. Bytes 0-3 are device type, active flag, wM-Bus mode and
        // medium; 4-5 are the K index and its reverse-flow threshold. Bytes 6-10 are the fixed
        // leak time, walk-by window, weekday mask and month masks, and 11-12 the send interval.
        // Bytes 13-19 are the battery flag, history flag, encryption byte, history day and three
        // enable flags. Any remaining bytes of the array stay zero.
        byte[] datagram = new byte[Protocol.LEN_SETEEDATA_TX3_H2R];
        int s_i = 0; //start index

        datagram[s_i + 0] = Protocol.DEVICE_TYPE_TX3;
        datagram[s_i + 1] = ProtocolTX3.ACTIVE;
        datagram[s_i + 2] = ProtocolTX3.MODO_WM_BUS;
        int tempType = getTypeFromText(txtTipo.getText().toString());
        // The AC types use the AC medium; every other value, including -1 for no type, uses AF.
        if (tempType == GRDUtils.LI_TYPE_GMDM_AC
                || tempType == GRDUtils.LI_TYPE_WDE_AC_1
                || tempType == GRDUtils.LI_TYPE_WDE_AC_2
                || tempType == GRDUtils.LI_TYPE_CPR_M3_AC) {
            datagram[s_i + 3] = ProtocolTX3.MEDIUM_AC;

        } else {
            datagram[s_i + 3] = ProtocolTX3.MEDIUM_AF;

        }

        // The K choice is matched by its label against the resource array. Any label other than
        // entries 1 and 2, including the default entry 0, is written as 100 L.
        String temp_indiceK = spinnerIndiceK.getSelectedItem().toString();
        if (temp_indiceK.compareTo(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[1]) == 0) {   //1L
            datagram[s_i + 4] = ProtocolTX3.INDICE_K_1L;
            datagram[s_i + 5] = ProtocolTX3.SOGLIA_ALLARME_INVERSO_1L;
        } else if (temp_indiceK.compareTo(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[2]) == 0) { //10L
            datagram[s_i + 4] = ProtocolTX3.INDICE_K_10L;
            datagram[s_i + 5] = ProtocolTX3.SOGLIA_ALLARME_INVERSO_10L;
        } else { //100L
            datagram[s_i + 4] = ProtocolTX3.INDICE_K_100L;
            datagram[s_i + 5] = ProtocolTX3.SOGLIA_ALLARME_INVERSO_100L;
        }
        datagram[s_i + 6] = ProtocolTX3.TEMPO_CONTROLLO_PERDITA;
        datagram[s_i + 7] = ProtocolTX3.FASCIA_ORARIA_WALKBY;
        datagram[s_i + 8] = cbInvioWeekend.isChecked() ? ProtocolTX3.GIORNI_SETTIMANA_SI_WEEKEND : ProtocolTX3.GIORNI_SETTIMA_NO_WEEKEND;
        datagram[s_i + 9] = ProtocolTX3.MESI_DI_TRASMISSIONE_BYTE_1;
        datagram[s_i + 10] = ProtocolTX3.MESI_DI_TRASMISSIONE_BYTE_2;


        // Only the first space-separated token of the interval text is used: a text of "120 s"
        // sends 120 as two bytes through Helper. A text that does not start with an integer throws
        // NumberFormatException, which btnWrite does not catch.
        String[] frequenza = txtFrequenzaInvio.getText().toString().split(" ");
        byte[] temp = Helper.ConvertIntTo2bytesHexaFormat(Integer.parseInt(frequenza[0]));
        datagram[s_i + 11] = temp[0];
        datagram[s_i + 12] = temp[1];
        datagram[s_i + 13] = ProtocolTX3.INVIO_STATO_BATTERIA;
        datagram[s_i + 14] = cbInvioStorico.isChecked() ? ProtocolTX3.INVIO_STORICO_SI : ProtocolTX3.INVIO_STORICO_NO;
        datagram[s_i + 15] = byteCriptato;
        // validateInput limits the day to 28.
        datagram[s_i + 16] = (byte) Integer.parseInt(txtGiornoStorico.getText().toString());
        datagram[s_i + 17] = ProtocolTX3.ENABLE_TX_INFO_FLUSSO_INV;
        datagram[s_i + 18] = ProtocolTX3.ENABLE_GESTIONE_FASCIE_ORARIE;
        datagram[s_i + 19] = ProtocolTX3.ENABLE_GESTIONE_ABILIT_MESI_TRASMISSIONE;

        return datagram;
    }

    /**
     * Decodes the EE data starting at s_i into popup text and side effects. Every call sets
     * byteCriptato, AlarmFlags and AlarmData; only when fromWrite is false does it also set the K
     * spinner and reset the type field. Offsets relative to s_i: 2 mode, 3 medium, 4 K, 5
     * threshold, 7 window, 8 weekdays, 9-10 months, 11-12 interval, 14 history flag, 15
     * encryption, 16 history day, 20-55 monthly history, 56-59 alarm flags, 60-77 alarm data.
     */
    public String parsingDatagram(byte[] datagram, int s_i, boolean fromWrite) {

        String lettura = "";
        byte[] temp_array = new byte[2];
        int conv_temp;
        if (!fromWrite) {
            //Modo wM-Bus
            conv_temp = datagram[s_i + 2];
            lettura += getResources().getString(R.string.Reading_TX3_Modo_WmBUS) + ": " + getResources().getStringArray(R.array.wMBus_Values)[conv_temp] + "\n";


            //Medium
            if (datagram[s_i + 3] == ProtocolTX3.MEDIUM_AF) {
                lettura += getResources().getString(R.string.Reading_TX3_Medium_AF) + "\n";

            } else {
                lettura += getResources().getString(R.string.Reading_TX3_Medium_AC) + "\n";
            }


            //Indice K
            conv_temp = datagram[s_i + 4];
            // Reading the K index also moves the spinner and resets the type field to its empty
            // label. After a read, validateInput therefore rejects a write until a type is chosen
            // again.
            if (conv_temp == ProtocolTX3.INDICE_K_1L) {
                lettura += getResources().getString(R.string.Reading_TX3_IndiceK) + ": "
                        + getResources().getStringArray(R.array.ConfigActivity_IndiceK)[1] + "\n";
                spinnerIndiceK.setSelection(1);
                txtTipo.setText(getResources().getString(R.string.ConfigLanciaImpulsiActivity_TipoEmpty));
            } else if (conv_temp == ProtocolTX3.INDICE_K_10L) {
                lettura += getResources().getString(R.string.Reading_TX3_IndiceK) + ": "
                        + getResources().getStringArray(R.array.ConfigActivity_IndiceK)[2] + "\n";
                spinnerIndiceK.setSelection(2);
                txtTipo.setText(getResources().getString(R.string.ConfigLanciaImpulsiActivity_TipoEmpty));
            } else {
                lettura += getResources().getString(R.string.Reading_TX3_IndiceK) + ": "
                        + getResources().getStringArray(R.array.ConfigActivity_IndiceK)[3] + "\n";
                spinnerIndiceK.setSelection(3);
                txtTipo.setText(getResources().getString(R.string.ConfigLanciaImpulsiActivity_TipoEmpty));
            }


            //Soglia allarme flusso inverso
            conv_temp = datagram[s_i + 5];
            lettura += getResources().getString(R.string.Reading_TX3_Soglia_Allarme_Inverso) + ": " + getResources().getStringArray(R.array.array_soglia_allarme_inverso)[conv_temp] + "\n";


            //Frequenza invio trasmissione
            temp_array[0] = datagram[s_i + 11];
            temp_array[1] = datagram[s_i + 12];
            conv_temp = Helper.Convert2bytesHexaFormatToUInt(temp_array);
            lettura += getResources().getString(R.string.Reading_TX3_Frequenza_Invio_Trasmissione) + ": " + String.valueOf(conv_temp) + getResources().getString(R.string.Reading_TX3_Frequence_Mesure_Unit) + "\n";
        }
        ///criptaggio
        conv_temp = datagram[s_i + 15];

            // Only the exact non-encrypted code keeps encryption off. Any other value at offset 15
            // is stored and shown as encrypted, so byteCriptato always ends up as one of the two
            // codes.
            if (conv_temp == ProtocolTX3.AES_ENABLE_NON_CRIPTATO) {
                byteCriptato = ProtocolTX3.AES_ENABLE_NON_CRIPTATO;

                lettura += "AES Enable: "+getResources().getString(R.string.Reading_TX3_AES_Non_Criptato) + "\n";
            } else {
                byteCriptato = ProtocolTX3.AES_ENABLE_CRIPTATO;
                lettura += "AES Enable: "+getResources().getString(R.string.Reading_TX3_AES_Criptato) + "\n";
            }

            lettura += "\n";

        //fasce orarie
        conv_temp = datagram[s_i + 7];
        // The window byte is expanded to 8 bits, and GRDUtils.getFasciaoraria turns it into two
        // hours; entry 1 is printed as the start and entry 0 as the end.
        int[] binary_array_fascia = GRDUtils.convertNumberToBinaryArray(8, conv_temp);
        int[] fascia_oraria = GRDUtils.getFasciaoraria(binary_array_fascia);

        lettura += getResources().getString(R.string.Reading_TX3_Fascia_Oraria) + ": "
                + (fascia_oraria[1]) + ":00 - "
                + (fascia_oraria[0]) + ":00\n";

        //giorni della settimana
        boolean primo = true;
        conv_temp = datagram[s_i + 8];

        // Weekdays come from a 7-entry bit array. Each set entry i adds the i-th day name,
        // comma-separated after the first; with no entry set the label stays empty. Months follow
        // the same pattern with 12 entries from two bytes.
        int[] giorni = GRDUtils.convertNumberToBinaryArray(7, conv_temp);
        lettura += getResources().getString(R.string.Reading_TX3_Giorni_della_Settimana) + ": ";

        for (int i = 0; i < 7; i++) {
            if (giorni[i] == 1) {
                if (primo) {
                    lettura += getResources().getStringArray(R.array.Reading_TX3_Array_Giorni_settimana)[i];
                    primo = false;
                } else
                    lettura += ", " + getResources().getStringArray(R.array.Reading_TX3_Array_Giorni_settimana)[i];
            }
        }


        lettura += "\n";

        //mesi di trasmissione
        temp_array[0] = datagram[s_i + 9];
        temp_array[1] = datagram[s_i + 10];
        conv_temp =  Helper.Convert2bytesHexaFormatToUInt(temp_array);
        lettura += getResources().getString(R.string.Reading_TX3_Mesi_di_Trasmissione) + ": ";
        int[] mesi = GRDUtils.convertNumberToBinaryArray(12, conv_temp);
        primo = true;
        for (int i = 0; i < 12; i++) {
            if (mesi[i] == 1) {
                if (primo) {
                    lettura += getResources().getStringArray(R.array.Reading_TX3_Array_Short_Mesi)[i] ;
                    primo = false;
                } else {
                    lettura += ", " + getResources().getStringArray(R.array.Reading_TX3_Array_Short_Mesi)[i] ;
                }
            }
        }
        lettura += "\n";

        lettura += "\n";

        String temp_string;

        //Invio Storico
        if (datagram[s_i + 14] == ProtocolTX3.INVIO_STORICO_NO) {
            temp_string = getResources().getString(R.string.General_No);
        } else {
            temp_string = getResources().getString(R.string.General_Si);
        }
        lettura += getResources().getString(R.string.Reading_TX3_Invia_Storico) + ": " + temp_string + "\n";

        conv_temp = datagram[s_i + 16];
        lettura += getResources().getString(R.string.Reading_TX3_Giorno_Aquisizione_Storico) + ": " + String.valueOf(conv_temp) + "\n";

        byte[] temp_storico_mesi;


        temp_storico_mesi = new byte[3];

        lettura += getResources().getString(R.string.Reading_TX3_Storico_Mesi) + ":\n";
        // Twelve monthly history values of three bytes each start at offset 20. Month i reads
        // offsets 20+3i to 22+3i, so the last month ends at offset 55.
        for (int i=0; i<12; i++)
        {
            temp_storico_mesi[0] = datagram[s_i+20+(i*3)];
            temp_storico_mesi[1] = datagram[s_i+21+(i*3)];
            temp_storico_mesi[2] = datagram[s_i+22+(i*3)];
            conv_temp =  GRDUtils.convertThreebyteToInt(temp_storico_mesi);
            lettura += getResources().getStringArray(R.array.Reading_TX3_Array_Mesi)[i]+": "+String.valueOf(conv_temp)+"\n";
        }

        /*
		Bit 0	0 / 1	Magnete Magnetico: 0 - OK / 1 - RILEVATO
		Bit 1	0 / 1	Magnete Rimozione: 0 - OK / 1 - RILEVATO
		Bit 2	0 / 1	Sensore Connessione: 0 - OK / 1 - RILEVATO
		Bit 3	0 / 1	PERDITA:   0 - OK / 1 - RILEVATO
		Bit 4	0 / 1	FLUSSO INV:  0 - OK / 1 - RILEVATO
		Bit 5	0 / 1	BATTERIA SCARICA:  0 - OK / 1 - RILEVATO
        */
        byte[] temp_arrayAlarm = new byte[4];
        temp_arrayAlarm[0] = datagram[s_i+56];
        temp_arrayAlarm[1] = datagram[s_i+57];
        temp_arrayAlarm[2] = datagram[s_i+58];
        temp_arrayAlarm[3] = datagram[s_i+59];

        conv_temp = GRDUtils.convertForbyteToInt(temp_arrayAlarm);
        // Only six flag entries are kept. checkErrors maps entries 0 to 5 to magnet, removal,
        // sensor, leak, reverse flow and battery, the order of the bit list above.
        AlarmFlags = GRDUtils.convertNumberToBinaryArray(6,conv_temp);

        AlarmData = new String[6];
        for (int i = 0 ; i<6;i++)
        {
            // Each alarm string joins the signed decimal forms of three bytes with no separator.
            // Bytes 1, 2, 3 give "123", and a byte of 0xC8 contributes "-56".
            AlarmData[i] = String.valueOf(datagram[s_i+60 + (i * 3)]);
            AlarmData[i]+= String.valueOf(datagram[s_i+61 + (i * 3)]);
            AlarmData[i]+= String.valueOf(datagram[s_i+62 + (i * 3)]);
        }

        return lettura;
    }

    /**
     * Rebuilds the device date/time from reply bytes 1, 3 and 4 (day, month, two-digit year) and
     * 5-7 (hours, minutes, seconds), then compares it with the phone clock. The parts are joined
     * without padding, and SimpleDateFormat still parses single-digit numbers between separators.
     */
    private void parseDate_Time_Datagram(byte[] datagram, int s_i)
    {
        int millisPerHour = 3600000;

        String giorno_del_mese = String.valueOf(datagram[s_i + 1]);
        String mese =String.valueOf( datagram[s_i + 3]);
        String anno = String.valueOf(datagram[s_i + 4]);

        String ore = String.valueOf(datagram[s_i + 5]);
        String minuti = String.valueOf(datagram[s_i + 6]);
        String secondi = String.valueOf(datagram[s_i + 7]);


        String data_read = giorno_del_mese + "/" + mese + "/" + anno + " " + ore + ":" + minuti + ":" + secondi;
        Date now = Calendar.getInstance().getTime();

        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss");

        try {

            Date read_Date = dateFormat.parse(data_read);
            // The absolute gap is measured in hours. A device 90 minutes off gives 1.5, which is
            // above 1, so the field shows the phone's time in red with an error. A gap of an hour
            // or less shows the device time in the disabled colour.
            double difference = ((double) now.getTime() - read_Date.getTime());
            // Differenza oltre un'ora: viene proposta l'ora attuale
            if (Math.abs((difference / millisPerHour)) > 1) {
                txtDataOra.setText(dateFormat.format(now));
                txtDataOra.setError(getResources().getString(R.string.Reading_TX3_Error_Data_Ora));
                txtDataOra.setTextColor(Color.RED);
            } else {
                txtDataOra.setText(dateFormat.format(read_Date));
                txtDataOra.setError(null);
                txtDataOra.setTextColor(getResources().getColor(R.color.colorTextDisabled));
            }

        } catch (ParseException e) {
            // An unparsable date leaves the field unchanged; only the stack trace records it.
            e.printStackTrace();
        }
    }
    /**
     * Copies reply bytes s_i+1 to s_i+4 into a new array on each full read, replacing any earlier
     * serial.
     */
    private void parseSerial_Datagram(byte[] datagram, int s_i)
    {
        serial_number = new byte[4];
        serial_number[0] = datagram[s_i + 1];
        serial_number[1] = datagram[s_i + 2];
        serial_number[2] = datagram[s_i + 3];
        serial_number[3] = datagram[s_i + 4];
    }

    /**
     * Requires AlarmFlags from an earlier parsingDatagram call, which read makes first. Each of
     * the six entries marks or clears one alarm check box.
     */
    private void checkErrors()
    {
        if(AlarmFlags[0] == 1)
            setErrorCheckBox(ckAllarmeMagnetico,true);
        else
            setErrorCheckBox(ckAllarmeMagnetico,false);

        if(AlarmFlags[1] == 1)
            setErrorCheckBox(ckAllarmeRimozione,true);
        else
            setErrorCheckBox(ckAllarmeRimozione,false);

        if(AlarmFlags[2] == 1)
            setErrorCheckBox(ckAllarmeSensore,true);
        else
            setErrorCheckBox(ckAllarmeSensore,false);

        if(AlarmFlags[3] == 1)
            setErrorCheckBox(ckAllarmePerdita,true);
        else
            setErrorCheckBox(ckAllarmePerdita,false);

        if(AlarmFlags[4] == 1)
            setErrorCheckBox(ckAllarmeFlusso,true);
        else
            setErrorCheckBox(ckAllarmeFlusso,false);

        if(AlarmFlags[5] == 1)
            setErrorCheckBox(ckAllarmeBatteria,true);
        else
            setErrorCheckBox(ckAllarmeBatteria,false);
    }

    /**
     * Returns false when no type is chosen, when the K index does not fit the type, or when the
     * history day exceeds 28. The checks form one chain, so the day is examined only when the type
     * and K checks pass. An empty day is replaced by 0 and accepted, and non-numeric text makes
     * parseInt throw.
     */
    private boolean validateInput() {
        boolean resp = true;

        if (txtTipo.getText().toString().equals(getResources().getString(R.string.ConfigLanciaImpulsiActivity_TipoEmpty))) {
            txtTipo.setError(getResources().getString(R.string.Config_Error_EmptyField));
            txtTipo.setTextColor(Color.RED);
            resp = false;

        } else {

            if (!validateK(txtTipo.getText().toString()))
                resp = false;
            else if (txtGiornoStorico.getText().toString().isEmpty())
                txtGiornoStorico.setText("0");
            else if (Integer.parseInt(txtGiornoStorico.getText().toString()) > 28) {
                txtGiornoStorico.setError(getResources().getString(R.string.Reading_TX3_Error_Giorno));
                resp = false;
            }

        }

        return resp;
    }
    private boolean validateRevCounter() {
        return true;
    }
    /**
     * Clears earlier K errors, then checks the spinner position against the type: GMDM, GMB and
     * CPR types need position 1, WDE type 1 needs 2 and WDE type 2 needs 3. On a mismatch, both
     * the selected spinner view and a hidden TextView get the message, the hidden one requests
     * focus, and false is returned. Negative types, such as the -1 for no type, pass.
     */
    private boolean validateK(String typeText) {
        TextView tvIndiceK = (TextView) spinnerIndiceK.getSelectedView();
        //Invisibile TV
        TextView InvisibileErrorIndiceK = (TextView) findViewById(R.id.tvInvisibleErrorIndiceK);
        InvisibileErrorIndiceK.setError(null);

        tvIndiceK.setError(null);
        tvIndiceK.setTextColor(Color.BLACK);
        int type = getTypeFromText(typeText);
        if (type > 0) {
            try {
                if ((type == GRDUtils.LI_TYPE_GMDM_AC || type == GRDUtils.LI_TYPE_GMDM_AF || type == GRDUtils.LI_TYPE_GMB ||
                        type == GRDUtils.LI_TYPE_CPR_M3_AF || type == GRDUtils.LI_TYPE_CPR_M3_AC) && (spinnerIndiceK.getSelectedItemPosition() != 1)) {
                    //K-->1
                    tvIndiceK.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_1));
                    InvisibileErrorIndiceK.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_1));
                    InvisibileErrorIndiceK.requestFocus();
                    tvIndiceK.setTextColor(Color.RED);
                    return false;
                }
                if ((type == GRDUtils.LI_TYPE_WDE_AC_1 || type == GRDUtils.LI_TYPE_WDE_AF_1) && (spinnerIndiceK.getSelectedItemPosition() != 2)) {
                    //K-->10
                    tvIndiceK.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_10));
                    InvisibileErrorIndiceK.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_10));
                    InvisibileErrorIndiceK.requestFocus();
                    tvIndiceK.setTextColor(Color.RED);
                    return false;
                }
                if ((type == GRDUtils.LI_TYPE_WDE_AC_2 || type == GRDUtils.LI_TYPE_WDE_AF_2) && (spinnerIndiceK.getSelectedItemPosition() != 3)) {
                    //K-->100
                    tvIndiceK.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_100));
                    InvisibileErrorIndiceK.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_100));
                    InvisibileErrorIndiceK.requestFocus();
                    tvIndiceK.setTextColor(Color.RED);
                    return false;
                }
            } catch (Exception ex) {
                return false;
            }
        }
        return true;
    }


    /** Utilities */

    public int getTypeFromText(String t) {

        // Maps the type label back to its GRDUtils constant by comparing it with each type string
        // resource. The empty-type label and any unmatched text give -1.
        int type = -1; //dfault

        if (!t.equals(getResources().getString(R.string.ConfigLanciaImpulsiActivity_TipoEmpty))) {

            if (t.equals(getResources().getString(R.string.Type_gmdm_i_af)))
                type = GRDUtils.LI_TYPE_GMDM_AF;
            else if (t.equals(getResources().getString(R.string.Type_gmdm_i_ac)))
                type = GRDUtils.LI_TYPE_GMDM_AC;
            else if (t.equals(getResources().getString(R.string.Type_gmb_i)))
                type = GRDUtils.LI_TYPE_GMB;
            else if (t.equals(getResources().getString(R.string.Type_wde_k50_af_dn125)))
                type = GRDUtils.LI_TYPE_WDE_AF_1;
            else if (t.equals(getResources().getString(R.string.Type_wde_k50_af_dn150_dn200)))
                type = GRDUtils.LI_TYPE_WDE_AF_2;
            else if (t.equals(getResources().getString(R.string.Type_wde_k50_ac_dn125)))
                type = GRDUtils.LI_TYPE_WDE_AC_1;
            else if (t.equals(getResources().getString(R.string.Type_wde_k50_ac_dn150_dn200)))
                type = GRDUtils.LI_TYPE_WDE_AC_2;
            else if (t.equals(getResources().getString(R.string.Type_cpr_m3_af)))
                type = GRDUtils.LI_TYPE_CPR_M3_AF;
            else if (t.equals(getResources().getString(R.string.Type_cpr_m3_ac)))
                type = GRDUtils.LI_TYPE_CPR_M3_AC;

        }
        return type;
    }

    /**
     * Recupera la Custom Action Bar
     */
    public void setActionBar() {
        // get reference to the ActionBar
        ActionBar actionBar = getActionBar();
        // Replaces the standard bar with the custom layout. The title, back and help views are
        // then found by id through the activity, after setContentView has already run in onCreate.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // Inflate the custom view
        actionBar.setCustomView(R.layout.actionbar);

        TextView txt = (TextView) findViewById(R.id.action_bar_title);
        txt.setText(R.string.ConfigTX3Activity_Title);
        Button b = (Button) findViewById(R.id.back);
        Typeface iconFont = Typeface.createFromAsset(getAssets(), GRDUtils.FONT_PATH);
        b.setTypeface(iconFont);
        b.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The back button finishes directly and skips onBackPressed, so an open popup does
                // not hold it back.
                GRDUtils.goBack = true;
                finish();
            }
        });
        Button help = (Button) findViewById(R.id.menu);
        help.setText(R.string.btn_help);
        help.setTypeface(iconFont);
        help.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Apriamo l'intent con il path html per il tag NFC tipo TX3
                Intent myIntent = new Intent(activity, GRD_DocActivity.class);
                myIntent.putExtra("path", getResources().getString(R.string.DocActivity_TX3URL));
                startActivity(myIntent);
            }
        });
    }

    /**
     * Setup dello spinner per l'indice K
     */
    private void setupSpinner() {

        // Entry 0 is the default label and entries 1-3 are K 1, 10 and 100. onActivityResult,
        // validateK, prepareDatagram and the length filter all rely on these positions.
        final ArrayList<String> indiceK = new ArrayList<String>();
        //filling the content of the indice K spinner
        indiceK.add(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[0]);  //voce di default
        indiceK.add(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[1]);   //K-->1
        indiceK.add(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[2]);	 //K-->10
        indiceK.add(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[3]);	 //K-->100

        // creating adapter for spinner
        spinnerIndiceK = (Spinner) findViewById(R.id.spIndiceK);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, indiceK) {

            // Every row reports itself enabled, including the default entry.
            @Override
            public boolean isEnabled(int position) {
                return true;
            }

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                // A row view supplied by the spinner is reused; otherwise the row layout is
                // inflated. Its text is forced to black.
                View v = convertView;
                if (v == null) {
                    Context mContext = this.getContext();
                    LayoutInflater vi = (LayoutInflater) mContext
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.row, null);

                }

                TextView tv = (TextView) v.findViewById(R.id.spinnerTarget);

                tv.setTextColor(Color.BLACK);

                tv.setText(indiceK.get(position));
                return v;
            }
        };
        spinnerIndiceK.setAdapter(adapter);
        spinnerIndiceK.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // parent.getChildAt(0) is the closed spinner's visible label, so only the shown
                // selection is recoloured.
                if (isReading || isFirstSpinner1) {
                    ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.colorBlackText));
                    validateK(txtTipo.getText().toString());
                } else {

                    ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.colorBlueHover));
                    TextView InvisibileErrorIndiceK = (TextView) findViewById(R.id.tvInvisibleErrorIndiceK);
                    InvisibileErrorIndiceK.setError(null);
                }
                isFirstSpinner1 = false;
                //set validate Length and value
                InputFilter[] FilterArray = new InputFilter[1];
                // The revolution field's length limit follows the K step: 9 digits for K 1, 10 for
                // K 10 and 11 for K 100; position 0 leaves the filter unchanged. Longer text is
                // cut to the new limit, so 123456789012 becomes 1234567890 when K 10 is chosen.
                int max_index = 0;

                if (position == 1)      // K-->1
                    max_index = 9;
                else if (position == 2) // K-->10
                    max_index = 10;
                else if (position == 3) // K-->100
                    max_index = 11;

                if (max_index != 0) {
                    FilterArray[0] = new InputFilter.LengthFilter(max_index);
                    txtRevCounter.setFilters(FilterArray);

                    //match value
                    if (txtRevCounter.getText().toString().length() > max_index) {

                        String text = txtRevCounter.getText().toString().substring(0, max_index);

                        txtRevCounter.setText(text);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    private void setupTextBox() {
        this.txtRevCounter = (EditText) findViewById(R.id.etRevolutionCounter);
        this.txtFasciaOraria = (EditText) findViewById(R.id.etFasciaOraria);
        this.txtFrequenzaInvio = (EditText) findViewById(R.id.etFrequenzaInvio);
        this.txtGiornoStorico = (EditText) findViewById(R.id.etGiornoStorico);
        this.txtDataOra = (EditText) findViewById(R.id.etDataOra);
        this.txtTipo = (EditText) findViewById(R.id.etTipo);

        // Tapping the type field opens the type chooser for a result with request code 1. It sends
        // the current type (or -1) and whether the device lacks NFC; onActivityResult applies the
        // choice.
        txtTipo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent in = new Intent(activity, GRD_LI_SetTypeActivity.class);
                Bundle b = new Bundle();
                if (mNfcAdapter == null)
                    b.putInt("isnfcnull", 1);
                else
                    b.putInt("isnfcnull", 0);

                b.putInt("type", getTypeFromText(txtTipo.getText().toString()));
                in.putExtras(b);
                startActivityForResult(in, 1);
            }
        });
    }
    private void setupRadioButton() {

        radio_AMR = (RadioButton) findViewById(R.id.radio_AMR);
        radio_WalkBy = (RadioButton) findViewById(R.id.radio_WalkBy);
        radio_NonCriptato = (RadioButton) findViewById(R.id.radio_NonCriptato);
        radio_CriptatoGlobale = (RadioButton) findViewById(R.id.radio_CriptatoGlobale);
        radio_CriptatoIndividuale = (RadioButton) findViewById(R.id.radio_CriptatoIndividuale);
        radioGroup_WalkAMR = (RadioGroup) findViewById(R.id.radiogroup_Walk_AMR);
        radioGroup_Criptaggio = (RadioGroup) findViewById(R.id.radiogroup_Criptaggio);
        // The encryption choice persists in this activity's private preferences as 0 none, 1
        // global or 2 individual. A missing value defaults to 0, and any other stored value leaves
        // all three buttons unchecked by this code.
        preferences = this.getPreferences(Context.MODE_PRIVATE);
        int pref_Criptaggio = preferences.getInt("Preference_Criptaggio",0);
        if (pref_Criptaggio == 0) //no criptaggio
            radio_NonCriptato.setChecked(true);
        else if (pref_Criptaggio == 1) //criptaggio globale
            radio_CriptatoGlobale.setChecked(true);
        else if (pref_Criptaggio == 2) //criptaggio individuale
            radio_CriptatoIndividuale.setChecked(true);

        // Any change in the walk-by/AMR group, whichever button is chosen, reapplies the walk-by
        // defaults.
        radioGroup_WalkAMR.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                modeWalkBy();
            }
        });
        radioGroup_Criptaggio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                SharedPreferences.Editor editor = preferences.edit();

                // Any state other than none or global, including no button checked, is saved as 2.
                if (radio_NonCriptato.isChecked())
                    editor.putInt("Preference_Criptaggio", 0);
                else if(radio_CriptatoGlobale.isChecked())
                    editor.putInt("Preference_Criptaggio", 1);
                else
                    editor.putInt("Preference_Criptaggio", 2);

                // Commit the edits!
                editor.apply();

            }
        });


    }

    /**
     * Sets the block button label from the shared tag's isBlocked flag; with no tag the label is
     * left unchanged.
     */
    private void updateBtnBlock() {
        if (GRDUtils.tag != null) {
            Button btn = (Button) findViewById(R.id.btnBlock);
            if (GRDUtils.tag.isBlocked)
                btn.setText(getResources().getString(R.string.Config_btnUnblock));
            else
                btn.setText(getResources().getString(R.string.Config_btnBlock));
        }
    }
    /**
     * An empty, non-null message puts the error indicator on the box without text, while null
     * clears it. The text colour follows: red for an alarm, light grey otherwise.
     */
    private void setErrorCheckBox(CheckBox c, boolean isError) {


            if (isError) {
                c.setError("");
                c.setTextColor(Color.RED);
            } else {
                c.setError(null, null);
                c.setTextColor(Color.LTGRAY);
            }

    }

    /** BroadcastReceiver per l'evento ADAPTER_STATE_CHANGED */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
                // Any change of adapter state updates the shared status text, and the status bar
                // shows it, as an error when NFC is off.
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
     * Empty text hides the bar's background; otherwise errors get red and other messages the hover
     * colour. Because it touches a view, callers must run on the UI thread.
     */
    public void writeStatus(boolean isError, String txt) {
        if (txt.equals(""))
            mTextView.setBackgroundColor(Color.TRANSPARENT);
        else if (isError)
            mTextView.setBackgroundColor(Color.RED);
        else
            mTextView.setBackgroundResource(R.color.colorBlueHover);
        mTextView.setText(txt);
    }
    /**
     * Resets the type field and both K error holders that validateInput and validateK may have
     * marked.
     */
    public void clearError() {
        this.txtTipo.setError(null);
        this.txtTipo.setTextColor(Color.BLACK);


        //Invisibile TV
        TextView InvisibileErrorIndiceK = (TextView) findViewById(R.id.tvInvisibleErrorIndiceK);
        InvisibileErrorIndiceK.setError(null);

        TextView tvIndiceK = (TextView) spinnerIndiceK.getSelectedView();
        tvIndiceK.setError(null);
    }

    /**
     * Shows the read text in a scrollable popup sized to 90% of the display in each direction, for
     * example 972 × 1944 pixels on a 1080 × 2160 screen.
     */
    private void showpopUp(String text) {
        View popupView = getLayoutInflater().inflate(R.layout.popupread, null);
        TextView lblReadText = (TextView) popupView.findViewById(R.id.lblReadText);
        lblReadText.setText(text);
        lblReadText.setMovementMethod(new ScrollingMovementMethod());

        Display display = getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        pw = new PopupWindow(popupView, (int) (size.x * 0.9), (int) (size.y * 0.9));
        pw.setContentView(popupView);

        pw.setOutsideTouchable(false);
        popupIsShowing = true;
        Button btnClose = (Button) popupView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                pw.dismiss();
                popupIsShowing = false;
            }
        });

        // The popup appears 200 ms later through a Handler on the calling thread's looper, centred
        // and anchored to txtTipo's window. popupIsShowing is already true during that delay.
        final Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                Log.e("MYNFC", "Show popup******");
                pw.showAtLocation(txtTipo, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            }
        };

        handler.postDelayed(r, 200);

    }

}

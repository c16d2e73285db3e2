/*
 * Reads and writes the settings of a TX3 device over NFC-V from one form. At creation the screen
 * binds its views, applies the Walk-By defaults and reads the tag once. A read presents the
 * password, then runs four requests on a worker thread while the UI thread polls for a stall of
 * more than 3 seconds. The replies fill a popup, the alarm checkboxes, the date field, the K
 * spinner and the stored serial number. A write turns the form into a settings datagram, a counter
 * payload and, when encryption is chosen, a key payload, and sends them in that order. Every tag
 * action first needs MyNFCCommand.initFTM to succeed and PresentPwd to return CMD_OK, and the tag,
 * status text and back flag are shared with other screens through GRDUtils.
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
import java.util.concurrent.TimeUnit;

/**
 * Form fields are bound in onCreate and its setup helpers, and the reply buffers are filled by
 * read, so every method below assumes onCreate has already run.
 */
public class GRD_TX3_ConfigActivity extends Activity {
    /**
     * Self reference, used as the Context for intents started from anonymous listeners, where this
     * would mean the listener.
     */
    GRD_TX3_ConfigActivity activity;
    CheckBox cbInvioWeekend;
    CheckBox cbInvioStorico;
    Spinner spinnerIndiceK;
    EditText txtDataOra;
    EditText txtFasciaOraria;
    EditText txtFrequenzaInvio;
    EditText txtGiornoStorico;
    EditText txtTipo;
    EditText txtRevCounter;
    RadioButton radio_NonCriptato;
    RadioButton radio_CriptatoGlobale;
    RadioButton radio_CriptatoIndividuale;
    RadioButton radio_AMR;
    RadioButton radio_WalkBy;
    RadioGroup radioGroup_WalkAMR;
    RadioGroup radioGroup_Criptaggio;
    CheckBox ckAllarmeMagnetico;
    CheckBox ckAllarmeRimozione;
    CheckBox ckAllarmeSensore;
    CheckBox ckAllarmeFlusso;
    CheckBox ckAllarmePerdita;
    CheckBox ckAllarmeBatteria;
    /**
     * True until the first read in onCreate returns; the spinner listener uses it with
     * isFirstSpinner1 to choose between validating K and highlighting a user choice.
     */
    boolean isReading = true;
    /**
     * Cleared after the first spinner callback, which Android fires on its own once the adapter is
     * set, so that callback is treated like a read rather than a user pick.
     */
    boolean isFirstSpinner1 = true;
    /**
     * Set only by modeAMR and modeWalkBy; prepareDatagram takes the time window, weekday and
     * archive-day bytes from it instead of from the widgets when it is true.
     */
    boolean isAMR = false;
    /**
     * Raw replies of GetData, GetDataAndTime, getRevolutionCounter and GetSerial; read sets them
     * to null first, the worker thread fills them, and null afterwards means the request never
     * finished.
     */
    byte[] res;
    byte[] data_time;
    byte[] revolution;
    byte[] serial;
    /**
     * Six alarm bits built by parsingDatagram and read by checkErrors, so it stays null until a
     * read has parsed a settings reply.
     */
    int[] AlarmFlags;
    /**
     * One string per alarm, each the three reply bytes written as signed decimals one after
     * another.
     */
    String[] AlarmData;
    /**
     * Activity-private preferences that keep the encryption choice (0 none, 1 global, 2
     * individual) between visits.
     */
    SharedPreferences preferences;
    //gestione nfc
    NfcAdapter mNfcAdapter;

    /**
     * Four serial bytes from the last successful read; null until then, and the individual-key
     * branch of btnWrite refuses to write while it is null.
     */
    byte[] serial_number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tx3_config);
        activity = this;
        // Null on a device without NFC; onResume and the type picker intent both check for this.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        //cb togli weekend e storico
        cbInvioWeekend = (CheckBox) findViewById(R.id.chInvioWeekend);
        // The two checkboxes must be bound before modeWalkBy below, which changes them.
        cbInvioStorico = (CheckBox) findViewById(R.id.chInvioStorico);

        //setup componenti
        setActionBar();
        // setupTextBox must run before modeWalkBy, which writes to the frequency, time-window and
        // archive-day fields that it binds.
        setupTextBox();
        setupSpinner();
        setupRadioButton();
        // Starts the form in Walk-By mode; setupRadioButton has only attached the listener, so
        // nothing else sets these defaults at startup.
        modeWalkBy();

        //msg box
        mTextView = (TextView) findViewById(R.id.status);
        // Shows the NFC status left by the previous screen in GRDUtils.nfcStatus; writeStatus
        // needs this view bound before it is first called.
        mTextView.setText(GRDUtils.nfcStatus);

        //check box solo per la visualizzazione in read degli allarmi
        ckAllarmeMagnetico = (CheckBox) findViewById(R.id.chAllarmeMagnetico);
        // Alarm boxes are display-only: checkErrors marks them after a read and btnWrite resets
        // them after a successful write.
        ckAllarmeBatteria = (CheckBox) findViewById(R.id.chAllarmeBatteria);
        ckAllarmeFlusso = (CheckBox) findViewById(R.id.chAllarmeFlussoInv);
        ckAllarmePerdita = (CheckBox) findViewById(R.id.chAllarmePerdita);
        ckAllarmeRimozione = (CheckBox) findViewById(R.id.chAllarmeRimozione);
        ckAllarmeSensore = (CheckBox) findViewById(R.id.chAllarmeSensore);

        //setup nfc
        // Create a generic PendingIntent that will be deliver to this activity. The NFC stack
        // will fill in the intent with the details of the discovered tag before delivering to
        // this activity.
        mPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);


        // Foreground dispatch is limited to tag-discovered intents for NfcV tags; onResume hands
        // these arrays to the adapter.
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        mFilters = new IntentFilter[]{ndef,};
        mTechLists = new String[][]{new String[]{NfcV.class.getName()}};

        // Adapter on/off broadcasts go to mReceiver, which rewrites the status bar.
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        serial_number = null;
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(mReceiver, filter);

        // Initial read with whatever tag GRDUtils holds from the previous screen; any exception
        // only turns into a tag error in the status bar.
        try {
            read();
        } catch (Exception e) {
            writeStatus(true, getString(R.string.Error_TagKO));
        }
        // From here on, spinner changes count as user choices and get highlighted instead of
        // validated.
        isReading = false;
        // The block button text depends on the tag state, which is only known once GRDUtils.tag is
        // set.
        updateBtnBlock();
        // goBack stays false while this screen is open and is set true by onDestroy, the back key
        // and the action-bar back button.
        GRDUtils.goBack = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Routes tags scanned while this screen is in front to onNewIntent instead of to other
        // apps.
        if (mNfcAdapter != null) {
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
        String action = intent.getAction();
        // Only tech-discovered intents replace the shared tag; later reads, writes and the block
        // toggle all act on GRDUtils.tag.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            GRDUtils.currentTag = tagFromIntent;
            GRDUtils.tag = new MyTag(tagFromIntent);
            GRDUtils.nfcStatus = getString(R.string.statusTAGok);
            writeStatus(false, GRDUtils.nfcStatus);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the type picker started from the type field in setupTextBox.
        switch (requestCode) {
            case (1): {
                if (resultCode == Activity.RESULT_OK) {
                    String text = data.getStringExtra("type_text");
                    txtTipo.setText(text);
                    txtTipo.setError(null);
                    txtTipo.setTextColor(Color.BLACK);

                    // Picks the K position each type needs, the same table validateK enforces:
                    // GMDM, GMB and CPR types take position 1, WDE dn125 takes 2, and WDE
                    // dn150/dn200 takes 3. For example, choosing WDE_AC_2 selects position 3, and
                    // an unknown type leaves the spinner unchanged.
                    int type = getTypeFromText(text);
                    if (type == GRDUtils.LI_TYPE_GMDM_AC || type == GRDUtils.LI_TYPE_GMDM_AF || type == GRDUtils.LI_TYPE_GMB ||
                            type == GRDUtils.LI_TYPE_CPR_M3_AF || type == GRDUtils.LI_TYPE_CPR_M3_AC) {
                        spinnerIndiceK.setSelection(1);
                    }
                    if (type == GRDUtils.LI_TYPE_WDE_AC_1 || type == GRDUtils.LI_TYPE_WDE_AF_1) {
                        spinnerIndiceK.setSelection(2);
                    }
                    if (type == GRDUtils.LI_TYPE_WDE_AC_2 || type == GRDUtils.LI_TYPE_WDE_AF_2) {
                        spinnerIndiceK.setSelection(3);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes the read popup; a second one leaves the screen.
        if (popupIsShowing) {
            pw.dismiss();
            popupIsShowing = false;
        } else {
            GRDUtils.goBack = true;
            super.onBackPressed();
        }
    }

    /**
     * Walk-By defaults: weekend sending off, archive sending on and an editable archive day of 0;
     * the time-window text here is only shown, because prepareDatagram writes a fixed byte for it.
     */
    private void modeWalkBy() {
        isAMR = false;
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

    /**
     * AMR forces weekend sending on and locks the archive controls; prepareDatagram then uses AMR
     * constants for the window, weekday and archive-day bytes, while the unchecked archive box
     * still makes byte 14 the no-archive value.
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


    /* **************************************************************
            Messaggi dell'applicazione
     ****************************************************************/
    public void btnRead(View v) {
        // Manual read; clearError runs after read returns even when a reply failed, because read
        // reports failures in the status bar rather than by throwing.
        try {
            read();
            clearError();
        } catch (Exception e) {
            writeStatus(true, getString(R.string.Error_TagKO));
        }
    }


    // Presento la password - GetData, GetDataAndTime, RevolutionCounter, Serial in un thread
    // con timeout di 3 secondi - parsing delle risposte - visualizzo la risposta parsata
    volatile boolean continua;
    /**
     * Shared by the UI thread and the reader thread: continua ends the wait, lastreceved is
     * stamped after each finished request, and stopthread tells the worker not to start the next
     * request.
     */
    volatile Date lastreceved;
    volatile boolean stopthread;

    private void read() {
        // initFTM returning false means no usable tag, so no request is sent.
        if (MyNFCCommand.initFTM()) {
            int resPwd = MyNFCCommand.PresentPwd(this);
            if (resPwd != Protocol.CMD_OK) {
                writeStatus(true, MyNFCCommand.getErrorPWD(getApplicationContext(), resPwd));
            } else {
                // Resetting the stamp and the buffers before starting the worker makes the timeout
                // count from now and keeps replies from an earlier read from passing the checks
                // below.
                lastreceved = new Date();
                continua = false;
                stopthread = false;
                res = null;
                data_time = null;
                serial = null;
                revolution = null;


                // Requests run strictly in sequence, each one only if no timeout has been flagged,
                // so a stalled tag stops the chain at the request that stalled.
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        res = MyNFCCommand.GetData(Protocol.DEVICE_TYPE_TX3, Protocol.LEN_GETEEDATA_TX3_H2R);
                        if (!stopthread) {
                            lastreceved = new Date();
                            data_time = MyNFCCommand.GetDataAndTime(Protocol.DEVICE_TYPE_TX3, Protocol.LEN_GET_DATE_AND_TIME_TX3_H2R + Protocol.LEN_HEADER_H2R);
                            if (!stopthread) {
                                lastreceved = new Date();
                                revolution = MyNFCCommand.getRevolutionCounter(Protocol.DEVICE_TYPE_TX3, Protocol.LEN_GET_REV_COUNTER_H2R + Protocol.LEN_HEADER_H2R);
                                if (!stopthread) {
                                    lastreceved = new Date();
                                    serial = MyNFCCommand.GetSerial(Protocol.DEVICE_TYPE_TX3, Protocol.LEN_GET_WMB_SN_TX3_H2R + Protocol.LEN_HEADER_H2R);
                                    lastreceved = new Date();
                                    // continua becomes true only after the serial request, so a
                                    // normal run ends the wait only when all four requests are
                                    // done.
                                    continua = true;
                                }
                            }
                        }
                    }
                });

                th.start();
                // Blocks the UI thread, polling every 500 ms. Seconds are truncated, so a 3.9 s
                // gap still reads as 3; with a stamp at 0 s the abort happens at the 4.0 s poll,
                // letting one request take up to about 4 seconds.
                while (!continua) {
                    try {
                        Thread.sleep(500);

                        Date now = new Date();
                        long diffInMs = now.getTime() - lastreceved.getTime();
                        long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
                        Log.e("TimeDiff", String.valueOf(diffInSec));
                        if (diffInSec > 3) {
                            // Sets both stop flags so a blocked request returns; replies not yet
                            // received stay null and fail the checks below.
                            stopthread = true;
                            MyNFCCommand.stopReading = true;
                            MBCommandV.stopreading();
                            continua = true;
                        }
                    } catch (Exception ex) {
                    }
                }

                // All four replies must be present and carry CMD_OK at ERROR_INDEX before anything
                // is shown. The status text is built from the reply that failed.
                if (res != null && res[Protocol.ERROR_INDEX] == Protocol.CMD_OK) {
                    // Checks run in the order settings, date, serial, counter, so when several
                    // replies fail, the status shows the error of the first one in this order.
                    if (data_time != null && data_time[Protocol.ERROR_INDEX] == Protocol.CMD_OK) {
                        if (serial != null && serial[Protocol.ERROR_INDEX] == Protocol.CMD_OK) {
                            if (revolution != null && revolution[Protocol.ERROR_INDEX] == Protocol.CMD_OK) {
                                // Settings fields start one byte past the reply header;
                                // parsingDatagram must run before checkErrors because it fills
                                // AlarmFlags, and it also sets the K spinner that
                                // parseGet_Rev_Counter reads.
                                String results = parsingDatagram(res, Protocol.LEN_HEADER_H2R + 1);
                                results += "\n" + parseGet_Rev_Counter(revolution);

                                showpopUp(results);
                                checkErrors(); // visualizzazione errori
                                parseDate_Time_Datagram(data_time, Protocol.LEN_HEADER_H2R + 1);
                                // Keeps the serial for a later individual-key write, so a write in
                                // that mode needs a successful read on this screen first.
                                parseSerial_Datagram(serial, Protocol.LEN_HEADER_H2R + 1);
                            } else
                                writeStatus(true, MyNFCCommand.getErrorGetData(getApplicationContext(), revolution, this));
                        } else
                            writeStatus(true, MyNFCCommand.getErrorGetData(getApplicationContext(), serial, this));
                    } else
                        writeStatus(true, MyNFCCommand.getErrorGetData(getApplicationContext(), data_time, this));
                } else
                    writeStatus(true, MyNFCCommand.getErrorGetData(getApplicationContext(), res, this));
            }
        } else {
            GRDUtils.nfcStatus = getString(R.string.Error_TagKO);
            writeStatus(true, GRDUtils.nfcStatus);
        }
    }


    // Presento la password -> setData -> setRevolutionCounter -> set chiave AES -> messaggio di riepilogo esito scrittura
    public void btnWrite(View v) {
        // The key is settled before validation or any tag access; with no encryption pwd_AES stays
        // empty and no key payload is built.
        String pwd_AES = "";
        if (!radio_NonCriptato.isChecked()) {
            if (radio_CriptatoGlobale.isChecked()) {
                //preferences
                SharedPreferences prefs = getSharedPreferences(GRDUtils.PREF, MODE_PRIVATE);
                // A global key must be exactly 32 hex characters; otherwise the settings screen
                // opens and the write stops before the tag is touched.
                pwd_AES = prefs.getString(GRDUtils.PREF_PWD_AES, "");
                if (pwd_AES.equals("") || pwd_AES.length() != 32) {
                    Toast.makeText(getApplicationContext(), R.string.Error_EmptyPwd, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(activity, GRD_SettingActivity.class);
                    startActivity(intent);
                    return;
                }
            } else {
                //per scrivere cerco di derivare la pwd AES dal serial number
                pwd_AES = GRDUtils.byteArrayToHex(GRDUtils.getAESKey(serial_number));
                if (serial_number == null || pwd_AES == null) {
                    Toast.makeText(getApplicationContext(), R.string.ConfigTX3Activity_ErrorEmtpyAES, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        // The tag is only contacted after the form passes validateInput.
        if (validateInput()) {
            if (MyNFCCommand.initFTM()) {
                int resPwd = MyNFCCommand.PresentPwd(this);
                if (resPwd != Protocol.CMD_OK) {
                    writeStatus(true, MyNFCCommand.getErrorPWD(getApplicationContext(), resPwd));
                } else {
                    // The settings datagram goes first, then the counter, then the key; a
                    // rejection stops all later steps, so a refused settings write leaves the
                    // counter unchanged.
                    byte[] payload = prepareDatagram();
                    int res = MyNFCCommand.SetData(payload);
                    if (res != Protocol.CMD_OK) {
                        writeStatus(true, MyNFCCommand.getErrorSetData(getApplicationContext(), res, this));
                    } else {
                        res = MyNFCCommand.setRevolutionCounter(prepareSet_Rev_counter_Datagram());
                        if (res != Protocol.CMD_OK) {
                            writeStatus(true, MyNFCCommand.getErrorSetData(getApplicationContext(), res, this));
                        } else {
                            // The success text is shown before the key step; a key failure
                            // afterwards replaces it with an error.
                            writeStatus(false, getString(R.string.Config_EndWrite));

                            if (!radio_NonCriptato.isChecked()) {
                                byte[] payload_criptaggio = prepareDatagram_SetAES(pwd_AES);
                                // Null means the key hex gave fewer bytes than the key payload
                                // needs.
                                if (payload_criptaggio == null)
                                    writeStatus(true, getString(R.string.Config_WritePwdError));
                                else {
                                    int res_criptaggio = MyNFCCommand.SetAESKey(payload_criptaggio);
                                    if (res_criptaggio != Protocol.CMD_OK)
                                        writeStatus(true, MyNFCCommand.getErrorSetData(getApplicationContext(), res_criptaggio, this));
                                }
                            }
                            //clean errori
                            setErrorCheckBox(ckAllarmeMagnetico, false);
                            setErrorCheckBox(ckAllarmeRimozione, false);
                            setErrorCheckBox(ckAllarmeSensore, false);
                            setErrorCheckBox(ckAllarmeBatteria, false);
                            setErrorCheckBox(ckAllarmeFlusso, false);
                            setErrorCheckBox(ckAllarmePerdita, false);
                        }
                    }
                }
            } else {
                GRDUtils.nfcStatus = getString(R.string.Error_TagKO);
                writeStatus(true, GRDUtils.nfcStatus);
            }
        } else
            writeStatus(true, getString(R.string.Error_InvalidDataInput));
    }


    /**
     * Toggles tag protection: an unblocked tag gets the stored password, a blocked one is set back
     * to Protocol.DEFAULT_PWD; in both cases the stored password must be present.
     */
    public void btnBlock(View v) {
        //preferences
        SharedPreferences prefs = getSharedPreferences(GRDUtils.PREF, MODE_PRIVATE);
        String pwd = prefs.getString(GRDUtils.PREF_PWD, "");

        if (pwd.equals("")) {
            Toast.makeText(getApplicationContext(), R.string.Error_EmptyPwd, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(activity, GRD_SettingActivity.class);
            startActivity(intent);
        } else {
            if (MyNFCCommand.initFTM()) {
                int resPwd = MyNFCCommand.PresentPwd(this);
                if (resPwd != Protocol.CMD_OK) {
                    writeStatus(true, MyNFCCommand.getErrorPWD(getApplicationContext(), resPwd));
                } else {
                    byte[] new_pwd = GRDUtils.hexStringToByteArray(pwd);
                    if (GRDUtils.tag.isBlocked)
                        new_pwd = Protocol.DEFAULT_PWD;
                    int res = MyNFCCommand.SetPwd(new_pwd);
                    if (res != Protocol.CMD_OK) {
                        writeStatus(true, MyNFCCommand.getErrorPWD(getApplicationContext(), res));
                    } else {
                        writeStatus(false, getString(R.string.Config_EndWritePwd));
                        // The local flag flips only when the tag accepted the new password, so the
                        // button label keeps matching the tag.
                        GRDUtils.tag.isBlocked = !GRDUtils.tag.isBlocked; //Inverto stato memoria tag, block <--> unblock
                        updateBtnBlock();
                    }
                }
            } else {
                GRDUtils.nfcStatus = getString(R.string.Error_TagKO);
                writeStatus(true, GRDUtils.nfcStatus);
            }
        }
    }

    /* **************************************************************
            Funzionalita' aggiuntive per l'applicazione
     ****************************************************************/

    public void btnWriteDate(View v) {
        // Writes the phone's current clock to the device; prepareDateTimePayload builds the
        // payload.
        if (MyNFCCommand.initFTM()) {
            int resPwd = MyNFCCommand.PresentPwd(this);
            if (resPwd != Protocol.CMD_OK) {
                writeStatus(true, MyNFCCommand.getErrorPWD(getApplicationContext(), resPwd));
            } else {
                byte[] payload = prepareDateTimePayload();
                int res = MyNFCCommand.SetDataAndTime(payload);
                if (res != Protocol.CMD_OK) {
                    writeStatus(true, MyNFCCommand.getErrorDate(getApplicationContext(), res, this));
                } else {
                    writeStatus(false, getString(R.string.Config_EndWrite));
                }
            }
        } else {
            GRDUtils.nfcStatus = getString(R.string.Error_TagKO);
            writeStatus(true, GRDUtils.nfcStatus);
        }
    }

    /**
     * Payload of six bytes: device type, four bytes packing a 32-element bit array, and a trailing
     * zero. The first two bits hold the K code (00 for position 1, 01 for position 2, 10 for
     * position 3) and the other thirty hold the counter.
     */
    private byte[] prepareSet_Rev_counter_Datagram() {
        byte[] payload = new byte[6];
        //costruisco datagram
        payload[0] = Protocol.DEVICE_TYPE_TX3;
        String text = txtRevCounter.getText().toString();
        int rev_counter = 0;
        int[] array = new int[32];

        // The counter field is in litres and is scaled to the K unit. With position 2 and text
        // "12345", 12345 / 10.0 truncates to 1234; with position 3 and text "12345", the stored
        // value is 123.
        int indexk = spinnerIndiceK.getSelectedItemPosition();
        if (indexk == 1) {
            array[0] = 0;
            array[1] = 0;
            // The spinner's length filter keeps every branch within nine digits: at most 999999999
            // at position 1, and 11 digits divided by 100 at position 3. This fits both an int and
            // the 30-bit field (2^30 = 1073741824).
            rev_counter = Integer.parseInt(text);
        } else if (indexk == 2) {
            array[0] = 0;
            array[1] = 1;
            rev_counter = (int) (Long.parseLong(text) / 10.0);
            Log.e("MyNFC", "Rev counter val: " + rev_counter);
        } else if (indexk == 3) {
            array[0] = 1;
            array[1] = 0;
            rev_counter = (int) (Long.parseLong(text) / 100.0);
            Log.e("MyNFC", "Rev counter val: " + rev_counter);
        }

        // num_rev is copied in reverse order into bits 2 to 31; position 0 leaves the counter at 0
        // and the K bits at 00.
        int[] num_rev = GRDUtils.convertNumberToBinaryArray(30, rev_counter);
        for (int i = 0; i < 30; i++)
            array[i + 2] = num_rev[29 - i];

        payload[1] = GRDUtils.convertBinaryArrayToByte(array, 0, 8);
        payload[2] = GRDUtils.convertBinaryArrayToByte(array, 8, 8);
        payload[3] = GRDUtils.convertBinaryArrayToByte(array, 16, 8);
        payload[4] = GRDUtils.convertBinaryArrayToByte(array, 24, 8);
        payload[5] = 0;

        return payload;
    }

    /**
     * Reads the forward counter from reply bytes 7 to 10 and the backward counter from bytes 11 to
     * 14. Each is split into a 30-bit value and a two-bit scale code, and only the forward value
     * goes into the returned text and the counter field.
     */
    public String parseGet_Rev_Counter(byte[] datagram) {
        String temp = "";
        byte[] temp_array = new byte[4];

        // FORWARD COUNTER
        temp_array[0] = datagram[7];
        temp_array[1] = datagram[8];
        temp_array[2] = datagram[9];
        temp_array[3] = datagram[10];
        long temp_int = GRDUtils.convertForbyteToLong(temp_array);
        int[] temp_array_int = GRDUtils.convertNumberToBinaryArray(32, temp_int);
        long forward_counte = GRDUtils.convertBinaryArrayToInt(temp_array_int, 0, 30);
        long printvaluefrontvalue = forward_counte;
        // Scale codes from bits 30 and 31: (0,1) multiplies by 100, (1,0) by 10, (1,1) by 1000 and
        // (0,0) leaves the value alone. For example, code (1,0) with value 1234 shows 12340.
        if (temp_array_int[30] == 0)
            if (temp_array_int[31] == 1) {
                printvaluefrontvalue = printvaluefrontvalue * 100;
                if (spinnerIndiceK.getSelectedItemPosition() == 2) {
                    forward_counte = forward_counte * 10;
                }
            }
        if (temp_array_int[30] == 1)
            if (temp_array_int[31] == 0) {
                printvaluefrontvalue = printvaluefrontvalue * 10;
                if (spinnerIndiceK.getSelectedItemPosition() == 1) {
                    forward_counte = forward_counte * 10;
                }

            }
        if (temp_array_int[30] == 1)
            if (temp_array_int[31] == 1) {
                printvaluefrontvalue = printvaluefrontvalue * 1000;
                if (spinnerIndiceK.getSelectedItemPosition() == 3) {
                    forward_counte = forward_counte * 10;
                }
            }

        //BACKWARD COUNTER
        temp_array[0] = datagram[11];
        temp_array[1] = datagram[12];
        temp_array[2] = datagram[13];
        temp_array[3] = datagram[14];
        temp_int = GRDUtils.convertForbyteToLong(temp_array);
        temp_array_int = GRDUtils.convertNumberToBinaryArray(32, temp_int);
        long backward_counte = GRDUtils.convertBinaryArrayToInt(temp_array_int, 0, 30);
        long printvaluebackvalue = backward_counte;
        if (temp_array_int[30] == 0)
            if (temp_array_int[31] == 1) {
                printvaluebackvalue = printvaluebackvalue * 100;
                if (spinnerIndiceK.getSelectedItemPosition() == 2) {
                    backward_counte = backward_counte * 10;
                }

            }
        if (temp_array_int[30] == 1)
            if (temp_array_int[31] == 0) {
                printvaluebackvalue = printvaluebackvalue * 10;
                if (spinnerIndiceK.getSelectedItemPosition() == 1) {
                    backward_counte = backward_counte * 10;
                }
            }
        if (temp_array_int[30] == 1)
            if (temp_array_int[31] == 1) {
                printvaluebackvalue = printvaluebackvalue * 1000;
                if (spinnerIndiceK.getSelectedItemPosition() == 3) {
                    backward_counte = backward_counte * 10;
                }
            }


        temp = getResources().getString(R.string.ConfigTX3Activity_RevolutionCounter_For) + ": " + String.valueOf(printvaluefrontvalue) + " " + getResources().getString(R.string.litri) + "\n";
        // Filling the counter field from the read means an unchanged form writes the same litres
        // back, subject to the division in prepareSet_Rev_counter_Datagram.
        txtRevCounter.setText(String.valueOf(printvaluefrontvalue));
        return temp;
    }

    private byte[] prepareDatagram() {

        // Byte index k written here is the byte parsingDatagram reads at s_i + k, so the two
        // layouts must change together; bytes past index 19 stay zero.
        byte[] datagram = new byte[Protocol.LEN_SETEEDATA_TX3_H2R];
        //costruisco datagram
        datagram[0] = Protocol.DEVICE_TYPE_TX3;
        datagram[1] = ProtocolTX3.ACTIVE; //Enable ROS

        datagram[2] = ProtocolTX3.MODO_WM_BUS; //MODALITA' WMBUS

        //TIPO dispositivo (gas, acqua --> medium)
        int tempType = getTypeFromText(txtTipo.getText().toString());
        // The AC types take MEDIUM_AC and all others MEDIUM_AF. validateInput keeps an
        // empty type from reaching this point.
        if (tempType == GRDUtils.LI_TYPE_GMDM_AC || tempType == GRDUtils.LI_TYPE_WDE_AC_1 ||
                tempType == GRDUtils.LI_TYPE_WDE_AC_2 || tempType == GRDUtils.LI_TYPE_CPR_M3_AC)
            datagram[3] = ProtocolTX3.MEDIUM_AC;
        else
            datagram[3] = ProtocolTX3.MEDIUM_AF;

        //indice k -> byte indice k
        String tempIndiceK = spinnerIndiceK.getSelectedItem().toString(); //lettura indice K dallo spinner
        // K is matched by comparing the spinner text with array entries 1 and 2; anything else,
        // including the placeholder at position 0, gets the 100 L values.
        if (tempIndiceK.compareTo(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[1]) == 0) {
            datagram[4] = ProtocolTX3.INDICE_K_1L;
            datagram[5] = ProtocolTX3.SOGLIA_ALLARME_INVERSO_1L;
        } else if (tempIndiceK.compareTo(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[2]) == 0) {
            datagram[4] = ProtocolTX3.INDICE_K_10L;
            datagram[5] = ProtocolTX3.SOGLIA_ALLARME_INVERSO_10L;
        } else {
            datagram[4] = ProtocolTX3.INDICE_K_100L;
            datagram[5] = ProtocolTX3.SOGLIA_ALLARME_INVERSO_100L;
        }

        // The leak-check time is always the fixed protocol value; no form field feeds it.
        datagram[6] = ProtocolTX3.TEMPO_CONTROLLO_PERDITA;


        //computo fascia oraria
        if (isAMR) {
            // The time-window byte is a constant for each mode; the text in txtFasciaOraria does
            // not reach the datagram.
            datagram[7] = ProtocolTX3.FASCIA_ORARIA_AMR;
        } else {
            datagram[7] = ProtocolTX3.FASCIA_ORARIA_WALKBY;
        }


        //computo Giorni di invio cb
        if (isAMR) {
            // AMR always sends on weekends, whatever the disabled checkbox shows.
            datagram[8] = ProtocolTX3.GIORNI_SETTIMANA_SI_WEEKEND;
        } else {
            if (cbInvioWeekend.isChecked()) {
                datagram[8] = ProtocolTX3.GIORNI_SETTIMANA_SI_WEEKEND;
            } else {
                datagram[8] = ProtocolTX3.GIORNI_SETTIMA_NO_WEEKEND;
            }
        }
        //mesi trasmissione
        datagram[9] = ProtocolTX3.MESI_DI_TRASMISSIONE_BYTE_1;
        datagram[10] = ProtocolTX3.MESI_DI_TRASMISSIONE_BYTE_2;

        //invio ogni -> freq invio
        String[] frequenza = txtFrequenzaInvio.getText().toString().split(" ");
        // Only the first space-separated token of the frequency text is used, so a text such as
        // "15 min" yields 15, stored in two bytes by Helper.
        byte[] temp = Helper.ConvertIntTo2bytesHexaFormat(Integer.parseInt(frequenza[0]));
        datagram[11] = temp[0];
        datagram[12] = temp[1];

        // allarme batteria
        datagram[13] = ProtocolTX3.INVIO_STATO_BATTERIA;

        // invia storico (enable o no)
        if (cbInvioStorico.isChecked()) {
            datagram[14] = ProtocolTX3.INVIO_STORICO_SI;
        } else {
            datagram[14] = ProtocolTX3.INVIO_STORICO_NO;
        }

        // flags criptaggio
        if (radio_NonCriptato.isChecked()) {
            datagram[15] = ProtocolTX3.AES_ENABLE_NON_CRIPTATO;
        } else
            datagram[15] = ProtocolTX3.AES_ENABLE_CRIPTATO;

        // giorno storico
        if (isAMR)
            datagram[16] = ProtocolTX3.GIORNO_STORICO_AMR;
        else {
            // validateInput has already changed an empty field to "0" and rejected values above
            // 28.
            datagram[16] = (byte) Integer.parseInt(txtGiornoStorico.getText().toString());
        }

        datagram[17] = ProtocolTX3.ENABLE_TX_INFO_FLUSSO_INV;
        datagram[18] = ProtocolTX3.ENABLE_GESTIONE_FASCIE_ORARIE;
        datagram[19] = ProtocolTX3.ENABLE_GESTIONE_ABILIT_MESI_TRASMISSIONE; // abilita i mesi di trasmissione

        return datagram;
    }


    /**
     * Phone clock as day of month, weekday with Sunday as 0 (Calendar numbers Sunday 1 to Saturday
     * 7), month 1 to 12, year modulo 100, then hour, minute and second.
     */
    private byte[] prepareDateTimePayload() {
        Calendar calendar = Calendar.getInstance();

        byte[] payload = new byte[8];
        payload[0] = Protocol.DEVICE_TYPE_TX3;
        payload[1] = (byte) calendar.get(Calendar.DAY_OF_MONTH);  //Gior mese
        payload[2] = (byte) (calendar.get(Calendar.DAY_OF_WEEK) - 1);
        payload[3] = (byte) (calendar.get(Calendar.MONTH) + 1);
        payload[4] = (byte) (calendar.get(Calendar.YEAR) % 100);
        payload[5] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        payload[6] = (byte) calendar.get(Calendar.MINUTE);
        payload[7] = (byte) calendar.get(Calendar.SECOND);

        return payload;
    }

    private byte[] prepareDatagram_SetAES(String pwd_AES) {

        // Device type at index 0, then key bytes from index 1 to the end of the fixed length;
        // extra key bytes are dropped.
        byte[] datagram = new byte[Protocol.LEN_SET_AES_KEY_R2H];
        byte[] pwd_AES_array = GRDUtils.hexStringToByteArray(pwd_AES);
        //costruisco datagram
        datagram[0] = Protocol.DEVICE_TYPE_TX3;

        // A key with too few bytes makes the copy run past the array, and the caught exception
        // returns null, which btnWrite reports as a key error.
        try {
            for (int i = 1; i < Protocol.LEN_SET_AES_KEY_R2H; i++)
                datagram[i] = pwd_AES_array[i - 1];
        } catch (Exception e) {
            datagram = null;
        }
        return datagram;
    }

    /**
     * s_i points one byte before the settings fields, so s_i + k is byte k of the layout in
     * prepareDatagram. Parsing also sets the K spinner and resets the type to its placeholder, so
     * the user must pick a type again before writing.
     */
    public String parsingDatagram(byte[] datagram, int s_i) {
        String lettura = "";

        String temp_string = "";

        if (datagram[s_i + 1] == 0)
            temp_string = getResources().getString(R.string.General_No);
        else
            temp_string = getResources().getString(R.string.General_Si);

        // The mode byte is used directly as an index into wMBus_Values.
        int conv_temp = datagram[s_i + 2]; //modo Wmbus
        lettura += getResources().getString(R.string.Reading_TX3_Modo_WmBUS) + ": " + getResources().getStringArray(R.array.wMBus_Values)[conv_temp] + "\n";

        if (datagram[s_i + 3] == ProtocolTX3.MEDIUM_AF)
            lettura += getResources().getString(R.string.Reading_TX3_Medium_AF) + "\n";
        else
            lettura += getResources().getString(R.string.Reading_TX3_Medium_AC) + "\n";

        // K codes other than the 1 L and 10 L constants are shown and selected as 100 L, matching
        // prepareDatagram's fallback.
        conv_temp = datagram[s_i + 4]; // Indice K
        if (conv_temp == ProtocolTX3.INDICE_K_1L) {
            lettura += getResources().getString(R.string.Reading_TX3_IndiceK) + ": " + getResources().getStringArray(R.array.ConfigActivity_IndiceK)[1] + "\n";
            spinnerIndiceK.setSelection(1);
            txtTipo.setText(getResources().getString(R.string.ConfigLanciaImpulsiActivity_TipoEmpty));
        } else if (conv_temp == ProtocolTX3.INDICE_K_10L) {
            lettura += getResources().getString(R.string.Reading_TX3_IndiceK) + ": " + getResources().getStringArray(R.array.ConfigActivity_IndiceK)[2] + "\n";
            spinnerIndiceK.setSelection(2);
            txtTipo.setText(getResources().getString(R.string.ConfigLanciaImpulsiActivity_TipoEmpty));
        } else {
            lettura += getResources().getString(R.string.Reading_TX3_IndiceK) + ": " + getResources().getStringArray(R.array.ConfigActivity_IndiceK)[3] + "\n";
            spinnerIndiceK.setSelection(3);
            txtTipo.setText(getResources().getString(R.string.ConfigLanciaImpulsiActivity_TipoEmpty));
        }

        // The inverse-alarm threshold byte is also used directly as an index into its string
        // array.
        conv_temp = datagram[s_i + 5]; //soglia allarme inverso
        lettura += getResources().getString(R.string.Reading_TX3_Soglia_Allarme_Inverso) + ": " + getResources().getStringArray(R.array.array_soglia_allarme_inverso)[conv_temp] + "\n";

        conv_temp = datagram[s_i + 6]; //tempo controllo perdita

        // frequenza invio
        byte[] temp_array = new byte[2];
        temp_array[0] = datagram[s_i + 11];
        temp_array[1] = datagram[s_i + 12];

        // Frequency is rebuilt from bytes 11 and 12 as an unsigned value, the reverse of the
        // conversion in prepareDatagram.
        conv_temp = Helper.Convert2bytesHexaFormatToUInt(temp_array);
        lettura += getResources().getString(R.string.Reading_TX3_Frequenza_Invio_Trasmissione) + ": " + String.valueOf(conv_temp) + getResources().getString(R.string.Reading_TX3_Frequence_Mesure_Unit) + "\n";


        if (datagram[s_i + 15] == ProtocolTX3.AES_ENABLE_NON_CRIPTATO)
            lettura += "AES Enable" + ": " + getResources().getString(R.string.Reading_TX3_AES_Non_Criptato) + "\n";
        else
            lettura += "AES Enable" + ": " + getResources().getString(R.string.Reading_TX3_AES_Criptato) + "\n";

        lettura += "\n";


        // fascia oraria
        conv_temp = datagram[s_i + 7];
        // The window byte is split into bits and getFasciaoraria returns two hours, shown with
        // element 1 as the start and element 0 as the end.
        int[] binary_array_fascia = GRDUtils.convertNumberToBinaryArray(8, conv_temp);
        int[] fascia_oraria = GRDUtils.getFasciaoraria(binary_array_fascia);
        lettura += getResources().getString(R.string.Reading_TX3_Fascia_Oraria) + ": " + String.valueOf(fascia_oraria[1]) + ":00" + " - " + String.valueOf(fascia_oraria[0]) + ":00\n";

        // giorni settimana
        boolean primo = true;
        // Each set bit among the seven weekday bits adds the day name at the same index; primo
        // drops the comma before the first name.
        conv_temp = datagram[s_i + 8];
        int[] giorni = GRDUtils.convertNumberToBinaryArray(7, conv_temp);
        lettura += getResources().getString(R.string.Reading_TX3_Giorni_della_Settimana) + ": ";
        for (int i = 0; i < 7; i++) {
            if (giorni[i] == 1)
                if (primo) {
                    lettura += getResources().getStringArray(R.array.Reading_TX3_Array_Giorni_settimana)[i];
                    primo = false;
                } else
                    lettura += ", " + getResources().getStringArray(R.array.Reading_TX3_Array_Giorni_settimana)[i];
        }
        lettura += "\n";


        // mesi di trasmissione
        temp_array[0] = datagram[s_i + 9];
        // Months are handled like weekdays, with twelve bits from bytes 9 and 10 and short month
        // names.
        temp_array[1] = datagram[s_i + 10];
        conv_temp = Helper.Convert2bytesHexaFormatToUInt(temp_array);
        lettura += getResources().getString(R.string.Reading_TX3_Mesi_di_Trasmissione) + ": ";
        int[] mesi = GRDUtils.convertNumberToBinaryArray(12, conv_temp);
        boolean primo1 = true;
        for (int i = 0; i < 12; i++)
            if (mesi[i] == 1)
                if (primo1) {
                    lettura += getResources().getStringArray(R.array.Reading_TX3_Array_Short_Mesi)[i];
                    primo1 = false;
                } else
                    lettura += ", " + getResources().getStringArray(R.array.Reading_TX3_Array_Short_Mesi)[i];
        lettura += "\n";


        // allarme batteria
        if (datagram[s_i + 13] == 0)
            temp_string = getResources().getString(R.string.General_No);
        else
            temp_string = getResources().getString(R.string.General_Si);
        lettura += "\n";

        if (datagram[s_i + 17] == 0)
            temp_string = getResources().getString(R.string.General_No);
        else
            temp_string = getResources().getString(R.string.General_Si);

        if (datagram[s_i + 18] == 0)
            temp_string = getResources().getString(R.string.General_No);
        else
            temp_string = getResources().getString(R.string.General_Si);


        if (datagram[s_i + 19] == 0)
            temp_string = getResources().getString(R.string.General_No);
        else
            temp_string = getResources().getString(R.string.General_Si);


        // invia storico
        if (datagram[s_i + 14] == ProtocolTX3.INVIO_STORICO_NO)
            temp_string = getResources().getString(R.string.General_No);
        else
            temp_string = getResources().getString(R.string.General_Si);
        lettura += getResources().getString(R.string.Reading_TX3_Invia_Storico) + ": " + temp_string + "\n";

        // The archive day is shown as a signed byte value.
        conv_temp = datagram[s_i + 16];
        lettura += getResources().getString(R.string.Reading_TX3_Giorno_Aquisizione_Storico) + ": " + String.valueOf(conv_temp) + "\n";

        // Twelve monthly archive values of three bytes each occupy s_i + 20 to s_i + 55; the last
        // month starts at 20 + 11 * 3 = 53.
        byte[] temp_storico_mesi = new byte[3];

        lettura += getResources().getString(R.string.Reading_TX3_Storico_Mesi) + ":\n";
        for (int i = 0; i < 12; i++) {
            temp_storico_mesi[0] = datagram[s_i + 20 + i * 3];
            temp_storico_mesi[1] = datagram[s_i + 21 + i * 3];
            temp_storico_mesi[2] = datagram[s_i + 22 + i * 3];

            conv_temp = GRDUtils.convertThreebyteToInt(temp_storico_mesi);
            lettura += getResources().getStringArray(R.array.Reading_TX3_Array_Mesi)[i] + ": " + String.valueOf(conv_temp) + "\n";
        }


        // The alarm word follows the archive at s_i + 56 to s_i + 59 and is reduced to six bits
        // that checkErrors maps to the checkboxes.
        byte[] temp_arrayAlarm = new byte[4];
        temp_arrayAlarm[0] = datagram[s_i + 56];
        temp_arrayAlarm[1] = datagram[s_i + 57];
        temp_arrayAlarm[2] = datagram[s_i + 58];
        temp_arrayAlarm[3] = datagram[s_i + 59];
        conv_temp = GRDUtils.convertForbyteToInt(temp_arrayAlarm);
        AlarmFlags = GRDUtils.convertNumberToBinaryArray(6, conv_temp);
        AlarmData = new String[6];
        for (int i = 0; i < 6; i++) {
            // Alarm data sits at s_i + 60 to s_i + 77; bytes 1, 2 and 3 give "123", and values of
            // 128 or more appear as negatives.
            AlarmData[i] = String.valueOf(datagram[s_i + 60 + i * 3]);
            AlarmData[i] += String.valueOf(datagram[s_i + 61 + i * 3]);
            AlarmData[i] += String.valueOf(datagram[s_i + 62 + i * 3]);
        }
        return lettura;
    }

    /**
     * Reads day, month, year and time from the date reply and skips the weekday byte at s_i + 2.
     * If the device clock differs from the phone by more than one hour, the field shows the phone
     * time with an error; otherwise it shows the device time greyed out.
     */
    private void parseDate_Time_Datagram(byte[] datagram, int s_i) {
        // delta (un'ora) in millisecondi
        int millisPerHour = 3600 * 1000;

        String giorno_del_mese = String.valueOf(datagram[s_i + 1]);
        String mese = String.valueOf(datagram[s_i + 3]);
        String anno = String.valueOf(datagram[s_i + 4]);
        String ore = String.valueOf(datagram[s_i + 5]);
        String minuti = String.valueOf(datagram[s_i + 6]);
        String secondi = String.valueOf(datagram[s_i + 7]);
        // Create a Date object from a string
        String data_read = giorno_del_mese + "/" + mese + "/" + anno + " " + ore + ":" + minuti + ":" + secondi;

        Date now = Calendar.getInstance().getTime();
        // The built string may hold single digits such as "5/3/24 9:7:0", which SimpleDateFormat's
        // default lenient parsing accepts; both times use the phone's default time zone.
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss");

        try {
            Date read_Date = dateFormat.parse(data_read);

            double difference = (double) now.getTime() - (double) read_Date.getTime();
            // For example, a device at 10:00 and a phone at 11:30 differ by 1.5 hours, which is
            // over 1, so the error is shown; a 59-minute gap is accepted.
            if (Math.abs(difference / millisPerHour) > 1) {
                //SET ERROR
                txtDataOra.setText(dateFormat.format(now));
                txtDataOra.setError(getResources().getString(R.string.Reading_TX3_Error_Data_Ora));
                txtDataOra.setTextColor(Color.RED);
            } else {
                txtDataOra.setText(dateFormat.format(read_Date));
                txtDataOra.setError(null);
                txtDataOra.setTextColor(getResources().getColor(R.color.colorTextDisabled));
            }
        } catch (ParseException e) {
            // On a parse failure the trace is printed and the date field keeps its previous
            // content.
            e.printStackTrace();
        }
    }

    private void parseSerial_Datagram(byte[] datagram, int s_i) {

        // A new array on each successful read, so the next write uses the latest serial.
        serial_number = new byte[4];
        serial_number[0] = datagram[s_i + 1];
        serial_number[1] = datagram[s_i + 2];
        serial_number[2] = datagram[s_i + 3];
        serial_number[3] = datagram[s_i + 4];
    }

    /**
     * Needs AlarmFlags from parsingDatagram; bits 0 to 5 map to magnetic, removal, sensor, leak,
     * reverse flow and battery, in that order.
     */
    private void checkErrors() {

        if (AlarmFlags[0] == 1) { // allarme magnetico
            setErrorCheckBox(ckAllarmeMagnetico, true);
        } else
            setErrorCheckBox(ckAllarmeMagnetico, false);

        if (AlarmFlags[1] == 1) { // allarme rimozione
            setErrorCheckBox(ckAllarmeRimozione, true);
        } else
            setErrorCheckBox(ckAllarmeRimozione, false);

        if (AlarmFlags[2] == 1) { // allarme sensore
            setErrorCheckBox(ckAllarmeSensore, true);
        } else
            setErrorCheckBox(ckAllarmeSensore, false);

        if (AlarmFlags[3] == 1) { // allarme perdita
            setErrorCheckBox(ckAllarmePerdita, true);
        } else
            setErrorCheckBox(ckAllarmePerdita, false);

        if (AlarmFlags[4] == 1) { // allarme flusso inverso
            setErrorCheckBox(ckAllarmeFlusso, true);
        } else
            setErrorCheckBox(ckAllarmeFlusso, false);

        if (AlarmFlags[5] == 1) { // allarme batteria
            setErrorCheckBox(ckAllarmeBatteria, true);
        } else
            setErrorCheckBox(ckAllarmeBatteria, false);
    }


    /* **************************************************************
            UI dell'applicazione
     ****************************************************************/

    private void setupSpinner() {
        // Entry 0 is the placeholder and entries 1 to 3 are the K options in the order
        // prepareDatagram and validateK expect, so positions and array indices match.
        ArrayList<String> indiceK = new ArrayList<>();
        indiceK.add(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[0]);
        indiceK.add(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[1]);
        indiceK.add(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[2]);
        indiceK.add(getResources().getStringArray(R.array.ConfigActivity_IndiceK)[3]);
        spinnerIndiceK = (Spinner) findViewById(R.id.spIndiceK);
        // Drop-down rows come from R.layout.row, reusing convertView when Android passes one, and
        // are drawn in black.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, indiceK) {
            @Override
            public boolean isEnabled(int position) {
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
                    LayoutInflater chiLayout = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = chiLayout.inflate(R.layout.row, null);
                }
                // RESA DEL TESTO DELLE VOCI FATTA CON TEXTVIEW
                TextView tv = (TextView) v.findViewById(R.id.spinnerTarget);
                tv.setTextColor(Color.BLACK);
                tv.setText(indiceK.get(position));
                return v;
            }
        };
        spinnerIndiceK.setAdapter(adapter);
        spinnerIndiceK.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                // During the initial read and the first automatic callback the choice is checked
                // against the type; later user picks turn blue and clear the hidden error, and
                // validateInput checks K again before a write.
                if (!isReading && !isFirstSpinner1) {
                    ((TextView) parent.getChildAt(0))
                            .setTextColor(getResources().getColor(R.color.colorBlueHover));
                    ((TextView) findViewById(R.id.tvInvisibleErrorIndiceK)).setError(null);
                } else {
                    ((TextView) parent.getChildAt(0))
                            .setTextColor(getResources().getColor(R.color.colorBlackText));

                    // Validate K
                    validateK(txtTipo.getText().toString());
                }
                isFirstSpinner1 = false;

                // lunghezza massima del contatore in base all'indice K
                InputFilter[] filter = new InputFilter[1];
                // Digit limits: position 1 allows 9, position 2 allows 10 and position 3 allows
                // 11; position 0 keeps the last filter.
                int max = 0;
                if (i == 1) {
                    max = 9;
                } else if (i == 2) {
                    max = 10;
                } else if (i == 3) {
                    max = 11;
                }

                if (max != 0) {
                    filter[0] = new InputFilter.LengthFilter(max);
                    txtRevCounter.setFilters(filter);
                    // setFilters does not cut text already in the field, so it is truncated by
                    // hand, keeping the leading digits: "123456789012" at position 2 becomes
                    // "1234567890".
                    if (txtRevCounter.getText().toString().length() > max) {
                        String text = txtRevCounter.getText().toString().substring(0, max);
                        txtRevCounter.setText(text);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    // Impostazione txtField
    private void setupTextBox() {

        txtRevCounter = (EditText) findViewById(R.id.etRevolutionCounter);
        txtFasciaOraria = (EditText) findViewById(R.id.etFasciaOraria);
        txtFrequenzaInvio = (EditText) findViewById(R.id.etFrequenzaInvio);
        txtGiornoStorico = (EditText) findViewById(R.id.etGiornoStorico);
        txtDataOra = (EditText) findViewById(R.id.etDataOra);

        txtTipo = (EditText) findViewById(R.id.etTipo);
        // Opens the type picker with request code 1, passing whether NFC is missing and the
        // current type code, which is -1 for the placeholder.
        txtTipo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, GRD_LI_SetTypeActivity.class);
                Bundle b = new Bundle();
                if (mNfcAdapter == null) b.putInt("isnfcnull", 1);
                else b.putInt("isnfcnull", 0);
                b.putInt("type", getTypeFromText(txtTipo.getText().toString()));
                intent.putExtras(b);
                startActivityForResult(intent, 1);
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


        // The saved choice is restored before the group listener is attached, so restoring does
        // not write the preference again; only 0, 1 and 2 are ever stored.
        preferences = getPreferences(Context.MODE_PRIVATE);
        int pref_Criptaggio = preferences.getInt("Preference_Criptaggio", 0);
        if (pref_Criptaggio != 0) {
            if (pref_Criptaggio == 1)
                radio_CriptatoGlobale.setChecked(true);
            else if (pref_Criptaggio == 2)
                radio_CriptatoIndividuale.setChecked(true);
        } else
            radio_NonCriptato.setChecked(true);

        // Switching between Walk-By and AMR resets the dependent fields through modeWalkBy or
        // modeAMR.
        radioGroup_WalkAMR.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (radio_AMR.isChecked())
                    modeAMR();
                else
                    modeWalkBy();
            }
        });

        // Each change of the encryption radio is saved at once, so the next visit starts with the
        // same choice.
        radioGroup_Criptaggio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                SharedPreferences.Editor editor = preferences.edit();
                if (radio_NonCriptato.isChecked())
                    editor.putInt("Preference_Criptaggio", 0);
                else if (radio_CriptatoGlobale.isChecked())
                    editor.putInt("Preference_Criptaggio", 1);
                else
                    editor.putInt("Preference_Criptaggio", 2);
                editor.apply();
            }
        });

    }

    /**
     * The label names the action a press will do: unblock for a blocked tag, block otherwise. With
     * no tag it is left as it is.
     */
    private void updateBtnBlock() {
        if (GRDUtils.tag != null) {
            Button btn = (Button) findViewById(R.id.btnBlock);
            if (GRDUtils.tag.isBlocked) {
                btn.setText(getResources().getString(R.string.Config_btnUnblock));
            } else {
                btn.setText(getResources().getString(R.string.Config_btnBlock));
            }
        }
    }


    /**
     * An empty error string shows the error icon without a message; the two-argument form with
     * null removes both message and icon.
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

    /**
     * Passes only with a chosen type, a K position that fits the type, an archive day of at most
     * 28 (an empty one becomes "0") and a non-empty counter. For example, a day of "31" marks the
     * field and returns false.
     */
    private boolean validateInput() {
        boolean resp = false;
        if (txtTipo.getText().toString().equals(getResources().getString(R.string.ConfigLanciaImpulsiActivity_TipoEmpty))) {
            txtTipo.setError(getResources().getString(R.string.Config_Error_EmptyField));
            txtTipo.setTextColor(Color.RED);
        } else if (validateK(txtTipo.getText().toString())) {
            if (txtGiornoStorico.getText().toString().isEmpty()) {
                txtGiornoStorico.setText("0");
            } else {
                if (Integer.parseInt(txtGiornoStorico.getText().toString()) > 28) {
                    txtGiornoStorico.setError(getResources().getString(R.string.Reading_TX3_Error_Giorno));
                    return resp;
                }
            }
            if (txtRevCounter.getText().toString().isEmpty()) {
                txtRevCounter.setError(getResources().getString(R.string.Reading_TX3_Error_RevCounter));
            } else
                resp = validateRevCounter();
        }


        return resp;
    }

    /**
     * Always true, so counter input rests on the emptiness check and the spinner's length filter.
     */
    private boolean validateRevCounter() {
        return true;
    }

    private boolean validateK(String text) {
        int type;
        // Marks from earlier checks are cleared first, so a passing check leaves no stale error on
        // the spinner.
        TextView errorText = (TextView) spinnerIndiceK.getSelectedView();
        TextView invisible = (TextView) findViewById(R.id.tvInvisibleErrorIndiceK);
        invisible.setError(null);
        errorText.setError(null);
        errorText.setTextColor(Color.BLACK);
        type = getTypeFromText(text);
        // Only the placeholder or an unrecognised type (-1) skips the check. Known types must
        // match the table also used in onActivityResult.
        if (type <= 0) {
            return true;
        }
        try {
            // Each branch returns false when the selected position differs from the one the type
            // needs, marking the spinner text and focusing a hidden TextView so the message pops
            // up.
            if (!(type == GRDUtils.LI_TYPE_GMDM_AC || type == GRDUtils.LI_TYPE_GMDM_AF || type == GRDUtils.LI_TYPE_GMB ||
                    type == GRDUtils.LI_TYPE_CPR_M3_AF || type == GRDUtils.LI_TYPE_CPR_M3_AC)) {
                if (!(type == GRDUtils.LI_TYPE_WDE_AC_1 || type == GRDUtils.LI_TYPE_WDE_AF_1)) {
                    if (!(type == GRDUtils.LI_TYPE_WDE_AC_2 || type == GRDUtils.LI_TYPE_WDE_AF_2)) {
                        return true;
                    }
                    if (spinnerIndiceK.getSelectedItemPosition() != 3) {
                        errorText.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_100));
                        invisible.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_100));
                        invisible.requestFocus();
                        errorText.setTextColor(Color.RED);
                        return false;
                    }
                } else if (spinnerIndiceK.getSelectedItemPosition() != 2) {
                    errorText.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_10));
                    invisible.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_10));
                    invisible.requestFocus();
                    errorText.setTextColor(Color.RED);
                    return false;
                }
            } else if (spinnerIndiceK.getSelectedItemPosition() != 1) {
                errorText.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_1));
                invisible.setError(getResources().getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_1));
                invisible.requestFocus();
                errorText.setTextColor(Color.RED);
                return false;
            }
            return true;
        } catch (Exception e) {

            // Any exception during the check counts as a failed K.
            return false;
        }
    }

    /**
     * Returns the GRDUtils.LI_TYPE_ code of the known type strings, and -1 for the placeholder or
     * any other text.
     */
    public int getTypeFromText(String t) {
        int i = -1;
        // Comparison is with localized string resources, so the field text must equal the current
        // locale's strings exactly.
        if (!(t.equals(getResources().getString(R.string.ConfigLanciaImpulsiActivity_TipoEmpty)))) {
            if (t.equals(getResources().getString(R.string.Type_gmdm_i_af))) {
                i = GRDUtils.LI_TYPE_GMDM_AF;
            } else if (t.equals(getResources().getString(R.string.Type_gmdm_i_ac))) {
                i = GRDUtils.LI_TYPE_GMDM_AC;
            } else if (t.equals(getResources().getString(R.string.Type_gmb_i))) {
                i = GRDUtils.LI_TYPE_GMB;
            } else if (t.equals(getResources().getString(R.string.Type_wde_k50_af_dn125))) {
                i = GRDUtils.LI_TYPE_WDE_AF_1;
            } else if (t.equals(getResources().getString(R.string.Type_wde_k50_af_dn150_dn200))) {
                i = GRDUtils.LI_TYPE_WDE_AF_2;
            } else if (t.equals(getResources().getString(R.string.Type_wde_k50_ac_dn125))) {
                i = GRDUtils.LI_TYPE_WDE_AC_1;
            } else if (t.equals(getResources().getString(R.string.Type_wde_k50_ac_dn150_dn200))) {
                i = GRDUtils.LI_TYPE_WDE_AC_2;
            } else if (t.equals(getResources().getString(R.string.Type_cpr_m3_af))) {
                i = GRDUtils.LI_TYPE_CPR_M3_AF;
            } else if (t.equals(getResources().getString(R.string.Type_cpr_m3_ac))) {
                i = GRDUtils.LI_TYPE_CPR_M3_AC;
            }
        }
        return i;
    }

    public void setActionBar() {
        // IMPOSTAZIONI FLACCHETTE IN ALTO
        ActionBar actionBar = getActionBar();
        // Replaces the action bar with a custom layout whose back and help buttons use an icon
        // font from the assets.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar);
        ((TextView) findViewById(R.id.action_bar_title)).setText(R.string.ConfigTX3Activity_Title);
        // The bar's back button sets goBack like the back key, then finishes without going through
        // onBackPressed.
        Button b = (Button) findViewById(R.id.back);
        Typeface icon = Typeface.createFromAsset(getAssets(), GRDUtils.FONT_PATH);
        b.setTypeface(icon);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GRDUtils.goBack = true;
                finish();
            }
        });
        // Help opens the documentation screen at the path in DocActivity_TX3URL.
        Button b1 = (Button) findViewById(R.id.menu);
        b1.setText(R.string.btn_help);
        b1.setTypeface(icon);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, GRD_DocActivity.class);
                intent.putExtra("path", getResources().getString(R.string.DocActivity_TX3URL));
                startActivity(intent);
            }
        });
    }

    /**
     * Clears only the type and K error marks; alarm boxes and the date and day fields keep theirs.
     */
    public void clearError() {
        txtTipo.setError(null);
        txtTipo.setTextColor(Color.BLACK);
        TextView invisible = (TextView) findViewById(R.id.tvInvisibleErrorIndiceK);
        invisible.setError(null);
        TextView errorText = (TextView) spinnerIndiceK.getSelectedView();
        errorText.setError(null);

    }


    /* **************************************************************
            Funzioni di supporto per l'applicazione
     ****************************************************************/

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only adapter state changes are handled: a disabled adapter shows a red status and an
            // enabled one shows the normal color.
            final String action = intent.getAction();
            if (action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
                if (!mNfcAdapter.isEnabled()) { // DISABILITATO
                    GRDUtils.nfcStatus = getString(R.string.statusNFCDisable);
                } else {
                    GRDUtils.nfcStatus = getString(R.string.statusNFCEnable);
                }
                writeStatus(!mNfcAdapter.isEnabled(), GRDUtils.nfcStatus);
            }
        }
    };


    /**
     * Status bar at the bottom of the form; writeStatus is the only method that changes its text.
     */
    private TextView mTextView;

    /**
     * Background encodes the kind of message: transparent for empty text, red for errors, blue
     * otherwise.
     */
    public void writeStatus(boolean isError, String text) {
        if (text.equals("")) {
            mTextView.setBackgroundColor(Color.TRANSPARENT);
        } else if (isError) {
            mTextView.setBackgroundColor(Color.RED);
        } else {
            mTextView.setBackgroundResource(R.color.colorBlueHover);
        }
        mTextView.setText(text);
    }

    /**
     * Null until the first successful read; popupIsShowing decides whether the back key closes it
     * or leaves the screen.
     */
    PopupWindow pw;
    boolean popupIsShowing = false;

    /**
     * Shows the parsed read text in a scrollable popup sized to 90 percent of the screen.
     */
    private void showpopUp(String text) {


        View popup = getLayoutInflater().inflate(R.layout.popupread, null);
        ((TextView) popup.findViewById(R.id.lblReadText)).setText(text);
        ((TextView) popup.findViewById(R.id.lblReadText)).setMovementMethod(new ScrollingMovementMethod());
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The popup's outside-touch setting is off, so it is closed with its close button or the
        // back key.
        pw = new PopupWindow(popup, (int) (size.x * 0.9), (int) (size.y * 0.9));
        pw.setContentView(popup);
        pw.setOutsideTouchable(false);

        popupIsShowing = true;

        Button close = (Button) popup.findViewById(R.id.btnClose);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pw.dismiss();
                popupIsShowing = false;
            }
        });

        // mostro il popup con un breve ritardo
        Handler handler = new Handler();
        // During the read inside onCreate the anchor view is not attached to a window yet, so
        // showing is posted to run 200 ms later on the UI thread.
        Runnable r = new Runnable() {
            public void run() {
                Log.e("MYNFC", "Show popup******");
                pw.showAtLocation(txtTipo, Gravity.CENTER, 0, 0);
            }
        };
        handler.postDelayed(r, 200);
    }

    //gestione nfc
    private PendingIntent mPendingIntent;
    /**
     * Filled in onCreate and passed to enableForegroundDispatch in onResume, together with
     * mPendingIntent.
     */
    private IntentFilter[] mFilters;
    private String[][] mTechLists;
}

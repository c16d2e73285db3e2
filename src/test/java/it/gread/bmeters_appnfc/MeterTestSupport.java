package it.gread.bmeters_appnfc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import it.gread.bmeters_appnfc.nfc.MyNFCCommand;
import it.gread.bmeters_appnfc.nfc.Protocol;
import it.gread.bmeters_appnfc.standin.StandInMeter;
import it.gread.bmeters_appnfc.utils.GRDUtils;

import static org.robolectric.Shadows.shadowOf;

/** What the screen tests share: NFC on, a stand-in meter scanned by Home, saved settings. */
public class MeterTestSupport {

    /** NFC present and switched on. */
    public static NfcAdapter nfcOn() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** A fresh meter of this type whose tag Home received, as the phone hands a scanned tag. */
    public static StandInMeter scan(byte deviceType) {
        GRDUtils.goBack = false;
        MyNFCCommand.stopReading = false;
        Protocol.DEFAULT_PWD = new byte[]{0, 0, 0, 0};
        nfcOn();
        StandInMeter meter = new StandInMeter(deviceType);
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, meter.tag());
        Robolectric.buildActivity(GRD_HomeActivity.class, intent).setup().pause().stop().destroy();
        return meter;
    }

    /** The 8 hex digit password and 32 hex digit AES key as Settings saves them. */
    public static void saveSettings(String pwd, String aes) {
        RuntimeEnvironment.getApplication().getSharedPreferences(GRDUtils.PREF, Context.MODE_PRIVATE)
                .edit().putString(GRDUtils.PREF_PWD, pwd).putString(GRDUtils.PREF_PWD_AES, aes).commit();
    }

    /** Runs what the screen posted to the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

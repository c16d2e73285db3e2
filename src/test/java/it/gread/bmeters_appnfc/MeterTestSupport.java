package it.gread.bmeters_appnfc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import it.gread.bmeters_appnfc.nfc.MyNFCCommand;
import it.gread.bmeters_appnfc.nfc.Protocol;
import it.gread.bmeters_appnfc.standin.StandInMeter;
import it.gread.bmeters_appnfc.utils.GRDUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

    /** With no password saved, btnBlock sends nothing to the meter and opens Settings. */
    public static void blockWithoutPasswordOpensSettings(Activity a, StandInMeter meter) {
        a.findViewById(R.id.btnBlock).performClick();
        assertEquals(GRD_SettingActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(meter.sets.isEmpty());
    }

    /** With a password saved, btnBlock blocks the meter with it, then unblocks it; the label follows. */
    public static void blockThenUnblock(Activity a, StandInMeter meter) {
        saveSettings("12345678", "");
        Button block = a.findViewById(R.id.btnBlock);
        block.performClick();
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78}, meter.password);
        assertEquals(a.getString(R.string.Config_EndWritePwd), ((TextView) a.findViewById(R.id.status)).getText().toString());
        assertEquals(a.getString(R.string.Config_btnUnblock), block.getText().toString());
        block.performClick();
        assertArrayEquals(new byte[4], meter.password);
        assertEquals(a.getString(R.string.Config_btnBlock), block.getText().toString());
    }
}

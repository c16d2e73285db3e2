/*
 * Tests the TX3 configuration screen against a StandInMeter answering four GETs: EE configuration,
 * clock, revolution counter and wM-Bus serial. Opening the screen reads all four and shows a
 * popup. Write sends the configuration and the counter, plus an AES key when encryption is chosen,
 * either the saved global key or one derived from the serial. Helpers build the replies from the
 * few fields that vary, answer the type picker, and drain the main looper after each click so
 * posted UI updates have run.
 */
package it.gread.bmeters_appnfc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import it.gread.bmeters_appnfc.nfc.Protocol;
import it.gread.bmeters_appnfc.nfc_st.FTMHeaderBuilder.MBFct;
import it.gread.bmeters_appnfc.standin.StandInMeter;
import it.gread.bmeters_appnfc.utils.GRDUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GRD_TX3_ConfigActivityTest {

    /**
     * GetData's 78 data bytes (LEN_GETEEDATA_TX3_H2R - 5): the device type and configuration bytes
     * 1-19 as prepareDatagram writes them (mode C1, hot water, reverse threshold 10 l, window
     * 0x3A, months Jan-Mar, interval 120 s), January's history 12345 at 20-22, the alarm word at
     * 56-59 (magnetic and reverse flow), six alarm records.
     */
    static byte[] config(int k, int days, int history, int aes, int day) {
        // Arrays.copyOf pads with zeros to the full 78 bytes. days is a bitmask with Sunday as bit
        // 0, so 0x3E (bits 1-5) reads as Monday to Friday and 0x7F as all seven days.
        byte[] d = Arrays.copyOf(new byte[]{3, 1, 1, 1, (byte) k, 1, 1, 0x3A, (byte) days, 0, 7, 0, 120,
                1, (byte) history, (byte) aes, (byte) day, 1, 1, 1, 0, 0x30, 0x39}, Protocol.LEN_GETEEDATA_TX3_H2R - 5);
        d[59] = 0x11;
        return d;
    }

    /** A TX3 meter answering the four reads: configuration, clock, forward counter word, serial. */
    static StandInMeter meter(byte[] config, Calendar clock, int forward) {
        // The serial reply 78 56 34 12 is the serial 12345678 that the write test derives its
        // individual key from.
        return MeterTestSupport.scan(Protocol.DEVICE_TYPE_TX3).answer(MBFct.MB_GET_EE_DATA, config)
                .answer(MBFct.MB_GET_DATE_AND_TIME, clock(clock))
                .answer(MBFct.MB_GET_REV_COUNTER, new byte[]{3, (byte) (forward >> 24), (byte) (forward >> 16), (byte) (forward >> 8), (byte) forward, 0, 0, 0, 0})
                .answer(MBFct.MB_GET_WMB_SN, new byte[]{3, 0x78, 0x56, 0x34, 0x12});
    }

    /** Day, weekday from Sunday = 0, month, two-digit year, hour, minute, second. */
    static byte[] clock(Calendar c) {
        return new byte[]{3, (byte) c.get(Calendar.DAY_OF_MONTH), (byte) (c.get(Calendar.DAY_OF_WEEK) - 1),
                (byte) (c.get(Calendar.MONTH) + 1), (byte) (c.get(Calendar.YEAR) % 100),
                (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }

    /** SetData's 60 bytes: the first ones given, the rest zero. */
    static byte[] written(int... first) {
        // Only the leading bytes vary between tests, but expected SETs are compared as whole
        // 60-byte arrays.
        byte[] d = new byte[Protocol.LEN_SETEEDATA_TX3_H2R];
        for (int i = 0; i < first.length; i++)
            d[i] = (byte) first[i];
        return d;
    }

    /** Taps the type box and returns the picker's answer. */
    static void pickType(Activity a, int typeText) {
        a.findViewById(R.id.etTipo).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        // Checks that the tap started the real picker before answering it with RESULT_OK and the
        // type's text.
        assertEquals(GRD_LI_SetTypeActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("type_text", a.getString(typeText)));
    }

    static String popupText() {
        // Runs 300 ms of posted work first, so the delayed popup exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.lblReadText)).getText().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void set(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        MeterTestSupport.idle();
    }

    static void selectK(Activity a, int position) {
        ((Spinner) a.findViewById(R.id.spIndiceK)).setSelection(position);
        MeterTestSupport.idle();
    }

    static int kPosition(Activity a) {
        return ((Spinner) a.findViewById(R.id.spIndiceK)).getSelectedItemPosition();
    }

    static GRD_TX3_ConfigActivity open() {
        GRD_TX3_ConfigActivity a = Robolectric.buildActivity(GRD_TX3_ConfigActivity.class).setup().get();
        // Drains the read the screen starts on opening.
        MeterTestSupport.idle();
        return a;
    }

    /**
     * The form's date format; writeDateSendsThePhonesClock also uses it to parse the sent bytes.
     */
    static final SimpleDateFormat SHOWN = new SimpleDateFormat("dd/MM/yy HH:mm:ss");

    @Test
    public void readOnOpenAndWithReadShowsTheMetersConfigurationCounterClockAndAlarms() {
        Calendar now = Calendar.getInstance();
        // K code 1 (K 10 l), days 0x3E, history on, encryption on, history day 15, and a counter
        // of 1234 under scale bits 01.
        StandInMeter meter = meter(config(1, 0x3E, 1, 1, 15), now, 0x40000000 | 1234);
        GRD_TX3_ConfigActivity a = open();

        String popup = popupText();
        // Each line must be followed by a newline, so a value cannot match as the prefix of a
        // longer one.
        for (String line : new String[]{"wM-Bus mode: C1", "Medium: hot water", "K index: K 10 l",
                "Reverse flow alarm threshold: 10 l", "Transmission interval: 120 s", "AES Enable: encrypted",
                "Time window: 6:00 - 20:00", "Transmission days: Monday, Tuesday, Wednesday, Thursday, Friday",
                "Transmission months: Jan, Feb, Mar", "Send monthly history: Yes", "History day: 15",
                "January: 12345", "Forward counter: 12340 l"})
            assertTrue(line + " in\n" + popup, popup.contains(line + "\n"));
        assertEquals(2, kPosition(a));
        assertEquals("12340", text(a, R.id.etRevolutionCounter));
        TextView date = a.findViewById(R.id.etDataOra);
        assertEquals(SHOWN.format(now.getTime()), date.getText().toString());
        assertNull(date.getError());
        // Alarm byte 0x11 colours magnetic and reverse flow red; battery stays grey.
        assertEquals(Color.RED, ((CheckBox) a.findViewById(R.id.chAllarmeMagnetico)).getCurrentTextColor());
        assertEquals(Color.RED, ((CheckBox) a.findViewById(R.id.chAllarmeFlussoInv)).getCurrentTextColor());
        assertEquals(Color.LTGRAY, ((CheckBox) a.findViewById(R.id.chAllarmeBatteria)).getCurrentTextColor());

        // K 1 l, a clock three hours behind, a counter in litres: Read follows the meter
        Calendar behind = Calendar.getInstance();
        behind.add(Calendar.HOUR_OF_DAY, -3);
        // K 1 l, all days, history and encryption off, history day 0, and an alarm byte cleared.
        byte[] k1 = config(0, 0x7F, 0, 0, 0);
        k1[59] = 0;
        meter.answer(MBFct.MB_GET_EE_DATA, k1).answer(MBFct.MB_GET_DATE_AND_TIME, clock(behind))
                .answer(MBFct.MB_GET_REV_COUNTER, new byte[]{3, 0, 0, 3, 9, 0, 0, 0, 0});
        click(a, R.id.btnRead);
        popup = popupText();
        assertTrue(popup, popup.contains("Transmission days: Sunday, Monday, Tuesday, Wednesday, Thursday, Friday, Saturday\n"));
        assertTrue(popup, popup.contains("Send monthly history: No\n"));
        assertEquals(1, kPosition(a));
        // Counter 0x0309 = 777 under scale bits 00 stays in litres.
        assertEquals("777", text(a, R.id.etRevolutionCounter));
        // Three hours behind is outside the clock tolerance, so the date turns red and gets an
        // error.
        assertEquals(Color.RED, date.getCurrentTextColor());
        assertEquals(a.getString(R.string.Reading_TX3_Error_Data_Ora), date.getError().toString());
        assertEquals(Color.LTGRAY, ((CheckBox) a.findViewById(R.id.chAllarmeMagnetico)).getCurrentTextColor());
    }

    @Test
    public void writeSendsTheFormsConfigurationCounterAndTheKeyDerivedFromTheSerial() throws Exception {
        StandInMeter meter = meter(config(0, 0x3E, 1, 0, 0), Calendar.getInstance(), 5);
        GRD_TX3_ConfigActivity a = open();
        pickType(a, R.string.Type_wde_k50_ac_dn125); // type 6: hot water, K 10 l
        assertEquals(2, kPosition(a));
        set(a, R.id.etRevolutionCounter, "12349");
        set(a, R.id.etGiornoStorico, "10");
        click(a, R.id.chInvioWeekend);
        click(a, R.id.radio_CriptatoIndividuale);
        click(a, R.id.btnWrite);

        // Against the read: weekend adds Sunday and Saturday (0x3E to 0x7F), and individual
        // encryption sets byte 15. History day 10 goes to byte 16, and bytes 9-10 go out as 0x0FFF
        // rather than the read's Jan-Mar.
        assertArrayEquals(written(3, 1, 0, 1, 1, 1, 1, 0x3A, 0x7F, 0x0F, 0xFF, 0, 120, 1, 1, 1, 10, 1, 1, 1),
                meter.lastSet(MBFct.MB_SET_EE_DATA));
        // 1234 tens of litres, bit 30 marking the 10 l unit
        assertArrayEquals(new byte[]{3, 0x40, 0, 0x04, (byte) 0xD2, 0}, meter.lastSet(MBFct.MB_SET_REV_COUNTER));
        // serial 12345678: AES-128 under a zero key of eight zero bytes and its digits
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"));
        byte[] key = aes.doFinal(("\0\0\0\0\0\0\0\0" + "12345678").getBytes("US-ASCII"));
        byte[] expected = new byte[17];
        expected[0] = 3;
        // The SET payload is the device type byte followed by the 16 cipher bytes.
        System.arraycopy(key, 0, expected, 1, 16);
        assertArrayEquals(expected, meter.lastSet(MBFct.MB_SET_AES_KEY));
        assertEquals(a.getString(R.string.Config_EndWrite), text(a, R.id.status));
        // A finished write clears the magnetic alarm shown after the read.
        assertEquals(Color.LTGRAY, ((CheckBox) a.findViewById(R.id.chAllarmeMagnetico)).getCurrentTextColor());
    }

    @Test
    public void writeRefusesNoTypeAKThatDoesNotFitAHistoryDayPast28AndNoCounter() {
        StandInMeter meter = meter(config(1, 0x3E, 1, 0, 0), Calendar.getInstance(), 5);
        GRD_TX3_ConfigActivity a = open();
        click(a, R.id.btnWrite); // the read left the type empty
        assertEquals(a.getString(R.string.Config_Error_EmptyField), ((TextView) a.findViewById(R.id.etTipo)).getError().toString());

        pickType(a, R.string.Type_gmb_i); // needs K 1 l
        // Position 2 (K 10 l) does not fit gmb_i. The error goes on the hidden
        // tvInvisibleErrorIndiceK view, because a Spinner is not a TextView and has no setError.
        selectK(a, 2);
        click(a, R.id.btnWrite);
        assertEquals(a.getString(R.string.ConfigLanciaImpulsiActivity_Error_Tipo_IndiceK_1),
                ((TextView) a.findViewById(R.id.tvInvisibleErrorIndiceK)).getError().toString());

        selectK(a, 1);
        set(a, R.id.etGiornoStorico, "29");
        // 29 is refused as a history day; the next step uses 28.
        click(a, R.id.btnWrite);
        assertEquals(a.getString(R.string.Reading_TX3_Error_Giorno), ((TextView) a.findViewById(R.id.etGiornoStorico)).getError().toString());

        set(a, R.id.etGiornoStorico, "28");
        set(a, R.id.etRevolutionCounter, "");
        click(a, R.id.btnWrite);
        assertEquals(a.getString(R.string.Reading_TX3_Error_RevCounter), ((TextView) a.findViewById(R.id.etRevolutionCounter)).getError().toString());
        assertEquals(a.getString(R.string.Error_InvalidDataInput), text(a, R.id.status));
        // Every refusal came before any SET.
        assertTrue(meter.sets.isEmpty());
    }

    @Test
    public void theGlobalKeyIsWrittenAndAMissingOrFailedKeyStaysAnError() {
        StandInMeter meter = meter(config(0, 0x3E, 1, 1, 0), Calendar.getInstance(), 5);
        GRD_TX3_ConfigActivity a = open();
        pickType(a, R.string.Type_gmb_i);
        click(a, R.id.radio_CriptatoGlobale);
        click(a, R.id.btnWrite); // no key saved
        assertEquals(a.getString(R.string.Error_EmptyPwd), ShadowToast.getTextOfLatestToast());
        // With no key saved, the screen starts the settings screen and sends nothing.
        assertEquals(GRD_SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(meter.sets.isEmpty());

        // Saves no password and a hex global key; the key is written as its 16 bytes after the
        // device type, with 0a-0f becoming 10-15.
        MeterTestSupport.saveSettings("", "000102030405060708090a0b0c0d0e0f");
        click(a, R.id.btnWrite);
        assertArrayEquals(new byte[]{3, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}, meter.lastSet(MBFct.MB_SET_AES_KEY));
        assertEquals(a.getString(R.string.Config_EndWrite), text(a, R.id.status));

        // the meter refuses the key: its own error, not "write done"
        meter.failWith(MBFct.MB_SET_AES_KEY, Protocol.CMD_WRITEEEKO);
        click(a, R.id.btnWrite);
        assertEquals(a.getString(R.string.Error_WriteErrorEE), text(a, R.id.status));

        // an individual key needs the serial of a complete read
        StandInMeter noSerial = meter(config(0, 0x3E, 1, 1, 0), Calendar.getInstance(), 5)
                .failWith(MBFct.MB_GET_WMB_SN, Protocol.CMD_VAROUTRANGE);
        // A second screen reads a meter whose serial GET fails, so no individual key can be
        // derived.
        GRD_TX3_ConfigActivity b = open();
        pickType(b, R.string.Type_gmb_i);
        set(b, R.id.etRevolutionCounter, "5");
        click(b, R.id.radio_CriptatoIndividuale);
        click(b, R.id.btnWrite);
        // The write stops with a toast and sends no SET, not even the configuration.
        assertEquals(b.getString(R.string.ConfigTX3Activity_ErrorEmtpyAES), ShadowToast.getTextOfLatestToast());
        assertTrue(noSerial.sets.isEmpty());
    }

    @Test
    public void blockAndUnblockUseTheSavedPassword() {
        StandInMeter meter = meter(config(0, 0x3E, 1, 0, 0), Calendar.getInstance(), 5);
        GRD_TX3_ConfigActivity a = open();
        // Without a saved password, Block opens settings and toasts Error_EmptyPwd, and the button
        // keeps its Block label.
        MeterTestSupport.blockWithoutPasswordOpensSettings(a, meter);
        assertEquals(a.getString(R.string.Error_EmptyPwd), ShadowToast.getTextOfLatestToast());
        assertEquals(a.getString(R.string.Config_btnBlock), text(a, R.id.btnBlock));

        MeterTestSupport.blockThenUnblock(a, meter);
    }

    @Test
    public void writeDateSendsThePhonesClock() throws Exception {
        StandInMeter meter = meter(config(0, 0x3E, 1, 0, 0), Calendar.getInstance(), 5);
        GRD_TX3_ConfigActivity a = open();
        click(a, R.id.btnWriteDate);
        byte[] c = meter.lastSet(MBFct.MB_SET_DATE_AND_TIME);
        // SimpleDateFormat is lenient by default, so the single-digit fields this concatenation
        // can produce still parse.
        long sent = SHOWN.parse(c[1] + "/" + c[3] + "/" + c[4] + " " + c[5] + ":" + c[6] + ":" + c[7]).getTime();
        // Allows a minute between building the bytes and this check.
        assertTrue(Math.abs(System.currentTimeMillis() - sent) < 60_000);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(sent);
        // c[2] holds the weekday with Sunday = 0.
        assertEquals(day.get(Calendar.DAY_OF_WEEK) - 1, c[2]);
        assertEquals(a.getString(R.string.Config_EndWrite), text(a, R.id.status));
    }

    @Test
    public void amrLocksWeekendOnAndHistoryOffAndTheEncryptionChoiceIsRemembered() {
        StandInMeter meter = meter(config(0, 0x3E, 1, 0, 0), Calendar.getInstance(), 5);
        ActivityController<GRD_TX3_ConfigActivity> screen = Robolectric.buildActivity(GRD_TX3_ConfigActivity.class).setup();
        GRD_TX3_ConfigActivity a = screen.get();
        // AMR forces weekend sending on and history off, and sets a 28800 s interval and a 0:00 -
        // 24:00 window.
        click(a, R.id.radio_AMR);
        CheckBox weekend = a.findViewById(R.id.chInvioWeekend), history = a.findViewById(R.id.chInvioStorico);
        assertTrue(weekend.isChecked() && !weekend.isEnabled());
        assertFalse(history.isChecked() || history.isEnabled());
        assertEquals("28800 s", text(a, R.id.etFrequenzaInvio));
        assertEquals("0:00 - 24:00", text(a, R.id.etFasciaOraria));
        pickType(a, R.string.Type_gmb_i);
        click(a, R.id.radio_CriptatoGlobale);
        MeterTestSupport.saveSettings("", "000102030405060708090a0b0c0d0e0f");
        click(a, R.id.btnWrite);
        // Bytes 11-12 hold 0x7080 = 28800, the AMR interval. Days are 0x7F with the weekend, and
        // history byte 14 and day byte 16 are zero.
        assertArrayEquals(written(3, 1, 0, 0, 0, 2, 1, 0x0C, 0x7F, 0x0F, 0xFF, 0x70, 0x80, 1, 0, 1, 0, 1, 1, 1),
                meter.lastSet(MBFct.MB_SET_EE_DATA));

        // Switching to walk-by enables and checks history again, clears weekend and restores the
        // 6:00 - 20:00 window.
        click(a, R.id.radio_WalkBy);
        assertTrue(history.isChecked() && history.isEnabled() && !weekend.isChecked());
        assertEquals("6:00 - 20:00", text(a, R.id.etFasciaOraria));
        // Destroying this screen and opening a new one shows that the encryption choice outlives
        // the activity.
        screen.pause().stop().destroy();

        GRD_TX3_ConfigActivity again = open();
        assertTrue(((RadioButton) again.findViewById(R.id.radio_CriptatoGlobale)).isChecked());
    }

    @Test
    public void aTagScannedWhileOpenReplacesTheHeldTag() {
        meter(config(0, 0x3E, 1, 0, 0), Calendar.getInstance(), 5);
        ActivityController<GRD_TX3_ConfigActivity> screen = Robolectric.buildActivity(GRD_TX3_ConfigActivity.class).setup();
        StandInMeter other = new StandInMeter(Protocol.DEVICE_TYPE_TX3).answer(MBFct.MB_GET_EE_DATA, config(0, 0x3E, 1, 0, 0))
                .answer(MBFct.MB_GET_DATE_AND_TIME, clock(Calendar.getInstance()))
                .answer(MBFct.MB_GET_REV_COUNTER, new byte[]{3, 0, 0, 0, 42, 0, 0, 0, 0})
                .answer(MBFct.MB_GET_WMB_SN, new byte[]{3, 1, 2, 3, 4});
        // A second meter that was never scanned; its tag is delivered to the open screen as a new
        // NFC intent.
        android.nfc.Tag tag = other.tag();
        screen.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        GRD_TX3_ConfigActivity a = screen.get();
        // The new tag replaces the held one in GRDUtils.currentTag.
        assertSame(tag, GRDUtils.currentTag);
        assertEquals(a.getString(R.string.statusTAGok), text(a, R.id.status));
        click(a, R.id.btnRead);
        // Read now reaches the new meter: its counter 42 under scale bits 00.
        assertEquals("42", text(a, R.id.etRevolutionCounter));
    }
}

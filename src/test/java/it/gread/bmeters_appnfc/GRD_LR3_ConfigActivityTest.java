/*
 * Drives the LR3 configuration screen under Robolectric against a StandInMeter that answers each
 * protocol GET with canned bytes and keeps the SETs it receives in meter.sets. Each test builds
 * its meter first and then calls open(), which stores the screen in the field a that every view
 * helper reads. Tests press buttons and drain the main looper through MeterTestSupport.idle() or
 * frame(). They then compare the form, the read popup and the ordered SET function codes with the
 * bytes the meter got.
 */
package it.gread.bmeters_appnfc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import it.gread.bmeters_appnfc.nfc.Protocol;
import it.gread.bmeters_appnfc.nfc.ProtocolTX3;
import it.gread.bmeters_appnfc.nfc_st.FTMHeaderBuilder.MBFct;
import it.gread.bmeters_appnfc.standin.StandInMeter;

import static it.gread.bmeters_appnfc.nfc_st.FTMHeaderBuilder.MBFct.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GRD_LR3_ConfigActivityTest {
    /**
     * Device type byte that starts every GET reply built here and every expected SET payload
     * checked below.
     */
    static final byte LR3 = Protocol.DEVICE_TYPE_LR3;
    /**
     * Meter of the running test; setFcts() and the lastSet checks read what it received.
     */
    StandInMeter meter;
    /**
     * Screen under test, assigned by open(); every helper that looks up views goes through it, so
     * open() must run first.
     */
    GRD_LR3_ConfigActivity a;

    /** A GET's data bytes (the parsers read them from reply index 6): the device type, then b, then zeros. */
    static byte[] data(int len, int... b) {
        // len counts the type byte too: data(5, 0x11, 0x22, 0x33, 0x44) fills all five bytes, and
        // a len below b.length + 1 throws ArrayIndexOutOfBoundsException in the loop.
        byte[] d = new byte[len];
        d[0] = LR3;
        for (int i = 0; i < b.length; i++)
            d[i + 1] = (byte) b[i];
        return d;
    }

    /** Puts n bytes first, first + 1, ... at index at. */
    static byte[] fill(byte[] d, int at, int n, int first) {
        // Chained calls lay out several fields in one reply: lr3()'s ABP reply gets 4 bytes 01-04
        // at 1, 16 bytes 10-1F at 5, then 16 bytes 20-2F at 21, which fills all 37 bytes.
        for (int i = 0; i < n; i++)
            d[at + i] = (byte) (first + i);
        return d;
    }

    /** The same bytes as the form shows them: "30-31-...". */
    static String hex(int first, int n) {
        StringBuilder s = new StringBuilder();
        // Uppercase two-digit hex joined by dashes: hex(0x30, 3) gives "30-31-32", the text the
        // form shows for bytes written by fill(..., 0x30).
        for (int i = 0; i < n; i++)
            s.append(i == 0 ? "" : "-").append(String.format("%02X", first + i));
        return s.toString();
    }

    /** The date GET's data: day, weekday, month, year, hour, minute, second. */
    static byte[] date(Calendar c) {
        // Calendar months start at 0 and DAY_OF_WEEK counts Sunday as 1, hence the +1 and -1,
        // which give a 1-based month and Sunday = 0; YEAR % 100 keeps only the last two digits.
        return data(8, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.DAY_OF_WEEK) - 1, c.get(Calendar.MONTH) + 1,
                c.get(Calendar.YEAR) % 100, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    /** A scanned LR3 meter answering all twelve GETs, in ABP or OTAA mode, its clock right. */
    static StandInMeter lr3(boolean abp) {
        // The TX reply's last two bytes 0xA8C0 = 43200 give the "Transmission interval: 43200 s"
        // line. The error reply's 0x0898 = 2200 gives the battery threshold, and the LoRa-ext
        // reply's 0x003C = 60 the link-check timeout. Of the replies only the LoRa one depends on
        // abp: its byte after the type is 1 for ABP, 0 for OTAA.
        return MeterTestSupport.scan(LR3)
                .answer(MB_GET_LORA_PAR, data(14, abp ? 1 : 0))
                .answer(MB_GET_DATE_AND_TIME, date(Calendar.getInstance()))
                .answer(MB_GET_WMB_SN_RF, data(5, 0x11, 0x22, 0x33, 0x44))
                .answer(MB_GET_REV_COUNTER, data(9, 0x40, 0, 0x04, 0xD2))     // scale x10, 1234
                .answer(MB_GET_MTR_PAR, data(5, 1, 1, ProtocolTX3.MEDIUM_AC))  // active, K 10 l
                .answer(MB_GET_TX_PAR, data(9, 0x0C, 0x3E, 0x0F, 0xFF, 0xA8, 0xC0))
                .answer(MB_GET_ERROR_PAR, data(9, 1, 2, 3, 0, 0, 0, 0x08, 0x98))
                .answer(MB_GET_LORAEXT_PAR, data(7, 1, 1, 0, 2, 0x00, 0x3C))
                .answer(MB_GET_ERR_DATA, data(29, 0, 0, 0, 0x21))              // magnetic, battery
                .answer(MB_GET_ABP_PAR, fill(fill(fill(data(37), 1, 4, 0x01), 5, 16, 0x10), 21, 16, 0x20))
                .answer(MB_GET_WMB_SN, fill(data(17), 9, 8, 0x30))
                .answer(MB_GET_OTAA_PAR, fill(fill(data(25), 1, 8, 0x40), 9, 16, 0x50));
    }

    GRD_LR3_ConfigActivity open() {
        // setup() runs create, start and resume and lays the views out, so the screen can be
        // tapped at once; the result is also kept in a for the helpers.
        return a = Robolectric.buildActivity(GRD_LR3_ConfigActivity.class).setup().get();
    }

    void click(int id) {
        // Draining the looper here means anything the click posted to the UI thread has run before
        // the test asserts.
        a.findViewById(id).performClick();
        MeterTestSupport.idle();
    }

    /** Lets the delayed popup show and a frame be laid out, as between two taps on a phone. */
    static void frame() {
        // Advances 300 ms of virtual time on the main looper; without it getLatestPopupWindow()
        // would find no popup yet, because the popup is posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    String status() {
        return text(R.id.status);
    }

    List<MBFct> setFcts() {
        // Function codes in the order the meter received them, so tests check both which SETs went
        // out and their sequence.
        List<MBFct> l = new ArrayList<>();
        for (StandInMeter.Set s : meter.sets)
            l.add(s.fct);
        return l;
    }

    /** Taps the type field, then the radio in the real type picker, and hands its result back. */
    void pickType(int radioId) {
        a.findViewById(R.id.etTipo).performClick();
        // The tap only records the started intent; getNextStartedActivityForResult consumes it, so
        // a later pickType finds its own intent.
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        // The real picker is built from that intent, so the radio and the result it sets are the
        // app's own rather than a hand-made answer.
        GRD_LI_SetTypeActivity picker = Robolectric.buildActivity(GRD_LI_SetTypeActivity.class, i).setup().get();
        picker.findViewById(radioId).performClick();
        // Passes the picker's result code and intent to the screen as its activity result.
        shadowOf(a).receiveResult(i, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        MeterTestSupport.idle();
    }

    /**
     * The reset countdown is a java.util.Timer ticking each real second from 20: after the first
     * tick it is cut to its last second, then the date check it posts runs.
     */
    void endCountdown() throws InterruptedException {
        // Turns true only once the status shows lr_Wait with 20; before that, a status without
        // wait text must not end the loop.
        boolean counting = false;
        // 600 polls of about 50 ms allow roughly 30 s of wall-clock time, more than the 20 real
        // seconds of an uncut countdown.
        for (int i = 0; i < 600; i++) {
            MeterTestSupport.idle();
            boolean wait = false;
            // Every lr_Wait text from 1 to 20 is tried, because which second is showing depends on
            // when the timer thread last ticked.
            for (int n = 1; n <= 20; n++)
                wait |= status().equals(a.getString(R.string.lr_Wait, n));
            if (status().equals(a.getString(R.string.lr_Wait, 20)))
                counting = true;
            else if (counting && !wait)
                return;
            // Once counting, the screen's wait field is cut to 1, so the test does not sleep
            // through all 20 s.
            if (counting && a.wait > 1)
                a.wait = 1;
            Thread.sleep(50);
        }
        fail("the countdown did not end: " + status());
    }

    void assertAlarm(int id, boolean on) {
        // An alarm shows as an error on the checkbox together with red text, and a clear one as no
        // error with light grey text; both must agree.
        CheckBox c = a.findViewById(id);
        assertEquals(on, c.getError() != null);
        assertEquals(on ? Color.RED : Color.LTGRAY, c.getCurrentTextColor());
    }

    @Test
    public void readFillsTheFormAndShowsTheParametersInThePopup() {
        Calendar clock = Calendar.getInstance();
        clock.add(Calendar.MINUTE, -10);
        // The meter's clock is ten minutes behind the phone; the form below shows it with no date
        // error, so this lag is within the screen's tolerance.
        meter = lr3(false).answer(MB_GET_DATE_AND_TIME, date(clock));
        open();
        // The read shows its parameter summary in a delayed popup; frame() lets it appear before
        // it is looked up.
        click(R.id.btnRead);
        frame();

        String popup = ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.lblReadText)).getText().toString();
        // 12340 l comes from count 0x04D2 = 1234 with scale x10, and 43200 s, 2200 and 60 come
        // from the replies built in lr3(). The newline ending the last entry makes sure 60 is the
        // whole value rather than the start of a longer number.
        for (String line : new String[]{"Medium: hot water", "K index: K 10 l", "Forward counter: 12340 l",
                "Transmission interval: 43200 s", "Reverse flow alarm threshold: 10 l", "Leak check time: 48 h",
                "Transmitted VIF: 1000 l", "Battery threshold: 2200", "LoRaWAN class: 1", "LoraMSGPort: 2",
                "LinkChechTimeout: 60\n"})
            assertTrue(line + " in " + popup, popup.contains(line));

        // OTAA follows from the LoRa reply's 0. The Dev field shows the WMB_SN bytes 30-37, and
        // the App and Key fields show the OTAA reply's 40-47 and 50-5F.
        assertTrue(((RadioButton) a.findViewById(R.id.radio_OTAA)).isChecked());
        assertEquals("DevEUI", text(R.id.tvLR3Dev));
        assertEquals(hex(0x30, 8), text(R.id.etLR3Dev));
        assertEquals(hex(0x40, 8), text(R.id.etLR3App));
        assertEquals(hex(0x50, 16), text(R.id.etLR3Key));
        assertTrue(((Switch) a.findViewById(R.id.swActive)).isChecked());
        // Position 2 is K 10 l, from the MTR reply's K byte 1, as the popup's K index line
        // confirms.
        assertEquals(2, ((Spinner) a.findViewById(R.id.spIndiceK)).getSelectedItemPosition());
        // The read does not fill the meter type: the field keeps its placeholder, which is why the
        // next test's first write is refused.
        assertEquals(a.getString(R.string.ConfigLanciaImpulsiActivity_TipoEmpty), text(R.id.etTipo));
        assertEquals("12340", text(R.id.etRevolutionCounter));
        assertEquals(new SimpleDateFormat("dd/MM/yy HH:mm:ss").format(clock.getTime()), text(R.id.etDataOra));
        assertNull(((EditText) a.findViewById(R.id.etDataOra)).getError());
        // Position 1 matches the 43200 s interval the meter reported.
        assertEquals(1, ((Spinner) a.findViewById(R.id.spTxInt)).getSelectedItemPosition());
        // ERR_DATA byte 4 = 0x21 flags magnetic and battery only; the other four checkboxes stay
        // clear.
        assertAlarm(R.id.chAllarmeMagnetico, true);
        assertAlarm(R.id.chAllarmeBatteria, true);
        assertAlarm(R.id.chAllarmeRimozione, false);
        assertAlarm(R.id.chAllarmeSensore, false);
        assertAlarm(R.id.chAllarmePerdita, false);
        assertAlarm(R.id.chAllarmeFlussoInv, false);
    }

    @Test
    public void writeInAbpValidatesThenSendsTheEightSetsAndClearsTheAlarms() {
        meter = lr3(true);
        open();
        click(R.id.btnRead);
        assertAlarm(R.id.chAllarmeMagnetico, true);
        // a read leaves the type to choose: nothing is written
        click(R.id.btnWrite);
        assertEquals(a.getString(R.string.Error_InvalidDataInput), status());
        assertNotNull(((EditText) a.findViewById(R.id.etTipo)).getError());
        assertTrue(meter.sets.isEmpty());

        // Once a type is set the same write is accepted; the spinner change also moves the
        // interval away from the 43200 s that was read.
        pickType(R.id.radio_wde_ac1);
        ((Spinner) a.findViewById(R.id.spTxInt)).setSelection(0);
        // Lets the spinner's selection settle before the write reads it.
        frame();
        a.findViewById(R.id.btnWrite).performClick();
        // the write's thread leaves the views to the UI thread: nothing changed until it runs
        assertAlarm(R.id.chAllarmeMagnetico, true);
        MeterTestSupport.idle();

        assertEquals(a.getString(R.string.Config_EndWrite), status());
        // ABP writes eight SETs in this order, with ABP_PAR carrying the keys and no
        // MB_SEND_RESET, unlike the OTAA write to this ABP meter in the next test.
        assertEquals(Arrays.asList(MB_SET_LORA_PAR, MB_SET_MTR_PAR, MB_SET_REV_COUNTER, MB_SET_ABP_PAR,
                MB_SET_TX_PAR, MB_SET_ERR_PAR, MB_SET_ERR_VAL, MB_SET_LORAEXT_PAR), setFcts());
        assertEquals(1, meter.lastSet(MB_SET_LORA_PAR)[1]);
        assertArrayEquals(new byte[]{LR3, 1, ProtocolTX3.INDICE_K_10L, ProtocolTX3.MEDIUM_AC, 0}, meter.lastSet(MB_SET_MTR_PAR));
        // Counter 12340 at K 10 l goes back out as 1234 = 0x04D2 under scale byte 0x40, the same
        // bytes the meter sent.
        assertArrayEquals(new byte[]{LR3, 0x40, 0, 0x04, (byte) 0xD2, 0}, meter.lastSet(MB_SET_REV_COUNTER));
        // All 37 ABP key bytes round-trip unchanged from the read through the form.
        assertArrayEquals(fill(fill(fill(data(37), 1, 4, 0x01), 5, 16, 0x10), 21, 16, 0x20), meter.lastSet(MB_SET_ABP_PAR));
        // Interval position 0 makes the last two bytes 0x5460 = 21600 instead of the read's 0xA8C0
        // = 43200.
        assertArrayEquals(new byte[]{LR3, 0x0C, 0x7B, 0x0F, (byte) 0xFF, 0x54, 0x60, 0, 0}, meter.lastSet(MB_SET_TX_PAR));
        assertEquals(1, meter.lastSet(MB_SET_ERR_PAR)[1]);
        // The alarm values go out as zeros, and the two alarm checkboxes lit by the read are clear
        // afterwards.
        assertArrayEquals(new byte[]{LR3, 0, 0, 0, 0}, meter.lastSet(MB_SET_ERR_VAL));
        assertAlarm(R.id.chAllarmeMagnetico, false);
        assertAlarm(R.id.chAllarmeBatteria, false);
    }

    @Test
    public void writeInOtaaToAnAbpMeterEndsInTheReset() throws InterruptedException {
        meter = lr3(true);
        open();
        // Switching to OTAA empties the App field (see the switch test), so both OTAA keys are
        // typed again before writing.
        click(R.id.radio_OTAA);
        pickType(R.id.radio_gmdm_af);
        ((EditText) a.findViewById(R.id.etRevolutionCounter)).setText("500");
        ((EditText) a.findViewById(R.id.etLR3App)).setText(hex(0x40, 8));
        ((EditText) a.findViewById(R.id.etLR3Key)).setText(hex(0x50, 16));
        click(R.id.btnWrite);

        // Nine SETs: OTAA_PAR takes ABP_PAR's place, and a reset is added at the end because the
        // meter reported ABP while the form now says OTAA.
        assertEquals(Arrays.asList(MB_SET_LORA_PAR, MB_SET_MTR_PAR, MB_SET_REV_COUNTER, MB_SET_OTAA_PAR,
                MB_SET_TX_PAR, MB_SET_ERR_PAR, MB_SET_ERR_VAL, MB_SET_LORAEXT_PAR, MB_SEND_RESET), setFcts());
        assertEquals(0, meter.lastSet(MB_SET_LORA_PAR)[1]);
        assertArrayEquals(new byte[]{LR3, 0, ProtocolTX3.INDICE_K_1L, ProtocolTX3.MEDIUM_AF, 0}, meter.lastSet(MB_SET_MTR_PAR));
        // 500 l at K 1 l needs no scaling: scale bits 00 and 500 = 0x01F4.
        assertArrayEquals(new byte[]{LR3, 0, 0, 0x01, (byte) 0xF4, 0}, meter.lastSet(MB_SET_REV_COUNTER));
        assertArrayEquals(fill(fill(data(25), 1, 8, 0x40), 9, 16, 0x50), meter.lastSet(MB_SET_OTAA_PAR));
        // The reset starts the countdown, and the date check posted after it decides the status.
        endCountdown();
        // the meter's clock was not set back: the date check finds no reset
        assertEquals(a.getString(R.string.lrResetKo), status());
    }

    @Test
    public void blockThenUnblockWithTheSavedPassword() {
        meter = lr3(true);
        // Saves 12345678 as the password and no AES key.
        MeterTestSupport.saveSettings("12345678", "");
        open();
        // Before any read, Block only shows a toast and sends nothing to the meter.
        click(R.id.btnBlock);
        assertNotNull(ShadowToast.getLatestToast());
        assertTrue(meter.sets.isEmpty());

        // After a read, the shared helper runs the block then unblock sequence with the saved
        // password.
        click(R.id.btnRead);
        MeterTestSupport.blockThenUnblock(a, meter);
    }

    @Test
    public void resetSetsTheDateResetsCountsDownThenOffersToWriteTheDate() throws InterruptedException {
        Calendar old = Calendar.getInstance();
        old.add(Calendar.DAY_OF_MONTH, -3);
        // Only the date GET is answered, with a clock three days behind. After the countdown this
        // old date makes the check report lrResetOk, while the right clock in the OTAA test gives
        // lrResetKo.
        meter = MeterTestSupport.scan(LR3).answer(MB_GET_DATE_AND_TIME, date(old));
        open();
        click(R.id.btnReset);
        assertEquals(Arrays.asList(MB_SET_DATE_AND_TIME, MB_SEND_RESET), setFcts());
        // The reset command carries only the device type byte.
        assertArrayEquals(new byte[]{LR3}, meter.lastSet(MB_SEND_RESET));

        endCountdown();
        assertEquals(a.getString(R.string.lrResetOk), status());
        // The old clock is flagged on the date field, and a dialog offers to write the phone's
        // date.
        assertNotNull(((EditText) a.findViewById(R.id.etDataOra)).getError());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.lrMsgSendResetData), shadowOf(dialog).getMessage().toString());
        // Accepting adds a third SET, the date write, and the status ends at Config_EndWrite.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MeterTestSupport.idle();
        assertEquals(Arrays.asList(MB_SET_DATE_AND_TIME, MB_SEND_RESET, MB_SET_DATE_AND_TIME), setFcts());
        assertEquals(a.getString(R.string.Config_EndWrite), status());
    }

    @Test
    public void writeDateSendsThePhonesClock() {
        meter = MeterTestSupport.scan(LR3);
        open();
        // Floored to whole seconds because the sent time has second resolution. A phone time of
        // 12:00:00.700 goes out as 12:00:00, which would fall before an unfloored start.
        long before = System.currentTimeMillis() / 1000 * 1000;
        click(R.id.btnWriteDate);
        long after = System.currentTimeMillis();

        assertEquals(a.getString(R.string.Config_EndWrite), status());
        byte[] p = meter.lastSet(MB_SET_DATE_AND_TIME);
        assertEquals(8, p.length);
        assertEquals(LR3, p[0]);
        Calendar c = Calendar.getInstance();
        c.clear();
        // Rebuilds the sent time: p[4] is the two-digit year, p[3] the 1-based month, p[1] the
        // day, and p[5] to p[7] the hour, minute and second.
        c.set(2000 + p[4], p[3] - 1, p[1], p[5], p[6], p[7]);
        assertTrue(c.getTimeInMillis() >= before && c.getTimeInMillis() <= after);
        // p[2] holds the weekday with Sunday = 0, checked against the rebuilt date.
        assertEquals(c.get(Calendar.DAY_OF_WEEK) - 1, p[2]);
    }

    @Test
    public void writeRevolutionCounterSendsTheScaledCount() {
        meter = MeterTestSupport.scan(LR3);
        open();
        ((Spinner) a.findViewById(R.id.spIndiceK)).setSelection(3);
        ((EditText) a.findViewById(R.id.etRevolutionCounter)).setText("");
        // An empty counter is refused before any SET.
        click(R.id.btnWriteRevCounter);
        assertEquals(a.getString(R.string.Error_InvalidDataInput), status());
        assertTrue(meter.sets.isEmpty());

        ((EditText) a.findViewById(R.id.etRevolutionCounter)).setText("123456");
        // 123456 l at K 100 l (position 3) becomes 1234; the remaining 56 l are lost to the
        // integer division.
        click(R.id.btnWriteRevCounter);
        assertEquals(a.getString(R.string.Config_EndWrite), status());
        // K 100 l: 1234 with the scale bits 10
        assertArrayEquals(new byte[]{LR3, (byte) 0x80, 0, 0x04, (byte) 0xD2, 0}, meter.lastSet(MB_SET_REV_COUNTER));
    }

    @Test
    public void theAbpOtaaSwitchChangesTheKeyLabelsAndLengths() {
        meter = MeterTestSupport.scan(LR3);
        open();
        // ABP is the starting mode.
        assertEquals("DevAddr", text(R.id.tvLR3Dev));
        ((EditText) a.findViewById(R.id.etLR3App)).setText(hex(1, 17));
        // 17 bytes are typed and 16 are kept: the field holds at most the text of 16 bytes, 47
        // characters, so "-11" is dropped.
        assertEquals(hex(1, 16), text(R.id.etLR3App));

        click(R.id.radio_OTAA);
        assertEquals(Arrays.asList("DevEUI", "AppEUI", "AppKey"),
                Arrays.asList(text(R.id.tvLR3Dev), text(R.id.tvLR3App), text(R.id.tvLR3Key)));
        assertFalse(a.findViewById(R.id.etLR3Dev).isEnabled());
        // Switching mode empties the App field.
        assertEquals("", text(R.id.etLR3App));
        ((EditText) a.findViewById(R.id.etLR3App)).setText(hex(1, 9));
        ((EditText) a.findViewById(R.id.etLR3Key)).setText(hex(1, 17));
        // In OTAA the App field holds 8 bytes and the Key field 16, and Dev is disabled because
        // the read fills it from the serial.
        assertEquals(hex(1, 8), text(R.id.etLR3App));
        assertEquals(hex(1, 16), text(R.id.etLR3Key));

        click(R.id.radio_ABP);
        assertEquals(Arrays.asList("DevAddr", "AppSKey", "NwkSKey"),
                Arrays.asList(text(R.id.tvLR3Dev), text(R.id.tvLR3App), text(R.id.tvLR3Key)));
        assertTrue(a.findViewById(R.id.etLR3Dev).isEnabled());
        ((EditText) a.findViewById(R.id.etLR3Dev)).setText(hex(1, 5));
        // Back in ABP, DevAddr is editable again and holds 4 bytes.
        assertEquals(hex(1, 4), text(R.id.etLR3Dev));
    }

    @Test
    public void theTypePickerSetsTheKIndex() {
        meter = MeterTestSupport.scan(LR3);
        open();
        Spinner k = a.findViewById(R.id.spIndiceK);
        // Each pick replaces the previous type, and the spinner follows every pick rather than
        // keeping the first.
        pickType(R.id.radio_m3_ac);
        assertEquals(a.getString(R.string.Type_cpr_m3_ac), text(R.id.etTipo));
        assertEquals(1, k.getSelectedItemPosition());
        pickType(R.id.radio_wde_af1);
        assertEquals(2, k.getSelectedItemPosition());
        pickType(R.id.radio_wde_ac2);
        assertEquals(3, k.getSelectedItemPosition());
    }
}

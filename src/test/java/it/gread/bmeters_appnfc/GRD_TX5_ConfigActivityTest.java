/*
 * Robolectric tests drive the TX5 configuration screen against a StandInMeter that
 * MeterTestSupport.scan hands to Home. Each test scans a fresh TX1 meter before open(), and saves
 * settings before open() wherever a password or AES key matters. meterWithData chains the byte
 * answers for the info, config, meter data, clock and history reads. The helpers click, idle the
 * main looper and then check the status line, the meter's recorded sets or the keys file, so a
 * write test calls read() first when it needs the boxes to hold the meter's values.
 */
package it.gread.bmeters_appnfc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import it.gread.bmeters_appnfc.nfc.Protocol;
import it.gread.bmeters_appnfc.nfc_st.FTMHeaderBuilder.MBFct;
import it.gread.bmeters_appnfc.standin.StandInMeter;
import it.gread.bmeters_appnfc.utils.GRDUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GRD_TX5_ConfigActivityTest {
    /**
     * The global AES key, 32 hex digits; the write test expects its 16 bytes at config bytes 12 to
     * 27 and in the keys file.
     */
    static final String AES = "00112233445566778899AABBCCDDEEFF";

    /** A TX1 meter answering serial "0000012C", AMR config, meter data, its clock and history. */
    static StandInMeter meterWithData() {
        // Every byte that is not set below stays zero; each index set here is checked by the read
        // test against a box or a popup line.
        StandInMeter meter = MeterTestSupport.scan(StandInMeter.DEVICE_TYPE_TX1);
        // Same length as the config the screen writes back, which the write test asserts.
        byte[] cfg = new byte[Protocol.LEN_SET_CONFIG_TX1];
        cfg[2] = 3;                 // QMax index: 6.3 m³/h
        // Bytes 5, 6 and 7 are the values the AMR choice produces (0, 24, 0x7F), the same ones the
        // AMR test expects in a written datagram.
        cfg[5] = 0;
        cfg[6] = 24;
        cfg[7] = 0x7F;
        // Bit 0 of the LSB and bit 3 of the MSB (bit 11 overall) give the popup line "Jan, Dec".
        cfg[8] = 0x08;              // months MSB: Dec
        cfg[9] = 0x01;              // months LSB: Jan
        cfg[10] = 1;                // send history
        cfg[28] = 15;               // history day
        put(cfg, 32, 14400);        // 28800 s in two-second units
        cfg[36] = 1;                // AMR
        cfg[37] = 1;                // send date/time
        byte[] met = new byte[24];
        put(met, 0, 1234567);       // counter
        put(met, 4, 7);             // backward counter
        met[8] = 0x09;              // magnetic and battery alarms
        put(met, 9, 1000);          // uptime
        // 0x1234 is 4660, the value the popup shows for the last reset.
        met[13] = 0x34;             // last reset, LSB first
        met[14] = 0x12;
        // The popup shows these as 06/05/24, day first.
        met[18] = 24;               // magnetic alarm date: year, month, day
        met[19] = 5;
        met[20] = 6;
        byte[] history = new byte[48];
        // Month i holds (i+1)*100, so January reads 100 and December 1200.
        for (int i = 0; i < 12; i++)
            put(history, i * 4, (i + 1) * 100);
        // The serial is ASCII hex with the byte pairs in reverse order: "2C010000" is shown as
        // "0000012C".
        return meter.answer(MBFct.MB_TX1_GET_INFO, "2C010000".getBytes(StandardCharsets.US_ASCII))
                .answer(MBFct.MB_TX1_GET_CONFIG, cfg).answer(MBFct.MB_TX1_GET_METDATA, met)
                .answer(MBFct.MB_TX1_GET_DATETIME, clock(Calendar.getInstance()))
                .answer(MBFct.MB_TX1_GET_STORICO, history);
    }

    /**
     * Writes the low 32 bits LSB first at b[at..at+3]; for example, 14400 = 0x3840 gives 40 38 00
     * 00 and 1234567 = 0x12D687 gives 87 D6 12 00.
     */
    static void put(byte[] b, int at, int lsbFirst) {
        for (int i = 0; i < 4; i++)
            b[at + i] = (byte) (lsbFirst >> (8 * i));
    }

    /**
     * Seven bytes: second, minute, hour, day, weekday from 0 (Sunday, since DAY_OF_WEEK starts at
     * 1), month 1 to 12 and a two-digit year. The same layout serves as the meter's clock answer
     * and as the expected date write.
     */
    static byte[] clock(Calendar c) {
        return new byte[]{(byte) c.get(Calendar.SECOND), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) (c.get(Calendar.DAY_OF_WEEK) - 1),
                (byte) (c.get(Calendar.MONTH) + 1), (byte) (c.get(Calendar.YEAR) % 100)};
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and listeners are
     * ready for clicks.
     */
    static GRD_TX5_ConfigActivity open() {
        return Robolectric.buildActivity(GRD_TX5_ConfigActivity.class).setup().get();
    }

    /**
     * Idling after the click runs whatever the handler posted to the main thread, so status and
     * sets can be checked straight after.
     */
    static void click(GRD_TX5_ConfigActivity tx5, int id) {
        tx5.findViewById(id).performClick();
        MeterTestSupport.idle();
    }

    static String status(GRD_TX5_ConfigActivity tx5) {
        return ((TextView) tx5.findViewById(R.id.status)).getText().toString();
    }

    /** Read runs on a worker thread: idle the main looper until its result is posted and shown. */
    static String read(GRD_TX5_ConfigActivity tx5) throws InterruptedException {
        click(tx5, R.id.btnRead);
        // Polls for up to 6000 × 5 ms = 30 s, idling each time so the worker's posted result can
        // run and show the popup.
        for (int i = 0; i < 6000 && !tx5.popupIsShowing; i++) {
            Thread.sleep(5);
            MeterTestSupport.idle();
        }
        // Advances the main looper clock by 200 ms so that delayed posts also run before the popup
        // text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(tx5.pw.isShowing());
        return ((TextView) tx5.pw.getContentView().findViewById(R.id.lblReadText)).getText().toString();
    }

    /**
     * The keys file the screen writes and shares, kept in the app-private "keysdir" directory.
     */
    static File keysFile(GRD_TX5_ConfigActivity tx5) {
        return new File(tx5.getDir("keysdir", Context.MODE_PRIVATE), "keyfile.keys");
    }

    @Test
    public void readShowsConfigurationMeterDataAndHistoryFromTheMetersBytes() throws Exception {
        meterWithData();
        GRD_TX5_ConfigActivity tx5 = open();
        String popup = read(tx5);

        assertEquals("0000012C", tx5.txtSerial.getText().toString());
        assertTrue(tx5.radio_AMR.isChecked());
        // The spinner position is one more than the QMax index byte: index 3 selects position 4.
        assertEquals(4, tx5.spinnerQMax.getSelectedItemPosition());
        assertTrue(tx5.cbInvioStorico.isChecked());
        assertEquals("15", tx5.txtGiornoStorico.getText().toString());
        assertTrue(tx5.cbSendDateTime.isChecked());
        assertEquals("1234567", tx5.txtRevCounter.getText().toString());
        // The meter's clock answer was built from the current time, so the date box is expected to
        // carry no error.
        assertNull(tx5.txtDataOra.getError());
        assertEquals(Color.RED, tx5.ckAllarmeMagnetico.getCurrentTextColor());
        assertEquals(Color.RED, tx5.ckAllarmeBatteria.getCurrentTextColor());
        assertEquals(Color.LTGRAY, tx5.ckAllarmePerdita.getCurrentTextColor());
        assertEquals(Color.LTGRAY, tx5.ckAllarmeRimozione.getCurrentTextColor());
        for (String line : new String[]{"AMR\n", "QMax: 6.3 m³/h\n", "Transmission interval: 28800 sec\n",
                "Transmission months: Jan, Dec\n", "Send monthly history: Yes\n", "Backward counter: 7\n",
                "Uptime: 1000\n", "Last reset: 4660\n", "Magnetic alarm date: 06/05/24\n", "January: 100\n", "December: 1200\n"})
            assertTrue(line + " in " + popup, popup.contains(line));
    }

    @Test
    public void writeSendsConfigAndMeterDataWithTheGlobalOrTheSerialsKeyAndSavesEachKey() throws Exception {
        StandInMeter meter = meterWithData();
        // Saved before open() so that the screen can use this password and global key.
        MeterTestSupport.saveSettings("12345678", AES);
        GRD_TX5_ConfigActivity tx5 = open();
        // Reading first fills the boxes, so the write sends back the meter's values.
        read(tx5);
        click(tx5, R.id.radio_CriptatoGlobale);
        click(tx5, R.id.ckSavePwd);
        click(tx5, R.id.btnWrite);

        assertEquals(tx5.getString(R.string.Config_EndWrite), status(tx5));
        byte[] cfg = meter.lastSet(MBFct.MB_TX1_SET_CONFIG);
        assertEquals(Protocol.LEN_SET_CONFIG_TX1, cfg.length);
        // The QMax index read from the meter goes back unchanged.
        assertEquals(3, cfg[2]);
        // Byte 11 is 1 with global encryption, here and in the AMR test.
        assertEquals(1, cfg[11]);
        assertArrayEquals(GRDUtils.hexStringToByteArray(AES), Arrays.copyOfRange(cfg, 12, 28));
        // Expected meter data: the counter LSB first in bytes 0 to 3 and 5 in byte 9, with the
        // rest zero.
        byte[] met = new byte[10];
        put(met, 0, 1234567);
        met[9] = 5;
        assertArrayEquals(met, meter.lastSet(MBFct.MB_TX1_SET_METDATA));

        click(tx5, R.id.radio_CriptatoIndividuale);
        click(tx5, R.id.btnWrite);
        // The individual key is derived from the serial's bytes 0x0000012C.
        byte[] key = GRDUtils.getAESKey(new byte[]{0, 0, 1, 0x2C});
        assertArrayEquals(key, Arrays.copyOfRange(meter.lastSet(MBFct.MB_TX1_SET_CONFIG), 12, 28));
        // Each saving write appends "serial in decimal;key hex": 0x12C is 300, and the global line
        // comes before the individual one.
        assertEquals("300;" + AES + "\n300;" + GRDUtils.byteArrayToHex(key) + "\n",
                new String(Files.readAllBytes(keysFile(tx5).toPath()), StandardCharsets.US_ASCII));
    }

    @Test
    public void aWriteWithoutTheSerialOrRefusedByTheMeterSavesNoKey() {
        StandInMeter meter = MeterTestSupport.scan(StandInMeter.DEVICE_TYPE_TX1);
        GRD_TX5_ConfigActivity tx5 = open();
        tx5.spinnerQMax.setSelection(1);
        tx5.txtRevCounter.setText("10");
        // Individual encryption with no serial read gives an empty key, so the write stops with a
        // toast and no set reaches the meter.
        click(tx5, R.id.radio_CriptatoIndividuale);
        click(tx5, R.id.ckSavePwd);
        click(tx5, R.id.btnWrite);
        assertEquals(tx5.getString(R.string.ConfigTX3Activity_ErrorEmtpyAES), ShadowToast.getTextOfLatestToast());
        assertTrue(meter.sets.isEmpty());

        click(tx5, R.id.radio_NonCriptato);
        // The meter now refuses the config write; the meter data write must not follow, and no key
        // is saved even though ckSavePwd is still checked.
        meter.failWith(MBFct.MB_TX1_SET_CONFIG, Protocol.CMD_WRITEEEKO);
        click(tx5, R.id.btnWrite);
        assertEquals(tx5.getString(R.string.Error_WriteErrorEE), status(tx5));
        assertNull(meter.lastSet(MBFct.MB_TX1_SET_METDATA));
        assertFalse(keysFile(tx5).exists());
    }

    @Test
    public void writeDateSendsThePhonesClock() {
        StandInMeter meter = MeterTestSupport.scan(StandInMeter.DEVICE_TYPE_TX1);
        GRD_TX5_ConfigActivity tx5 = open();
        // Truncated to whole seconds because the sent bytes carry no milliseconds, while `after`
        // needs no truncation.
        long before = System.currentTimeMillis() / 1000 * 1000;
        click(tx5, R.id.btnWriteDate);
        long after = System.currentTimeMillis();

        assertEquals(tx5.getString(R.string.Config_EndWrite), status(tx5));
        byte[] d = meter.lastSet(MBFct.MB_TX1_SET_DATETIME);
        Calendar sent = Calendar.getInstance();
        sent.clear();
        // Rebuilds the sent time from the two-digit year and the 1-based month.
        sent.set(2000 + d[6], d[5] - 1, d[3], d[2], d[1], d[0]);
        assertTrue(sent.getTimeInMillis() >= before && sent.getTimeInMillis() <= after);
        // Comparing with clock(sent) also checks the weekday byte, which the bounds above do not
        // cover.
        assertArrayEquals(clock(sent), d);
    }

    @Test
    public void writeSerialSendsTheNumberLsbFirstAndRefusesAnEmptyBox() {
        StandInMeter meter = MeterTestSupport.scan(StandInMeter.DEVICE_TYPE_TX1);
        GRD_TX5_ConfigActivity tx5 = open();
        // An empty serial box only sets an error on the box and sends nothing.
        click(tx5, R.id.btnWriteSerial);
        assertEquals(tx5.getString(R.string.app_empty), tx5.txtSerial.getError().toString());
        assertTrue(meter.sets.isEmpty());

        tx5.txtSerial.setText("1000");
        click(tx5, R.id.btnWriteSerial);
        assertEquals(tx5.getString(R.string.Config_EndWrite), status(tx5));
        // 1000 is 0x3E8, sent LSB first.
        assertArrayEquals(new byte[]{(byte) 0xE8, 0x03, 0, 0}, meter.lastSet(MBFct.MB_TX1_SET_SERIAL));
    }

    @Test
    public void blockSetsTheSavedPasswordAndUnblockTheDefaultOneWithTheLabelFollowing() {
        StandInMeter meter = MeterTestSupport.scan(StandInMeter.DEVICE_TYPE_TX1);
        MeterTestSupport.saveSettings("12345678", AES);
        GRD_TX5_ConfigActivity tx5 = open();
        Button block = tx5.findViewById(R.id.btnBlock);
        tx5.txtSerial.setText("0000012C");

        click(tx5, R.id.btnBlock);
        // The saved "12345678" is taken as hex digit pairs.
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78}, meter.password);
        assertEquals(tx5.getString(R.string.Config_btnUnblock), block.getText().toString());

        click(tx5, R.id.btnBlock);
        // Unblocking sets four zero bytes, the DEFAULT_PWD that scan installs.
        assertArrayEquals(new byte[]{0, 0, 0, 0}, meter.password);
        assertEquals(tx5.getString(R.string.Config_btnBlock), block.getText().toString());
    }

    @Test
    public void aWrongPasswordIsRetriedWithTheSavedOneAndMarksTheMeterBlocked() {
        StandInMeter meter = MeterTestSupport.scan(StandInMeter.DEVICE_TYPE_TX1);
        // The meter starts blocked with the saved password, not the default one.
        meter.password = new byte[]{0x12, 0x34, 0x56, 0x78};
        MeterTestSupport.saveSettings("12345678", AES);
        GRD_TX5_ConfigActivity tx5 = open();
        tx5.txtSerial.setText("1000");
        click(tx5, R.id.btnWriteSerial);

        // The write goes through on the retry, and the button now offers Unblock.
        assertEquals(tx5.getString(R.string.Config_EndWrite), status(tx5));
        assertArrayEquals(new byte[]{(byte) 0xE8, 0x03, 0, 0}, meter.lastSet(MBFct.MB_TX1_SET_SERIAL));
        assertEquals(tx5.getString(R.string.Config_btnUnblock), ((Button) tx5.findViewById(R.id.btnBlock)).getText().toString());

        // With a saved password the meter does not hold, the write fails and the single earlier
        // set stays the only one.
        MeterTestSupport.saveSettings("87654321", AES);
        click(tx5, R.id.btnWriteSerial);
        assertEquals(tx5.getString(R.string.Error_GenericError), status(tx5));
        assertEquals(1, meter.sets.size());
    }

    @Test
    public void amrAndEncryptionChoicesSetTheBoxesTheDatagramAndAreKept() {
        StandInMeter meter = MeterTestSupport.scan(StandInMeter.DEVICE_TYPE_TX1);
        MeterTestSupport.saveSettings("12345678", AES);
        GRD_TX5_ConfigActivity tx5 = open();
        // AMR fills in a fixed interval, window and weekend sending, and clears and disables
        // history sending.
        click(tx5, R.id.radio_AMR);
        assertEquals("28800 s", tx5.txtFrequenzaInvio.getText().toString());
        assertEquals("0:00 - 24:00", tx5.txtFasciaOraria.getText().toString());
        assertTrue(tx5.cbInvioWeekend.isChecked());
        assertFalse(tx5.cbInvioStorico.isChecked() || tx5.cbInvioStorico.isEnabled());
        // Global encryption forces date/time sending on and locks the box.
        click(tx5, R.id.radio_CriptatoGlobale);
        assertTrue(tx5.cbSendDateTime.isChecked());
        assertFalse(tx5.cbSendDateTime.isEnabled());
        tx5.spinnerQMax.setSelection(1);
        tx5.txtRevCounter.setText("10");
        // Lets the posted spinner selection and text change run before the write.
        MeterTestSupport.idle();
        click(tx5, R.id.btnWrite);

        byte[] cfg = meter.lastSet(MBFct.MB_TX1_SET_CONFIG);
        // Expected AMR bytes; the indices not set here (5, 10, 28) must be zero, and only the
        // listed indices are compared.
        byte[] amr = new byte[38];
        put(amr, 32, 14400);
        amr[6] = 24;
        amr[7] = 0x7F;
        amr[36] = 1;
        amr[37] = 1;
        for (int i : new int[]{5, 6, 7, 10, 28, 32, 33, 34, 35, 36, 37})
            assertEquals("byte " + i, amr[i], cfg[i]);
        assertEquals(1, cfg[11]);

        // A reopened screen keeps the global encryption choice but comes back in walk-by mode with
        // the 6:00 - 20:00 window.
        GRD_TX5_ConfigActivity again = open();
        assertTrue(again.radio_CriptatoGlobale.isChecked());
        assertTrue(again.radio_WalkBy.isChecked());
        assertEquals("6:00 - 20:00", again.txtFasciaOraria.getText().toString());
    }

    @Test
    public void shareSendsTheKeysFilesTextAndDeleteRemovesIt() throws Exception {
        MeterTestSupport.scan(StandInMeter.DEVICE_TYPE_TX1);
        GRD_TX5_ConfigActivity tx5 = open();
        File keys = keysFile(tx5);
        // Written directly so the test does not depend on a prior write.
        Files.write(keys.toPath(), "300;abc\n".getBytes(StandardCharsets.US_ASCII));

        click(tx5, R.id.btnShareKeys);
        // Sharing starts a chooser whose wrapped intent is a plain-text ACTION_SEND carrying the
        // file's contents.
        Intent send = shadowOf(tx5).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("300;abc\n", send.getStringExtra(Intent.EXTRA_TEXT));

        click(tx5, R.id.btnDelKeys);
        assertFalse(keys.exists());
        click(tx5, R.id.btnShareKeys);
        // Once the file is deleted, sharing starts no activity at all.
        assertNull(shadowOf(tx5).getNextStartedActivity());
    }
}

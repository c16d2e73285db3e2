/*
 * Tests the MB3 configuration screen against a StandInMeter. Opening the screen at once reads the
 * EE data and the revolution counter, fills the form and shows a popup; the Leggi, Scrivi and
 * block buttons then read, write and lock the meter. eeData() and counter() build the two GET
 * replies from readable fields, settle() runs posted work for 300 ms of virtual time, and
 * pickType() hands the screen a type the way the picker would. Every test scans its meter before
 * open(), because the read on opening needs it.
 */
package it.gread.bmeters_appnfc;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import it.gread.bmeters_appnfc.nfc.Protocol;
import it.gread.bmeters_appnfc.nfc.ProtocolTX3;
import it.gread.bmeters_appnfc.nfc_st.FTMHeaderBuilder.MBFct;
import it.gread.bmeters_appnfc.standin.StandInMeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GRD_MB3_ConfigActivityTest {

    /** GetData's 12 data bytes: type, 1, K code, medium, primary address, baud rate, reverse threshold, 1, alarm word. */
    static byte[] eeData(int k, int medium, int addr, int baud, int soglia, int alarm) {
        // Byte order follows the parameters; bytes 8-10 stay zero and the alarm word is given only
        // in its last byte, where 0x21 marks magnetic and leak in the read test.
        return new byte[]{Protocol.DEVICE_TYPE_MB3, 1, (byte) k, (byte) medium, (byte) addr, (byte) baud,
                (byte) soglia, 1, 0, 0, 0, (byte) alarm};
    }

    /** getRevolutionCounter's 9 data bytes: device type, forward then backward word (2 scale bits, 30-bit count). */
    static byte[] counter(int forward) {
        // Big-endian with unsigned shifts, so 0x80000000 | 12 splits into 0x80, 0, 0, 0x0C; the
        // backward word is all zero.
        return new byte[]{Protocol.DEVICE_TYPE_MB3, (byte) (forward >>> 24), (byte) (forward >>> 16),
                (byte) (forward >>> 8), (byte) forward, 0, 0, 0, 0};
    }

    static GRD_MB3_ConfigActivity open() {
        GRD_MB3_ConfigActivity a = Robolectric.buildActivity(GRD_MB3_ConfigActivity.class).setup().get();
        // The opening read posts its popup with a delay; settle() lets it show before tests use
        // a.pw.
        settle();
        return a;
    }

    /** Runs what the screen posted, the popup's 200 ms delay included. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static String text(GRD_MB3_ConfigActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void readOnOpenAndWithLeggiFillsPopupAndForm() {
        StandInMeter meter = MeterTestSupport.scan(Protocol.DEVICE_TYPE_MB3);
        // K code 1 is K 10 l (spinner position 2), and counter scale bits 01 multiply 57 by 10,
        // giving the 570 checked below.
        meter.answer(MBFct.MB_GET_EE_DATA, eeData(1, 1, 250, 3, 1, 0x21))
                .answer(MBFct.MB_GET_REV_COUNTER, counter(0x40000000 | 57));
        GRD_MB3_ConfigActivity a = open();
        assertTrue(a.pw.isShowing());
        String popup = ((TextView) a.pw.getContentView().findViewById(R.id.lblReadText)).getText().toString();
        assertTrue(popup, popup.contains(a.getString(R.string.Reading_TX3_Medium_AC)));
        assertTrue(popup, popup.contains(a.getString(R.string.Reading_TX3_IndiceK) + ": K 10 l"));
        assertTrue(popup, popup.contains(a.getString(R.string.Reading_TX3_Soglia_Allarme_Inverso) + ": 10 l"));
        assertTrue(popup, popup.contains(a.getString(R.string.Reading_MB3IndirizzoPrimario) + ": 250"));
        assertTrue(popup, popup.contains(a.getString(R.string.Reading_MB3BoundRate) + ": 3"));
        assertTrue(popup, popup.contains(a.getString(R.string.ConfigTX3Activity_RevolutionCounter_For) + ": 570 l"));
        assertEquals(2, ((Spinner) a.findViewById(R.id.spIndiceK)).getSelectedItemPosition());
        assertEquals("570", text(a, R.id.etRevolutionCounter));
        assertEquals("250", text(a, R.id.etPrimIndex));
        // Alarm 0x21 puts errors on magnetic and leak; removal stays clear.
        assertNotNull(a.ckAllarmeMagnetico.getError());
        assertNotNull(a.ckAllarmePerdita.getError());
        assertNull(a.ckAllarmeRimozione.getError());

        // New replies before Leggi: K code 2 is K 100 l (position 3), medium 0 is cold water, and
        // scale bits 10 turn 12 into 1200.
        meter.answer(MBFct.MB_GET_EE_DATA, eeData(2, 0, 7, 1, 0, 0))
                .answer(MBFct.MB_GET_REV_COUNTER, counter(0x80000000 | 12));
        // Dismissing first makes the text checked below come from the popup of the second read.
        a.pw.dismiss();
        a.findViewById(R.id.btnLeggi).performClick();
        settle();
        String popup2 = ((TextView) a.pw.getContentView().findViewById(R.id.lblReadText)).getText().toString();
        assertTrue(popup2, popup2.contains(a.getString(R.string.Reading_TX3_Medium_AF)));
        assertEquals(3, ((Spinner) a.findViewById(R.id.spIndiceK)).getSelectedItemPosition());
        assertEquals("1200", text(a, R.id.etRevolutionCounter));
        assertEquals("7", text(a, R.id.etPrimIndex));
        // Alarm word 0 clears the magnetic error the first read set.
        assertNull(a.ckAllarmeMagnetico.getError());
    }

    /** The picker's answer, as GRD_LI_SetTypeActivity returns it. */
    static void pickType(GRD_MB3_ConfigActivity a, int type) {
        // Skips the picker screen by calling the result handler directly with request code 1 and
        // the type's text in "type_text", the extra the screen reads.
        a.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("type_text", a.getString(type)));
        settle();
    }

    static GRD_MB3_ConfigActivity openWithForm(StandInMeter meter) {
        // K code 0 and a counter of 5 form a plain starting form; the popup from the opening read
        // is dismissed before the test goes on.
        meter.answer(MBFct.MB_GET_EE_DATA, eeData(0, 0, 1, 1, 2, 0))
                .answer(MBFct.MB_GET_REV_COUNTER, counter(5));
        GRD_MB3_ConfigActivity a = open();
        a.pw.dismiss();
        return a;
    }

    @Test
    public void typePickerSetsTheKIndex() {
        GRD_MB3_ConfigActivity a = openWithForm(MeterTestSupport.scan(Protocol.DEVICE_TYPE_MB3));
        Spinner k = a.findViewById(R.id.spIndiceK);
        // Each pick sets the K position for that type, overriding the one before.
        pickType(a, R.string.Type_wde_k50_af_dn125);
        assertEquals(2, k.getSelectedItemPosition());
        assertEquals(a.getString(R.string.Type_wde_k50_af_dn125), text(a, R.id.etTipo));
        pickType(a, R.string.Type_wde_k50_ac_dn150_dn200);
        assertEquals(3, k.getSelectedItemPosition());
        pickType(a, R.string.Type_cpr_m3_ac);
        assertEquals(1, k.getSelectedItemPosition());
    }

    @Test
    public void scriviWritesTheFormThenTheCounter() {
        StandInMeter meter = MeterTestSupport.scan(Protocol.DEVICE_TYPE_MB3);
        GRD_MB3_ConfigActivity a = openWithForm(meter);
        pickType(a, R.string.Type_wde_k50_ac_dn125);
        ((TextView) a.findViewById(R.id.etRevolutionCounter)).setText("12345");
        ((TextView) a.findViewById(R.id.etPrimIndex)).setText("42");
        // The assertions follow the click with no settle(), so the write and its status are
        // finished by the time performClick returns.
        a.findViewById(R.id.btnScrivi).performClick();

        assertEquals(a.getString(R.string.Config_EndWrite), text(a, R.id.status));
        // Address 42 lands at index 4; the baud byte keeps the 1 read on opening.
        assertArrayEquals(new byte[]{Protocol.DEVICE_TYPE_MB3, 1, ProtocolTX3.INDICE_K_10L, ProtocolTX3.MEDIUM_AC, 42, 1,
                ProtocolTX3.SOGLIA_ALLARME_INVERSO_10L, ProtocolTX3.TEMPO_CONTROLLO_PERDITA, 0, 0, 0, 0},
                meter.lastSet(MBFct.MB_SET_EE_DATA));
        // K 10 l: scale bits 0,1, then 12345 l / 10 = 1234 = 0x4D2
        assertArrayEquals(new byte[]{Protocol.DEVICE_TYPE_MB3, 0x40, 0, 0x04, (byte) 0xD2, 0},
                meter.lastSet(MBFct.MB_SET_REV_COUNTER));
    }

    @Test
    public void scriviRefusesAnInvalidFormAndWritesNothing() {
        StandInMeter meter = MeterTestSupport.scan(Protocol.DEVICE_TYPE_MB3);
        GRD_MB3_ConfigActivity a = openWithForm(meter);
        TextView counter = a.findViewById(R.id.etRevolutionCounter), addr = a.findViewById(R.id.etPrimIndex);
        Spinner k = a.findViewById(R.id.spIndiceK);
        // Each refusal calls the handler directly with a null view; none may send a SET.
        a.btnScrivi(null); // no type
        pickType(a, R.string.Type_gmb_i);
        k.setSelection(3);
        settle();
        a.btnScrivi(null); // K 100 l for a K 1 l type
        k.setSelection(1);
        settle();
        counter.setText("");
        a.btnScrivi(null);
        counter.setText("100");
        // The address must be 0-250: 251, -1 and empty are each refused with an error on the
        // field.
        for (String bad : new String[]{"251", "-1", ""}) {
            addr.setText(bad);
            a.btnScrivi(null);
            assertNotNull(addr.getError());
        }
        assertEquals(a.getString(R.string.Error_InvalidDataInput), text(a, R.id.status));
        assertTrue(meter.sets.isEmpty());

        addr.setText("250");
        a.btnScrivi(null);
        assertEquals(a.getString(R.string.Config_EndWrite), text(a, R.id.status));
        // 250 fits the byte when read unsigned; as a Java byte it is (byte) 250 = -6, hence the
        // cast.
        assertEquals((byte) 250, meter.lastSet(MBFct.MB_SET_EE_DATA)[4]);
    }

    @Test
    public void bloccaBlocksWithTheSavedPasswordThenUnblocks() {
        StandInMeter meter = MeterTestSupport.scan(Protocol.DEVICE_TYPE_MB3);
        GRD_MB3_ConfigActivity a = openWithForm(meter);
        MeterTestSupport.blockWithoutPasswordOpensSettings(a, meter);
        MeterTestSupport.blockThenUnblock(a, meter);
    }

    @Test
    public void aMeterOfAnotherTypeClosesTheScreen() {
        // The scanned tag is a TX3, so the MB3 screen toasts Error_WrongDevice and finishes
        // itself.
        MeterTestSupport.scan(Protocol.DEVICE_TYPE_TX3);
        GRD_MB3_ConfigActivity a = open();
        assertEquals(a.getString(R.string.Error_WrongDevice), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}

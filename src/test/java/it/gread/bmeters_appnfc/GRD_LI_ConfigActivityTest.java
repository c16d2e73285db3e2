/*
 * Exercises GRD_LI_ConfigActivity against a scanned StandInMeter. It covers reading GET_EE_DATA
 * into the form, picking a type that sets the K index, checking every field before a write,
 * writing SET_EE_DATA, blocking, and refusing a meter of another type. Each helper drives the form
 * as the tests need: open sets the meter's answer first, and pickType calls onActivityResult
 * instead of starting the picker. After each change MeterTestSupport.idle runs so that posted work
 * finishes before the asserts.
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

import it.gread.bmeters_appnfc.nfc.Protocol;
import it.gread.bmeters_appnfc.nfc_st.FTMHeaderBuilder.MBFct;
import it.gread.bmeters_appnfc.standin.StandInMeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GRD_LI_ConfigActivityTest {

    /** GetData's 13 data bytes: type, K, weight X, weight Y (2), OUT3, pulse length (2), 1, 0 0 0, alarms. */
    static byte[] eeData(int k, int pesoX, int pesoY, int out3, int durata, int alarm) {
        return new byte[]{Protocol.DEVICE_TYPE_LANCIAIMPULSI, (byte) k, (byte) pesoX, (byte) (pesoY >> 8), (byte) pesoY,
                (byte) out3, (byte) (durata >> 8), (byte) durata, 1, 0, 0, 0, (byte) alarm};
    }

    static GRD_LI_ConfigActivity open(StandInMeter meter) {
        // The screen reads the meter as it opens, so the answer is set first; with null, whatever
        // answer or meter the caller set up stays in place.
        if (meter != null)
            meter.answer(MBFct.MB_GET_EE_DATA, eeData(0, 0, 1, 0, 50, 0));
        GRD_LI_ConfigActivity a = Robolectric.buildActivity(GRD_LI_ConfigActivity.class).setup().get();
        MeterTestSupport.idle();
        return a;
    }

    static void pickType(GRD_LI_ConfigActivity a, int type) {
        // Delivers the type_text extra that the picker returns, without starting the picker.
        a.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("type_text", a.getString(type)));
        MeterTestSupport.idle();
    }

    static void select(GRD_LI_ConfigActivity a, int spinner, int pos) {
        ((Spinner) a.findViewById(spinner)).setSelection(pos);
        MeterTestSupport.idle();
    }

    static int pos(GRD_LI_ConfigActivity a, int spinner) {
        return ((Spinner) a.findViewById(spinner)).getSelectedItemPosition();
    }

    static TextView field(GRD_LI_ConfigActivity a, int id) {
        return a.findViewById(id);
    }

    @Test
    public void readOnOpenAndWithReadFillsTheForm() {
        StandInMeter meter = MeterTestSupport.scan(Protocol.DEVICE_TYPE_LANCIAIMPULSI);
        meter.answer(MBFct.MB_GET_EE_DATA, eeData(1, 5, 1000, 2, 150, 0x05));
        GRD_LI_ConfigActivity a = open(null);
        assertEquals(a.getString(R.string.Config_EndRead), field(a, R.id.status).getText().toString());
        // Spinners show the byte plus one: K 1 lands at position 2, weight X 5 at position 6 and
        // OUT3 2 at position 3.
        assertEquals(2, pos(a, R.id.spIndiceK));
        assertEquals(6, pos(a, R.id.spPesoX));
        assertEquals("1000", field(a, R.id.etPesoY).getText().toString());
        assertEquals(3, pos(a, R.id.spOUT3));
        assertEquals("150", field(a, R.id.etDurataImpulso).getText().toString());
        // Alarm byte 0x05 puts an error on the magnetic and impulse alarms, and 0x0A below puts
        // one on the removal and battery alarms.
        assertNotNull(a.ckAllarmeMagnetico.getError());
        assertNull(a.ckAllarmeRimozione.getError());
        assertNotNull(a.ckAllarmeImpImpulso.getError());
        assertNull(a.ckAllarmeBatteria.getError());

        meter.answer(MBFct.MB_GET_EE_DATA, eeData(2, 9, 65535, 0, 300, 0x0A));
        a.findViewById(R.id.btnRead).performClick();
        MeterTestSupport.idle();
        assertEquals(3, pos(a, R.id.spIndiceK));
        assertEquals(10, pos(a, R.id.spPesoX));
        // 65535, the largest two-byte value, comes back whole for weight Y.
        assertEquals("65535", field(a, R.id.etPesoY).getText().toString());
        assertEquals(1, pos(a, R.id.spOUT3));
        assertEquals("300", field(a, R.id.etDurataImpulso).getText().toString());
        assertNull(a.ckAllarmeMagnetico.getError());
        assertNotNull(a.ckAllarmeRimozione.getError());
        assertNotNull(a.ckAllarmeBatteria.getError());
    }

    @Test
    public void typePickerSetsTheKIndex() {
        GRD_LI_ConfigActivity a = open(MeterTestSupport.scan(Protocol.DEVICE_TYPE_LANCIAIMPULSI));
        pickType(a, R.string.Type_wde_k50_ac_dn125);
        assertEquals(2, pos(a, R.id.spIndiceK));
        assertEquals(a.getString(R.string.Type_wde_k50_ac_dn125), field(a, R.id.etTipo).getText().toString());
        pickType(a, R.string.Type_wde_k50_af_dn150_dn200);
        assertEquals(3, pos(a, R.id.spIndiceK));
        pickType(a, R.string.Type_gmdm_i_af);
        assertEquals(1, pos(a, R.id.spIndiceK));
    }

    /** A form that passes: WDE-K50 AF DN125 (K 10 l), weight X 100 l, Y 250, OUT3 alarm, 200 ms. */
    static void fillValidForm(GRD_LI_ConfigActivity a) {
        pickType(a, R.string.Type_wde_k50_af_dn125);
        select(a, R.id.spPesoX, 7);
        select(a, R.id.spOUT3, 3);
        field(a, R.id.etPesoY).setText("250");
        field(a, R.id.etDurataImpulso).setText("200");
    }

    @Test
    public void writeSendsTheForm() {
        StandInMeter meter = MeterTestSupport.scan(Protocol.DEVICE_TYPE_LANCIAIMPULSI);
        GRD_LI_ConfigActivity a = open(meter);
        fillValidForm(a);
        a.findViewById(R.id.btnWrite).performClick();
        assertEquals(a.getString(R.string.Config_EndWrite), field(a, R.id.status).getText().toString());
        // Positions map back to bytes minus one: K position 2 gives 1, weight X position 7 gives 6
        // and OUT3 position 3 gives 2. Weight Y 250 and pulse length 200 go as two bytes each,
        // high byte first, and the last byte is 0.
        assertArrayEquals(new byte[]{Protocol.DEVICE_TYPE_LANCIAIMPULSI, 1, 6, 0, (byte) 250, 2, 0, (byte) 200, 1, 0, 0, 0, 0},
                meter.lastSet(MBFct.MB_SET_EE_DATA));
    }

    @Test
    public void writeRefusesEachInvalidField() {
        StandInMeter meter = MeterTestSupport.scan(Protocol.DEVICE_TYPE_LANCIAIMPULSI);
        GRD_LI_ConfigActivity a = open(meter);
        // Calls the write handler directly, with a null view.
        a.btnWrite(null); // the form as read: no type, placeholders
        assertEquals(a.getString(R.string.Error_InvalidDataInput), field(a, R.id.status).getText().toString());

        fillValidForm(a);
        TextView y = field(a, R.id.etPesoY), d = field(a, R.id.etDurataImpulso);
        // Each refused weight Y leaves an error on its field: empty, zero, and 65536, which no
        // longer fits in two bytes.
        for (String bad : new String[]{"", "0", "65536", "255"}) { // 255: not a multiple of 10 for K 10 l
            y.setText(bad);
            a.btnWrite(null);
            assertNotNull(bad, y.getError());
        }
        select(a, R.id.spIndiceK, 3);
        y.setText("250"); // K 100 l wants a multiple of 100
        a.btnWrite(null);
        assertNotNull(y.getError());
        select(a, R.id.spIndiceK, 2);
        // Pulse lengths 49 and 301 are refused, while 50 passes below.
        for (String bad : new String[]{"", "49", "301"}) {
            d.setText(bad);
            a.btnWrite(null);
            assertNotNull(bad, d.getError());
        }
        d.setText("50");
        // These refusals are not asserted one by one; the empty meter.sets check further down
        // shows that none of them wrote.
        select(a, R.id.spIndiceK, 1); // K 1 l for a K 10 l type
        a.btnWrite(null);
        select(a, R.id.spIndiceK, 0);
        a.btnWrite(null);
        select(a, R.id.spIndiceK, 2);
        // Weight X positions 2 and 0 are refused for this type, and position 1 passes at the end.
        select(a, R.id.spPesoX, 2); // 1 l is not a weight for K 10 l
        a.btnWrite(null);
        select(a, R.id.spPesoX, 0);
        a.btnWrite(null);
        select(a, R.id.spPesoX, 1);
        select(a, R.id.spOUT3, 0);
        a.btnWrite(null);
        assertTrue(meter.sets.isEmpty());

        select(a, R.id.spOUT3, 1);
        // With OUT3 at position 1 and every other field valid, the same form is now written.
        a.btnWrite(null);
        assertEquals(a.getString(R.string.Config_EndWrite), field(a, R.id.status).getText().toString());
    }

    @Test
    public void blockBlocksWithTheSavedPasswordThenUnblocks() {
        StandInMeter meter = MeterTestSupport.scan(Protocol.DEVICE_TYPE_LANCIAIMPULSI);
        GRD_LI_ConfigActivity a = open(meter);
        // The shared helpers run the block flow first without a saved password, then with one,
        // followed by an unblock.
        MeterTestSupport.blockWithoutPasswordOpensSettings(a, meter);
        MeterTestSupport.blockThenUnblock(a, meter);
    }

    @Test
    public void aMeterOfAnotherTypeClosesTheScreen() {
        MeterTestSupport.scan(Protocol.DEVICE_TYPE_MB3);
        // The scanned meter is an MB3, so the LI screen warns with a toast and finishes itself.
        GRD_LI_ConfigActivity a = open(null);
        assertEquals(a.getString(R.string.Error_WrongDevice), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}

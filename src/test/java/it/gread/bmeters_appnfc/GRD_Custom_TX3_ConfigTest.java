/*
 * Drives the custom TX3 screen end to end under Robolectric. With GRD_HomeActivity.CUSTOM_TX3 set,
 * the home's TX3 button opens GRD_Custom_TX3_Config. Its Read fills a popup and the form from the
 * meter prepared by the shared GRD_TX3_ConfigActivityTest helpers, and its Write checks the form
 * before sending a single MB_SET_EE_DATA. The static flag is set inside each test that needs it
 * and cleared after every test.
 */
package it.gread.bmeters_appnfc;

import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import it.gread.bmeters_appnfc.nfc_st.FTMHeaderBuilder.MBFct;
import it.gread.bmeters_appnfc.standin.StandInMeter;

import static it.gread.bmeters_appnfc.GRD_TX3_ConfigActivityTest.click;
import static it.gread.bmeters_appnfc.GRD_TX3_ConfigActivityTest.config;
import static it.gread.bmeters_appnfc.GRD_TX3_ConfigActivityTest.kPosition;
import static it.gread.bmeters_appnfc.GRD_TX3_ConfigActivityTest.meter;
import static it.gread.bmeters_appnfc.GRD_TX3_ConfigActivityTest.pickType;
import static it.gread.bmeters_appnfc.GRD_TX3_ConfigActivityTest.popupText;
import static it.gread.bmeters_appnfc.GRD_TX3_ConfigActivityTest.set;
import static it.gread.bmeters_appnfc.GRD_TX3_ConfigActivityTest.text;
import static it.gread.bmeters_appnfc.GRD_TX3_ConfigActivityTest.written;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GRD_Custom_TX3_ConfigTest {

    @After
    public void back() {
        // CUSTOM_TX3 is static and outlives the test, so it is cleared here; otherwise later tests
        // in the same run would get the custom home.
        GRD_HomeActivity.CUSTOM_TX3 = false;
    }

    @Test
    public void homeOpensItWhenCustomAndReadShowsTheMeter() {
        Calendar now = Calendar.getInstance();
        // The counter value 12 is read as hundreds, so the screen shows 1200 both in the popup's
        // Forward counter line and in etRevolutionCounter.
        meter(config(2, 0x3E, 1, 0, 5), now, 0x80000000 | 12); // K 100 l, counter in hundreds
        GRD_HomeActivity.CUSTOM_TX3 = true;
        GRD_HomeActivity home = Robolectric.buildActivity(GRD_HomeActivity.class).setup().get();
        home.findViewById(R.id.btnTX3).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(GRD_Custom_TX3_Config.class.getName(), opened.getComponent().getClassName());

        GRD_Custom_TX3_Config a = Robolectric.buildActivity(GRD_Custom_TX3_Config.class, opened).setup().get();
        click(a, R.id.btnRead);
        String popup = popupText();
        for (String line : new String[]{"K index: K 100 l", "AES Enable: not encrypted", "Time window: 6:00 - 20:00",
                "Transmission days: Monday, Tuesday, Wednesday, Thursday, Friday", "History day: 5",
                "January: 12345", "Forward counter: 1200 l"})
            assertTrue(line + " in\n" + popup, popup.contains(line + "\n"));
        // Spinner position 3 is where the K 100 l index read from the meter lands.
        assertEquals(3, kPosition(a));
        assertEquals("1200", text(a, R.id.etRevolutionCounter));
        // The date field shows the same Calendar that was handed to the meter, formatted with
        // SHOWN from the other test class.
        assertEquals(GRD_TX3_ConfigActivityTest.SHOWN.format(now.getTime()), text(a, R.id.etDataOra));
        assertEquals(Color.RED, ((TextView) a.findViewById(R.id.chAllarmeMagnetico)).getCurrentTextColor());
    }

    @Test
    public void writeReadsFirstKeepsTheMetersAesAndSendsTheFormsWeekendAndHistory() {
        // weekdays only, history on, encrypted, history day 7
        StandInMeter meter = meter(config(0, 0x3E, 1, 1, 7), Calendar.getInstance(), 5);
        GRD_Custom_TX3_Config a = Robolectric.buildActivity(GRD_Custom_TX3_Config.class).setup().get();
        // Without a picked type the write stops at validation, and meter.sets records nothing.
        click(a, R.id.btnWrite); // no type yet
        assertEquals(a.getString(R.string.Error_InvalidDataInput), text(a, R.id.status));
        assertTrue(meter.sets.isEmpty());

        pickType(a, R.string.Type_wde_k50_af_dn125); // type 4: cold water, K 10 l
        click(a, R.id.chInvioWeekend);
        click(a, R.id.chInvioStorico);
        set(a, R.id.etGiornoStorico, "45");
        click(a, R.id.btnWrite);
        // Day 45 is refused with an error on the field itself, and again nothing reaches the
        // meter.
        assertEquals(a.getString(R.string.Reading_TX3_Error_Giorno), ((TextView) a.findViewById(R.id.etGiornoStorico)).getError().toString());
        assertTrue(meter.sets.isEmpty());

        set(a, R.id.etGiornoStorico, ""); // an empty day is sent as 0
        click(a, R.id.btnWrite);
        assertArrayEquals(written(3, 1, 0, 0, 1, 1, 1, 0x3A, 0x7F, 0x0F, 0xFF, 0, 120, 1, 0, 1, 0, 1, 1, 1),
                meter.lastSet(MBFct.MB_SET_EE_DATA));
        // Exactly one set command reaches the meter, and it is the EE data block checked above.
        assertEquals(1, meter.sets.size());
        assertEquals(a.getString(R.string.Config_EndWrite), text(a, R.id.status));
    }
}

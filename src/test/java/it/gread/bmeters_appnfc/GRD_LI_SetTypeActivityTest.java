/*
 * Opens GRD_LI_SetTypeActivity the way the LI screen does, from a tap on its type field, and
 * checks the round trip. The picker checks the radio button of the type passed in and returns the
 * chosen type text under type_text with RESULT_OK. The LI screen then shows that text and moves
 * its K spinner to match.
 */
package it.gread.bmeters_appnfc;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import it.gread.bmeters_appnfc.nfc.Protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The type picker as the LI screen opens it with a tap on its type field. */
@RunWith(RobolectricTestRunner.class)
public class GRD_LI_SetTypeActivityTest {
    GRD_LI_ConfigActivity li;
    EditText tipo;

    @Before
    public void openLi() {
        // Each test starts from an LI screen opened on a scanned LI meter.
        MeterTestSupport.scan(Protocol.DEVICE_TYPE_LANCIAIMPULSI);
        li = Robolectric.buildActivity(GRD_LI_ConfigActivity.class).setup().get();
        tipo = (EditText) li.findViewById(R.id.etTipo);
    }

    private Intent openPicker() {
        tipo.performClick();
        // The tap starts the picker for a result, and the recorded request carries the current
        // type for the picker to show.
        ShadowActivity.IntentForResult request = shadowOf(li).getNextStartedActivityForResult();
        assertEquals(GRD_LI_SetTypeActivity.class.getName(), request.intent.getComponent().getClassName());
        return request.intent;
    }

    private static String returned(GRD_LI_SetTypeActivity picker) {
        // Any choice both finishes the picker and sets RESULT_OK.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent().getStringExtra("type_text");
    }

    @Test
    public void opensWithTheCurrentTypeChecked() {
        tipo.setText(R.string.Type_wde_k50_ac_dn125);
        GRD_LI_SetTypeActivity picker = Robolectric.buildActivity(GRD_LI_SetTypeActivity.class, openPicker()).setup().get();
        for (RadioButton rb : picker.list_rb)
            assertEquals(rb.getId() == R.id.radio_wde_ac1, rb.isChecked());
        // Back returns the type the picker was opened with, unchanged.
        picker.findViewById(R.id.back).performClick();
        assertEquals(li.getString(R.string.Type_wde_k50_ac_dn125), returned(picker));

        // started without extras: it opens with nothing checked
        GRD_LI_SetTypeActivity bare = Robolectric.buildActivity(GRD_LI_SetTypeActivity.class).setup().get();
        for (RadioButton rb : bare.list_rb)
            assertFalse(rb.isChecked());
    }

    @Test
    public void aTappedRadioImageOrLabelComesBackShownWithItsK() {
        // Each row holds the view tapped, the type text expected back and the K spinner position;
        // a radio button, an image and a label each select a type.
        int[][] taps = {
                {R.id.radio_gmdm_af, R.string.Type_gmdm_i_af, 1},
                {R.id.img_wde_ac1, R.string.Type_wde_k50_ac_dn125, 2},
                {R.id.tv_wde_af2, R.string.Type_wde_k50_af_dn150_dn200, 3}};
        Spinner k = (Spinner) li.findViewById(R.id.spIndiceK);
        for (int[] tap : taps) {
            Intent request = openPicker();
            GRD_LI_SetTypeActivity picker = Robolectric.buildActivity(GRD_LI_SetTypeActivity.class, request).setup().get();
            picker.findViewById(tap[0]).performClick();
            String text = returned(picker);
            assertEquals(li.getString(tap[1]), text);

            // Feeds the picker's result intent back to the LI screen, which fills the type field
            // and selects the matching K position.
            shadowOf(li).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
            assertEquals(text, tipo.getText().toString());
            assertEquals(tap[2], k.getSelectedItemPosition());
        }
    }
}

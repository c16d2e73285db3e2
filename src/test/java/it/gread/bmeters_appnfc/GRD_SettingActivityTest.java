/*
 * Checks that the settings screen saves the password and the AES key to the GRDUtils.PREF shared
 * preferences, each with its own button and independently of the other. It also checks that empty
 * or wrong-length input is refused with an error on the field, no stored value and no toast.
 */
package it.gread.bmeters_appnfc;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import it.gread.bmeters_appnfc.utils.GRDUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GRD_SettingActivityTest {
    /**
     * 32 hex characters, which Save AES accepts in the first test.
     */
    static final String AES = "00112233445566778899AABBCCDDEEFF";

    private static EditText type(GRD_SettingActivity s, int id, String text) {
        EditText field = (EditText) s.findViewById(id);
        shadowOf(s).setCurrentFocus(field); // the user taps the field; Robolectric's getCurrentFocus needs telling
        field.setText(text);
        return field;
    }

    private static SharedPreferences prefs(GRD_SettingActivity s) {
        return s.getSharedPreferences(GRDUtils.PREF, Context.MODE_PRIVATE);
    }

    @Test
    public void eachButtonSavesItsOwnField() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a phone in touch mode focuses no field by itself
        GRD_SettingActivity s = Robolectric.buildActivity(GRD_SettingActivity.class).setup().get();
        assertTrue(s.findViewById(R.id.etPwd).isFocused()); // Save needs a focused field
        type(s, R.id.etPwd, "12345678");
        type(s, R.id.etPwdAES, AES);
        s.findViewById(R.id.btnSavePwd).performClick();
        assertEquals("12345678", prefs(s).getString(GRDUtils.PREF_PWD, null));
        // Save password stores only its own field, although the AES field already holds a key that
        // Save AES accepts.
        assertFalse(prefs(s).contains(GRDUtils.PREF_PWD_AES));
        assertEquals(s.getString(R.string.SettingActivity_Pwd_Saved), ShadowToast.getTextOfLatestToast());

        s.findViewById(R.id.btnSaveAES).performClick();
        assertEquals(AES, prefs(s).getString(GRDUtils.PREF_PWD_AES, null));
        assertEquals(s.getString(R.string.SettingActivity_PwdAES_Saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyOrWrongLengthFieldIsRefusedWithItsMessage() {
        GRD_SettingActivity s = Robolectric.buildActivity(GRD_SettingActivity.class).setup().get();
        int[][] cases = {
                {R.id.etPwd, R.id.btnSavePwd, R.string.SettingActivity_Error_EmptyPwd, R.string.SettingActivity_Error_WrongLenghtPwd},
                {R.id.etPwdAES, R.id.btnSaveAES, R.string.SettingActivity_Error_EmptyPwdAES, R.string.SettingActivity_Error_WrongLenghtPwdAES}};
        for (int[] c : cases) {
            EditText field = type(s, c[0], "");
            s.findViewById(c[1]).performClick();
            assertEquals(s.getString(c[2]), field.getError().toString());
            // Seven characters, fewer than both the 8-character password and the 32-character key
            // the first test saves, so each field shows its wrong-length message.
            type(s, c[0], "1234567");
            s.findViewById(c[1]).performClick();
            assertEquals(s.getString(c[3]), field.getError().toString());
        }
        // No refusal stored a preference or showed a toast.
        assertEquals(0, prefs(s).getAll().size());
        assertNull(ShadowToast.getLatestToast());
    }
}

/*
 * Checks GRD_HomeActivity under Robolectric: how it reports the NFC adapter as missing, off or on,
 * and how it follows adapter-state broadcasts. It also checks which scanned tag it keeps in the
 * static GRDUtils fields and which screen each button starts. Because GRDUtils fields and
 * CUSTOM_TX3 are static, every test starts from a reset state, and MeterTestSupport.nfcOn provides
 * an adapter where a test needs one.
 */
package it.gread.bmeters_appnfc;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import it.gread.bmeters_appnfc.nfc.MyTag;
import it.gread.bmeters_appnfc.nfc.Protocol;
import it.gread.bmeters_appnfc.standin.StandInMeter;
import it.gread.bmeters_appnfc.utils.GRDUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GRD_HomeActivityTest {

    @Before
    public void reset() {
        // Statics survive between tests in one run, so a tag or status left by an earlier test
        // would change what the home shows.
        GRD_HomeActivity.CUSTOM_TX3 = false;
        GRDUtils.goBack = false;
        GRDUtils.nfcStatus = null;
        GRDUtils.tag = null;
        GRDUtils.currentTag = null;
    }

    private static String text(GRD_HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void startsAndShowsThatNfcIsMissing() {
        // Without MeterTestSupport.nfcOn the home finds no NFC adapter and says so in labelError.
        GRD_HomeActivity home = Robolectric.buildActivity(GRD_HomeActivity.class).setup().get();
        assertEquals(home.getString(R.string.statusNFCNotavailable),
                ((TextView) home.findViewById(R.id.labelError)).getText().toString());
    }

    @Test
    public void showsNfcOffAndOnAndFollowsTheAdapter() {
        NfcAdapter adapter = MeterTestSupport.nfcOn();
        shadowOf(adapter).setEnabled(false);
        GRD_HomeActivity home = Robolectric.buildActivity(GRD_HomeActivity.class).setup().get();
        assertEquals(home.getString(R.string.HomeActivity_textErrorNFC), text(home, R.id.labelError));
        assertEquals("", text(home, R.id.label1));
        // Besides the labels, the adapter state is stored in the static GRDUtils.nfcStatus, so the
        // tests check both.
        assertEquals(home.getString(R.string.statusNFCDisable), GRDUtils.nfcStatus);

        shadowOf(adapter).setEnabled(true);
        // The open activity learns of the change from the ACTION_ADAPTER_STATE_CHANGED broadcast;
        // idle runs the queued receiver before the asserts look at the labels.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
        MeterTestSupport.idle();
        assertEquals("", text(home, R.id.labelError));
        assertEquals(home.getString(R.string.HomeActivity_text), text(home, R.id.label1));
        assertEquals(home.getString(R.string.statusNFCEnable), GRDUtils.nfcStatus);

        shadowOf(adapter).setEnabled(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
        MeterTestSupport.idle();
        assertEquals(home.getString(R.string.HomeActivity_textErrorNFC), text(home, R.id.labelError));
        assertEquals(home.getString(R.string.statusNFCDisable), GRDUtils.nfcStatus);

        shadowOf(adapter).setEnabled(true);
        // A fresh activity reads the enabled adapter when it starts, without any broadcast.
        GRD_HomeActivity on = Robolectric.buildActivity(GRD_HomeActivity.class).setup().get();
        assertEquals("", text(on, R.id.labelError));
        assertEquals(on.getString(R.string.statusNFCEnable), GRDUtils.nfcStatus);
    }

    @Test
    public void keepsATagDeliveredAtLaunchOrAsNewIntent() {
        MeterTestSupport.nfcOn();
        Tag first = new StandInMeter(Protocol.DEVICE_TYPE_LR3).tag();
        ActivityController<GRD_HomeActivity> home = Robolectric.buildActivity(GRD_HomeActivity.class,
                new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, first)).setup();
        // A tag delivered in the launch intent becomes currentTag and is wrapped in a MyTag kept
        // in GRDUtils.tag, and the status reports the tag as fine.
        assertSame(first, GRDUtils.currentTag);
        MyTag kept = GRDUtils.tag;
        assertNotNull(kept);
        assertEquals(home.get().getString(R.string.statusTAGok), GRDUtils.nfcStatus);

        Tag second = new StandInMeter(Protocol.DEVICE_TYPE_MB3).tag();
        // An ACTION_TAG_DISCOVERED intent leaves the kept MyTag alone, whereas the
        // ACTION_TECH_DISCOVERED intent below replaces both fields.
        home.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, second));
        assertSame(kept, GRDUtils.tag);
        home.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, second));
        assertSame(second, GRDUtils.currentTag);
        assertNotSame(kept, GRDUtils.tag);
        // Stopping and resuming the activity neither drops nor replaces the current tag.
        home.pause().stop().restart().start().resume(); // to Settings and back
        assertSame(second, GRDUtils.currentTag);

        GRDUtils.goBack = true; // a config screen was left with its back button
        Tag third = new StandInMeter(Protocol.DEVICE_TYPE_TX3).tag();
        Robolectric.buildActivity(GRD_HomeActivity.class,
                new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, third)).setup();
        // Even with goBack set, a tag in the launch intent is still kept.
        assertSame(third, GRDUtils.currentTag);
    }

    /**
     * Clicks the view and returns the class name of the activity it started;
     * getNextStartedActivity consumes each recorded intent, so successive calls see successive
     * clicks.
     */
    private static String opens(GRD_HomeActivity home, int button) {
        home.findViewById(button).performClick();
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void buttonsOpenTheConfigScreensAndTheGearOpensSettings() {
        GRD_HomeActivity home = Robolectric.buildActivity(GRD_HomeActivity.class).setup().get();
        assertEquals(GRD_TX3_ConfigActivity.class.getName(), opens(home, R.id.btnTX3));
        assertEquals(GRD_MB3_ConfigActivity.class.getName(), opens(home, R.id.btnMB3));
        assertEquals(GRD_LI_ConfigActivity.class.getName(), opens(home, R.id.btnTestLI));
        assertEquals(GRD_TX5_ConfigActivity.class.getName(), opens(home, R.id.btnTestTX));
        assertEquals(GRD_LR3_ConfigActivity.class.getName(), opens(home, R.id.btnTestLR3));
        assertEquals(GRD_SettingActivity.class.getName(), opens(home, R.id.menu));

        GRD_HomeActivity.CUSTOM_TX3 = true;
        GRD_HomeActivity custom = Robolectric.buildActivity(GRD_HomeActivity.class).setup().get();
        // In custom mode the LI, TX and LR3 buttons are hidden, and TX3 leads to the custom screen
        // instead of GRD_TX3_ConfigActivity.
        assertEquals(View.GONE, custom.findViewById(R.id.btnTestLI).getVisibility());
        assertEquals(View.GONE, custom.findViewById(R.id.btnTestTX).getVisibility());
        assertEquals(View.GONE, custom.findViewById(R.id.btnTestLR3).getVisibility());
        assertEquals(GRD_Custom_TX3_Config.class.getName(), opens(custom, R.id.btnTX3));
    }
}

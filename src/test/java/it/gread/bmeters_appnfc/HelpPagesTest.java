/*
 * For each configuration screen, the test scans a meter of that screen's device type, opens the
 * screen and clicks its menu button. It checks that the click starts GRD_DocActivity with a "path"
 * extra equal to the screen's string resource, that the asset exists, and that the doc screen
 * loads that asset into its WebView.
 */
package it.gread.bmeters_appnfc;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.gread.bmeters_appnfc.nfc.Protocol;
import it.gread.bmeters_appnfc.standin.StandInMeter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest {

    @Test
    public void eachConfigScreensHelpButtonOpensItsPage() throws Exception {
        // Screen class, device type to scan and expected help page string; the TX5 and custom TX3
        // screens share the TX3 page.
        Object[][] screens = {
                {GRD_LI_ConfigActivity.class, Protocol.DEVICE_TYPE_LANCIAIMPULSI, R.string.DocActivity_LanciaImpulsiURL},
                {GRD_MB3_ConfigActivity.class, Protocol.DEVICE_TYPE_MB3, R.string.DocActivity_MB3URL},
                {GRD_TX3_ConfigActivity.class, Protocol.DEVICE_TYPE_TX3, R.string.DocActivity_TX3URL},
                {GRD_Custom_TX3_Config.class, Protocol.DEVICE_TYPE_TX3, R.string.DocActivity_TX3URL},
                {GRD_LR3_ConfigActivity.class, Protocol.DEVICE_TYPE_LR3, R.string.DocActivity_LR3URL},
                {GRD_TX5_ConfigActivity.class, StandInMeter.DEVICE_TYPE_TX1, R.string.DocActivity_TX3URL}};
        for (Object[] s : screens) {
            MeterTestSupport.scan((Byte) s[1]);
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) s[0]).setup().get();
            screen.findViewById(R.id.menu).performClick();
            Intent help = shadowOf(screen).getNextStartedActivity();
            assertEquals(GRD_DocActivity.class.getName(), help.getComponent().getClassName());
            String path = screen.getString((Integer) s[2]);
            assertEquals(path, help.getStringExtra("path"));
            // Opening the asset throws if the page is not packaged, which fails the test.
            screen.getAssets().open(path).close();

            GRD_DocActivity doc = Robolectric.buildActivity(GRD_DocActivity.class, help).setup().get();
            WebView page = (WebView) doc.findViewById(R.id.doc_text);
            assertEquals("file:///android_asset/" + path, shadowOf(page).getLastLoadedUrl());
        }
    }
}

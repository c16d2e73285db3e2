package it.gread.bmeters_appnfc;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GRD_HomeActivityTest {

    @Test
    public void startsAndShowsThatNfcIsMissing() {
        GRD_HomeActivity home = Robolectric.buildActivity(GRD_HomeActivity.class).setup().get();
        assertEquals(home.getString(R.string.statusNFCNotavailable),
                ((TextView) home.findViewById(R.id.labelError)).getText().toString());
    }
}

/*
 * Builds the Home screen once from a launching intent that already carries the tag, and drains the
 * main looper so that work Home posted has run. Only then does it report the labels and a bitmap
 * of the whole window. A meter name it does not know gives a TX3.
 */
package it.gread.bmeters_appnfc.standin;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import it.gread.bmeters_appnfc.GRD_HomeActivity;
import it.gread.bmeters_appnfc.R;
import it.gread.bmeters_appnfc.nfc.Protocol;
import it.gread.bmeters_appnfc.utils.GRDUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the phone's launcher (README, "Start"): runs GRD_HomeActivity under Robolectric
 * with NFC present and on, hands it a stand-in meter's tag (-Dmeter=TX3|LR3|MB3|LI|TX1) as a
 * TECH_DISCOVERED intent, prints Home's labels and writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    static byte deviceType(String name) {
        switch (name) {
            case "LR3": return Protocol.DEVICE_TYPE_LR3;
            case "MB3": return Protocol.DEVICE_TYPE_MB3;
            case "LI": return Protocol.DEVICE_TYPE_LANCIAIMPULSI;
            case "TX1": return StandInMeter.DEVICE_TYPE_TX1;
            default: return Protocol.DEVICE_TYPE_TX3;
        }
    }

    @Test
    public void start() throws Exception {
        String name = System.getProperty("meter", "TX3");
        StandInMeter meter = new StandInMeter(deviceType(name));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);

        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, meter.tag());
        GRD_HomeActivity home = Robolectric.buildActivity(GRD_HomeActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("meter: " + name);
        System.out.println("title: " + ((TextView) home.findViewById(R.id.action_bar_title)).getText());
        System.out.println("labelError: " + ((TextView) home.findViewById(R.id.labelError)).getText());
        System.out.println("label1: " + ((TextView) home.findViewById(R.id.label1)).getText());
        System.out.println("status: " + GRDUtils.nfcStatus);

        View root = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}

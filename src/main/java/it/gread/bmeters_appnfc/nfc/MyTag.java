package it.gread.bmeters_appnfc.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcV;

/**
 * The scanned meter tag, with what the app learned of it: isBlocked is true once the meter
 * refused the default password.
 */
public class MyTag {
    public boolean isBlocked = false;
    private final Tag tag;

    public MyTag(Tag tag) {
        this.tag = tag;
    }

    /**
     * Checks that the tag is still in the field. Returns false when it does not answer.
     */
    public boolean pingTag() {
        NfcV nfcv = null;
        try {
            nfcv = NfcV.get(tag);
            nfcv.connect();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (nfcv != null)
                    nfcv.close();
            } catch (Exception e) {
            }
        }
    }
}

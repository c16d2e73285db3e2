package it.gread.bmeters_appnfc.nfc_st;

import android.nfc.tech.NfcV;

import it.gread.bmeters_appnfc.utils.GRDUtils;

/**
 * ISO 15693 custom commands of the ST25DV, sent with NfcV to the scanned tag
 * (GRDUtils.currentTag). A frame is: request flags, command code, IC manufacturer code, then the
 * parameters. The answer starts with a flags byte: 0x00 for success, 0x01 followed by an error
 * code for failure.
 */
public class NFCCommandVExtended {
    static final byte REQUEST_FLAGS = 0x02; // high data rate, no addressing
    static final byte IC_MFG_CODE = 0x02;
    private static final int ATTEMPTS = 3;

    static volatile boolean stopRequested = false;

    protected byte[] answer;

    public byte[] getBlockAnswer() {
        return answer;
    }

    /**
     * Sends one custom command and keeps its answer. Returns 0 on success, the tag's error code
     * when it answers with the error flag, -1 when it does not answer (no tag, tag lost after
     * every attempt, or a stop requested).
     */
    protected int send(byte command, byte... params) {
        byte[] frame = new byte[3 + params.length];
        frame[0] = REQUEST_FLAGS;
        frame[1] = command;
        frame[2] = IC_MFG_CODE;
        System.arraycopy(params, 0, frame, 3, params.length);
        answer = null;
        for (int i = 0; i < ATTEMPTS && !stopRequested; i++) {
            NfcV nfcv = null;
            try {
                nfcv = NfcV.get(GRDUtils.currentTag);
                nfcv.connect();
                answer = nfcv.transceive(frame);
                break;
            } catch (Exception e) {
                answer = null;
            } finally {
                try {
                    if (nfcv != null)
                        nfcv.close();
                } catch (Exception e) {
                }
            }
        }
        if (answer == null || answer.length == 0)
            return -1;
        if ((answer[0] & 0x01) != 0)
            return (answer.length > 1) ? answer[1] & 0xff : -1;
        return 0;
    }
}

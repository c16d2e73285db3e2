package it.gread.bmeters_appnfc.nfc_st;

/**
 * The ST25DV fast-transfer mailbox. MB_CTRL_Dyn (dynamic register 0x0D): bit0 MB_EN,
 * bit1 HOST_PUT_MSG, bit2 RF_PUT_MSG, bit6 HOST_CURRENT_MSG, bit7 RF_CURRENT_MSG. The static
 * register MB_MODE (0x0D) allows the mailbox.
 */
public class MBCommandV extends NFCCommandVExtended {
    static final byte READ_CONFIG = (byte) 0xA0;
    static final byte WRITE_CONFIG = (byte) 0xA1;
    static final byte WRITE_MSG = (byte) 0xAA;
    static final byte READ_MSG_LENGTH = (byte) 0xAB;
    static final byte READ_MSG = (byte) 0xAC;
    static final byte READ_DYN_CONFIG = (byte) 0xAD;
    static final byte WRITE_DYN_CONFIG = (byte) 0xAE;
    static final byte MB_REGISTER = 0x0D;

    private final int maxLength;

    /**
     * maxLength is the most bytes one Read Message asks for.
     */
    public MBCommandV(int maxLength) {
        this.maxLength = maxLength;
        stopRequested = false;
    }

    /**
     * Makes the command in progress give up instead of trying the tag again.
     */
    public static void stopreading() {
        stopRequested = true;
    }

    /**
     * Reads MB_MODE (static) or MB_CTRL_Dyn; the answer is [flags, value].
     */
    public int MBReadCfgBasicOp(boolean staticRegister) {
        return send(staticRegister ? READ_CONFIG : READ_DYN_CONFIG, MB_REGISTER);
    }

    /**
     * Writes MB_MODE (static) or MB_CTRL_Dyn's MB_EN bit.
     */
    public int configureMB(boolean staticRegister, boolean enable) {
        byte value = (byte) (enable ? 0x01 : 0x00);
        return send(staticRegister ? WRITE_CONFIG : WRITE_DYN_CONFIG, MB_REGISTER, value);
    }

    /**
     * The answer is [flags, MB_LEN_Dyn], the message length minus one.
     */
    public int getMBMsgLength() {
        return send(READ_MSG_LENGTH);
    }

    /**
     * Reads the message whose length minus one is size; the answer is the flags byte followed by
     * the message. A message longer than maxLength is read in several parts.
     */
    public int readMBMsg(byte size) {
        int total = (size & 0xff) + 1;
        byte[] msg = new byte[1 + total];
        for (int pointer = 0; pointer < total; ) {
            int count = Math.min(maxLength, total - pointer);
            int res = send(READ_MSG, (byte) pointer, (byte) (count - 1));
            if (res != 0)
                return res;
            if (answer.length - 1 < count)
                return -1;
            System.arraycopy(answer, 1, msg, 1 + pointer, count);
            pointer += count;
        }
        answer = msg;
        return 0;
    }

    /**
     * Puts a message in the mailbox for the meter. Returns 0 when the tag took it.
     */
    public int writeMBMsg(byte[] msg) {
        if (msg == null || msg.length == 0)
            return -1;
        byte[] params = new byte[1 + msg.length];
        params[0] = (byte) (msg.length - 1);
        System.arraycopy(msg, 0, params, 1, msg.length);
        return send(WRITE_MSG, params);
    }
}

package it.gread.bmeters_appnfc.nfc_st;

/**
 * Header of a mailbox message. The same five bytes open a request (phone to meter) and a reply
 * (meter to phone):
 * <pre>
 *  byte 0    function code (MBFct)
 *  byte 1    direction: DIR_REQUEST or DIR_REPLY
 *  byte 2    status: 0x00 in a request, the command status (Protocol.CMD_*) in a reply
 *  byte 3-4  length of the data that follows the header, most significant byte first
 * </pre>
 * A reply read from the mailbox comes after the ISO 15693 flags byte, so its status stands at
 * Protocol.ERROR_INDEX (3) and its data from index 6.
 */
public class FTMHeaderBuilder {
    public static final int HEADER_LENGTH = 5;
    public static final byte DIR_REQUEST = 0x00;
    public static final byte DIR_REPLY = 0x01;

    /**
     * The meter functions. No firmware document is at hand: each has a one-byte code of its own,
     * written here once.
     */
    public enum MBFct {
        MB_PRESENT_PASSWORD(0x01),
        MB_SET_PASSWORD(0x02),
        MB_GET_EE_DATA(0x10),
        MB_SET_EE_DATA(0x11),
        MB_GET_REV_COUNTER(0x12),
        MB_SET_REV_COUNTER(0x13),
        MB_GET_DATE_AND_TIME(0x14),
        MB_SET_DATE_AND_TIME(0x15),
        MB_GET_WMB_SN(0x16),
        MB_SET_AES_KEY(0x17),
        MB_SEND_RESET(0x18),
        MB_GET_WMB_SN_RF(0x20),
        MB_GET_MTR_PAR(0x21),
        MB_SET_MTR_PAR(0x22),
        MB_GET_OTAA_PAR(0x23),
        MB_SET_OTAA_PAR(0x24),
        MB_GET_ABP_PAR(0x25),
        MB_SET_ABP_PAR(0x26),
        MB_GET_LORA_PAR(0x27),
        MB_SET_LORA_PAR(0x28),
        MB_GET_TX_PAR(0x29),
        MB_SET_TX_PAR(0x2A),
        MB_GET_ERROR_PAR(0x2B),
        MB_SET_ERR_PAR(0x2C),
        MB_GET_LORAEXT_PAR(0x2D),
        MB_SET_LORAEXT_PAR(0x2E),
        MB_GET_ERR_DATA(0x2F),
        MB_SET_ERR_VAL(0x30),
        MB_TX1_GET_INFO(0x40),
        MB_TX1_GET_CONFIG(0x41),
        MB_TX1_SET_CONFIG(0x42),
        MB_TX1_GET_METDATA(0x43),
        MB_TX1_SET_METDATA(0x44),
        MB_TX1_GET_DATETIME(0x45),
        MB_TX1_SET_DATETIME(0x46),
        MB_TX1_GET_STORICO(0x47),
        MB_TX1_GET_COUNTERR(0x48),
        MB_TX1_SET_SERIAL(0x49),
        MB_TX1_SET_PWD(0x4A);

        private final byte code;

        MBFct(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }
    }

    /**
     * The request message: header followed by the payload (none when payload is null).
     */
    public static byte[] buildRequest(MBFct fct, byte[] payload) {
        int len = (payload == null) ? 0 : payload.length;
        byte[] msg = new byte[HEADER_LENGTH + len];
        msg[0] = fct.getCode();
        msg[1] = DIR_REQUEST;
        msg[2] = 0x00;
        msg[3] = (byte) (len >> 8);
        msg[4] = (byte) len;
        if (len > 0)
            System.arraycopy(payload, 0, msg, HEADER_LENGTH, len);
        return msg;
    }
}

package it.gread.bmeters_appnfc.nfc_st;

/**
 * What every mailbox protocol exchange keeps: the payload to send and the largest message the
 * mailbox takes in one write.
 */
public abstract class FTMPTColGeneric {

    /**
     * Where an exchange stands. A request is built whole for the current message.
     */
    public enum ProtocolStateMachine {
        MB_PTL_SM_Current
    }

    protected byte[] cmdPayload;
    protected int maxMessageLength;

    public void setCmdPayload(byte[] payload) {
        cmdPayload = payload;
    }

    public void initProtocol(int maxLength) {
        maxMessageLength = maxLength;
    }
}

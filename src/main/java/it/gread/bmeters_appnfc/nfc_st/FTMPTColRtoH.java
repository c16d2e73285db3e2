package it.gread.bmeters_appnfc.nfc_st;

/**
 * A request from the reader (the phone) to the host (the meter's microcontroller) for one
 * function, answered by the host with a reply message in the mailbox.
 */
public class FTMPTColRtoH extends FTMPTColGeneric {

    private final FTMHeaderBuilder.MBFct fct;

    public FTMPTColRtoH(FTMHeaderBuilder.MBFct fct) {
        this.fct = fct;
    }

    /**
     * Returns the message to write in the mailbox: the header naming the function, then the
     * payload. The whole message goes in one mailbox write, so the command that will carry it adds
     * nothing to it. Null when it is longer than the mailbox takes.
     */
    public byte[] processRequest(NFCCommandVExtended cmd, ProtocolStateMachine state) {
        byte[] msg = FTMHeaderBuilder.buildRequest(fct, cmdPayload);
        if (msg.length > maxMessageLength)
            return null;
        return msg;
    }
}

/*
 * Drives a meter device over NFC by writing command frames into the tag's mailbox and polling that
 * mailbox for the reply. Each command method follows the same path: ping the tag held in
 * GRDUtils.tag, wrap its payload in an FTMPTColRtoH frame for one function code, turn the frame
 * into bytes with processRequest, write them with MBCommandV.writeMBMsg, then wait in ReadResponse
 * for the device's answer. Methods returning byte[] hand back the raw reply or null, and int
 * methods hand back the reply's error byte or -1; the getError helpers turn those results into
 * user-facing strings. TX1 commands put a password in front of the payload and retry once with the
 * password saved in SharedPreferences, recording the outcome in tag.isBlocked. All state is static
 * and shared by every caller: the context activity, the stopReading cancel flag and the tag
 * object.
 */
package it.gread.bmeters_appnfc.nfc;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import it.gread.bmeters_appnfc.GRD_TX5_ConfigActivity;
import it.gread.bmeters_appnfc.R;
import it.gread.bmeters_appnfc.nfc_st.FTMHeaderBuilder;
import it.gread.bmeters_appnfc.nfc_st.FTMHeaderBuilder.MBFct;
import it.gread.bmeters_appnfc.nfc_st.FTMPTColGeneric;
import it.gread.bmeters_appnfc.nfc_st.FTMPTColRtoH;
import it.gread.bmeters_appnfc.nfc_st.MBCommandV;
import it.gread.bmeters_appnfc.nfc_st.NFCCommandVExtended;
import it.gread.bmeters_appnfc.utils.GRDUtils;

import static it.gread.bmeters_appnfc.nfc.Protocol.CMD_DEVICEERROR;
import static it.gread.bmeters_appnfc.nfc.Protocol.CMD_VAROUTRANGE;
import static it.gread.bmeters_appnfc.nfc.Protocol.CMD_WRITEEEKO;
import static it.gread.bmeters_appnfc.nfc.Protocol.CMD_WRONGPWD;
import static it.gread.bmeters_appnfc.nfc.Protocol.DEFAULT_PWD;
import static it.gread.bmeters_appnfc.nfc.Protocol.ERROR_INDEX;
import static it.gread.bmeters_appnfc.nfc.Protocol.LEN_HEADER_H2R;
import static it.gread.bmeters_appnfc.nfc.Protocol.MAX_TRANSCEIVE_LENGTH;
import static it.gread.bmeters_appnfc.nfc.Protocol.POOLING_TIMES_WAIT_RESPONSE;
import static it.gread.bmeters_appnfc.nfc_st.FTMHeaderBuilder.MBFct.MB_TX1_GET_CONFIG;
import static it.gread.bmeters_appnfc.nfc_st.FTMHeaderBuilder.MBFct.MB_TX1_GET_COUNTERR;
import static it.gread.bmeters_appnfc.nfc_st.FTMHeaderBuilder.MBFct.MB_TX1_GET_DATETIME;
import static it.gread.bmeters_appnfc.nfc_st.FTMHeaderBuilder.MBFct.MB_TX1_GET_INFO;
import static it.gread.bmeters_appnfc.nfc_st.FTMHeaderBuilder.MBFct.MB_TX1_GET_METDATA;
import static it.gread.bmeters_appnfc.nfc_st.FTMHeaderBuilder.MBFct.MB_TX1_GET_STORICO;
import static it.gread.bmeters_appnfc.nfc_st.FTMHeaderBuilder.MBFct.MB_TX1_SET_CONFIG;
import static it.gread.bmeters_appnfc.nfc_st.FTMHeaderBuilder.MBFct.MB_TX1_SET_DATETIME;
import static it.gread.bmeters_appnfc.nfc_st.FTMHeaderBuilder.MBFct.MB_TX1_SET_METDATA;
import static it.gread.bmeters_appnfc.nfc_st.FTMHeaderBuilder.MBFct.MB_TX1_SET_SERIAL;
import static it.gread.bmeters_appnfc.utils.GRDUtils.PREF;
import static it.gread.bmeters_appnfc.utils.GRDUtils.PREF_PWD;
import static it.gread.bmeters_appnfc.utils.GRDUtils.tag;

/**
 * Holds no instance state; every member is static, so two screens issuing commands at the same
 * time share one context, one stopReading flag and one tag.
 */
public class MyNFCCommand {

    /**
     * Must be set before any TX1 command runs. SendTx1Cmd reads SharedPreferences through it and
     * casts it to GRD_TX5_ConfigActivity to refresh the block button, so any other activity type
     * here fails at that cast.
     */
    public static Activity context;
    /**
     * Set from another thread to abort the current ReadResponse poll. It is volatile so the
     * polling loop sees the write, and ReadResponse clears it when it acts on it, so one request
     * cancels one poll only.
     */
    public static volatile boolean stopReading = false;

    /**
     * Returns true when the mailbox either gets configured here and then answers 0x01 0x0F, or
     * already reports 0x00 0x41 from earlier use. A failed status read, any other status pair or
     * any exception, including a lost tag, yields false.
     */
    public static boolean initFTM() {
        boolean res = false;
        try {
            // The ping is skipped when no tag is recorded; the mailbox calls below still run and
            // any resulting exception ends in false.
            if (tag != null)
                tag.pingTag();

            MBCommandV LRcmd;

            // Passing false makes every status read and the configure call below use the
            // non-static register set.
            boolean staticregister = false;

            LRcmd = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

            // A non-zero return means the status read itself failed, so res stays false and
            // nothing is configured.
            if (LRcmd.MBReadCfgBasicOp(staticregister) == 0) {
                byte[] block = LRcmd.getBlockAnswer();
                // Both status bytes at 0x00 send the code down the configure path; any other pair
                // goes to the else branch, which never configures.
                if (block != null && block.length > 1 && block[0] == 0x00 && block[1] == 0x00) {  //Se errore = 0x00 è l'FTM
                    if (LRcmd.configureMB(staticregister, true) == 0) {
                        // The status must be read again after configureMB, because the answer
                        // block from the first read no longer describes the mailbox.
                        LRcmd.MBReadCfgBasicOp(staticregister); //devo rifare la lettura
                        if (LRcmd.getMBMsgLength() == 0) { //la dimensione del messaggio è 0
                            // readMBMsg with size 0 reads the current message, and success is
                            // judged only by its first two bytes being 0x01 0x0F.
                            LRcmd.readMBMsg((byte) 0);
                            block = LRcmd.getBlockAnswer();
                            if (block != null && block.length > 1 && block[0] == 0x01 && block[1] == 0x0F) {
                                res = true;
                            }
                        }
                    }
                } else { //MSGAwait ci sarà qualche impostazione precedente
                    // 0x00 0x41 is accepted as an already usable mailbox, so true is returned
                    // without reconfiguring; every other pair leaves res false.
                    if (block != null && block.length > 1 && block[0] == 0x00 && block[1] == 0x41) {
                        res = true; //occorrerà poi settare l'attesa di risposta
                    }
                }
            }
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Polls the mailbox status up to POOLING_TIMES_WAIT_RESPONSE times with no pause between
     * polls, and reads the message once the status shows one waiting. Returns that message's
     * bytes, or null on timeout, on an external stop, or when the length or message read fails.
     * Each call uses its own MBCommandV, so no answer carries over from a previous command.
     */
    public static byte[] ReadResponse() {
        MBCommandV LRcmd = new MBCommandV(MAX_TRANSCEIVE_LENGTH);
        byte[] block;
        boolean found = false;
        int tentativi = POOLING_TIMES_WAIT_RESPONSE;
        // found ends the loop as soon as a waiting message is seen, even if reading it then fails,
        // so a ready status never gets a second attempt and the method returns null instead.
        while ((tentativi > 0) && !found) {
            // The flag is reset before breaking so the next ReadResponse starts without a pending
            // cancel.
            if (stopReading) { //interruzione richiesta dall'esterno
                stopReading = false;
                break;
            }
            tentativi--;
            int res = LRcmd.MBReadCfgBasicOp(false);
            // Logs at error level on every poll, so a long wait writes one line per attempt with
            // the remaining count.
            Log.e("MyNFC", "Res: " + res + " tentativi: " + tentativi);
            if (res == 0) {
                block = LRcmd.getBlockAnswer();
                Log.e("MyNFC", "BLOCK: " + GRDUtils.byteArrayToHex(block));
                // The status pair 0x00 0x43 marks a message waiting in the buffer; a failed read
                // or any other pair just uses up one attempt.
                if (block != null && block.length > 1 && block[0] == 0x00 && block[1] == 0x43) {  //C'è una risposta nel buffer
                    found = true;
                    // A zero return from getMBMsgLength is taken as success, after which the
                    // answer block holds the message length.
                    if (LRcmd.getMBMsgLength() == 0) { //la dimensione del messaggio è presente
                        byte[] r = LRcmd.getBlockAnswer();
                        byte size;
                        if (r.length >= 2) {
                            // The second answer byte is passed to readMBMsg as the size; it stays
                            // a signed Java byte and is handed on as the raw value.
                            size = r[1];
                            if (LRcmd.readMBMsg(size) == 0) {
                                return LRcmd.getBlockAnswer();
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds a new array holding pwd followed by payload; for example a 4-byte pwd and a 6-byte
     * payload give 10 bytes with the payload starting at offset 4. With a null payload the pwd
     * array itself is returned rather than a new array. pwd must not be null, since its length is
     * read first.
     */
    private static byte[] prepareTx1Payload(byte[] pwd, byte[] payload) {
        byte[] cmd;
        if (payload != null) { //Concateno la pwd al payload
            cmd = new byte[pwd.length + payload.length];
            System.arraycopy(pwd, 0, cmd, 0, pwd.length);
            System.arraycopy(payload, 0, cmd, pwd.length, payload.length);
        } else
            cmd = pwd;
        return cmd;
    }


    /**
     * Like every TX1 reader below, sends DEFAULT_PWD with no payload and isDef true, so SendTx1Cmd
     * may retry once with the saved password if the device refuses the default one.
     */
    public static byte[] ReadMetDataTX1() {
        return SendTx1Cmd(MB_TX1_GET_METDATA, DEFAULT_PWD, null, true);
    }

    /**
     * Reads with MB_TX1_GET_DATETIME; the result is the raw reply from ReadResponse, or null.
     */
    public static byte[] ReadDateTimeTX1() {
        return SendTx1Cmd(MB_TX1_GET_DATETIME, DEFAULT_PWD, null, true);
    }

    /**
     * Reads with MB_TX1_GET_STORICO; the reply size is not checked here beyond the minimum length
     * SendTx1Cmd requires.
     */
    public static byte[] ReadStoricoTX1() {
        return SendTx1Cmd(MB_TX1_GET_STORICO, DEFAULT_PWD, null, true);
    }

    /**
     * Reads with MB_TX1_GET_COUNTERR through the same default-then-saved password path.
     */
    public static byte[] ReadCountErrX1() {
        return SendTx1Cmd(MB_TX1_GET_COUNTERR, DEFAULT_PWD, null, true);
    }

    /**
     * Reads with MB_TX1_GET_CONFIG; a wrong-password reply reaches the caller only when no saved
     * password exists or the retry is refused too.
     */
    public static byte[] ReadConfigTX1() {
        return SendTx1Cmd(MB_TX1_GET_CONFIG, DEFAULT_PWD, null, true);
    }

    /**
     * Reads with MB_TX1_GET_INFO; like the other readers, a successful reply updates tag.isBlocked
     * and the activity's block button as a side effect.
     */
    public static byte[] GetInfoTx1() {
        return SendTx1Cmd(MB_TX1_GET_INFO, DEFAULT_PWD, null, true);
    }


    /**
     * Sends MB_TX1_SET_CONFIG, the function code and not the method name deciding what is written;
     * the payload follows the default password in the frame.
     */
    public static byte[] WriteInfoTx1(byte[] payload) {
        return SendTx1Cmd(MB_TX1_SET_CONFIG, DEFAULT_PWD, payload, true);
    }

    /**
     * Writes with MB_TX1_SET_METDATA; on a password retry the same payload is sent again after the
     * saved password.
     */
    public static byte[] WriteMetDataTx1(byte[] payload) {
        return SendTx1Cmd(MB_TX1_SET_METDATA, DEFAULT_PWD, payload, true);
    }


    /**
     * Writes with MB_TX1_SET_DATETIME; the payload bytes are sent unchanged after the password.
     */
    public static byte[] WriteDateTimeTx1(byte[] payload) {
        return SendTx1Cmd(MB_TX1_SET_DATETIME, DEFAULT_PWD, payload, true);

    }

    /**
     * Writes with MB_TX1_SET_SERIAL through the same default-then-saved password path.
     */
    public static byte[] WriteSerialTx1(byte[] payload) {
        return SendTx1Cmd(MB_TX1_SET_SERIAL, DEFAULT_PWD, payload, true);
    }


    /**
     * Sends MB_TX1_SET_PWD with both passwords in one payload, ordered by tag.isBlocked: when the
     * default password was last refused, payload comes first and DEFAULT_PWD second, otherwise
     * DEFAULT_PWD comes first. Unlike SendTx1Cmd it neither retries nor updates isBlocked, and it
     * returns any reply of at least LEN_HEADER_H2R + 1 bytes, else null.
     */
    public static byte[] WritePwdTx1(byte[] payload) {
        byte[] tosend;

        // With no tag recorded, the order with DEFAULT_PWD first is used.
        if (tag != null && tag.isBlocked) //Se la pwd di default non è valida..
            tosend = prepareTx1Payload(payload, DEFAULT_PWD);
        else
            tosend = prepareTx1Payload(DEFAULT_PWD, payload);


        if (tag != null)
            tag.pingTag();

        // The frame is built in a fixed order in every command method here: function code,
        // payload, initProtocol with the transceive limit, then processRequest to produce the
        // bytes to write.
        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_TX1_SET_PWD);
        m_MBPTL.setCmdPayload(tosend);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV bop = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        // A non-zero write result skips the read entirely and the method returns null.
        if (bop.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] bs = ReadResponse();
            if (bs != null && bs.length >= (LEN_HEADER_H2R + 1)) {
                return bs;
            }
        }

        return null;
    }

    /**
     * Sends one TX1 function with pwd prefixed to payload and returns the raw reply, or null when
     * the write fails, no reply arrives or the reply is shorter than LEN_HEADER_H2R + 1 bytes.
     * isDef marks a call made with the default password; only such a call may retry, and the retry
     * passes false, so recursion goes at most one level deep.
     */
    public static byte[] SendTx1Cmd(MBFct mbFctSimple, byte[] pwd, byte[] payload, boolean isDef) {
        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(mbFctSimple);
        m_MBPTL.setCmdPayload(prepareTx1Payload(pwd, payload));
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV bop = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (bop.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] bs = ReadResponse();
            if (bs != null && bs.length >= (LEN_HEADER_H2R + 1)) {
                // A wrong-password reply with isDef false is returned as is, which ends the retry.
                // Any other accepted reply sets tag.isBlocked to !isDef, true only when the saved
                // password was the one accepted, then asks the activity to refresh its block
                // button; that path uses tag and context without null checks.
                if (bs[ERROR_INDEX] == CMD_WRONGPWD) {
                    if (isDef) {
                        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
                        // The saved password is stored as a hex string; an empty string means none
                        // was saved, and the device's refusal goes back to the caller.
                        String mypwd = prefs.getString(PREF_PWD, "");
                        if (mypwd.equals(""))
                            return bs;
                        byte[] pwdbyte = GRDUtils.hexStringToByteArray(mypwd);
                        // The retry's result replaces bs, so the caller sees the second reply, or
                        // null if that second exchange failed.
                        bs = SendTx1Cmd(mbFctSimple, pwdbyte, payload, false);
                    }
                    return bs;
                } else {
                    // Bloccato se ha risposto solo con la password salvata
                    tag.isBlocked = !isDef;

                    ((GRD_TX5_ConfigActivity) context).updateBtnBlock();
                }
                // Reached only after the accepted-reply branch has updated isBlocked and the
                // button.
                return bs;
            }
        }

        return null;
    }

    /**
     * Sends MB_GET_EE_DATA with device_type as the only payload byte. A reply is kept only when it
     * is exactly get_len + 1 bytes, the data case, or exactly LEN_HEADER_H2R + 1 bytes; for
     * example get_len 20 accepts a 21-byte reply, while 20 or 22 bytes give null.
     */
    public static byte[] GetData(byte device_type, int get_len) {
        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_GET_EE_DATA);
        byte[] dev_type = new byte[]{device_type};
        m_MBPTL.setCmdPayload(dev_type);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV bop = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (bop.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] bs = ReadResponse();
            if (bs != null && (bs.length == (get_len + 1) || bs.length == (LEN_HEADER_H2R + 1))) { //Caso di errore
                return bs;
            }
        }

        return null;
    }

    /**
     * Writes payload with MB_SET_EE_DATA and returns the reply's byte at ERROR_INDEX,
     * sign-extended to int so codes 0x80 to 0xFF come back negative. Returns -1 when the write
     * fails, no reply arrives or the reply is not exactly LEN_HEADER_H2R + 1 bytes.
     */
    public static int SetData(byte[] payload) {
        int err = -1;

        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_SET_EE_DATA);
        m_MBPTL.setCmdPayload(payload);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV bop = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (bop.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] res = ReadResponse();
            // Only an exact-length status reply counts; a longer reply carrying data is treated
            // the same as no reply.
            if (res != null && res.length == (LEN_HEADER_H2R + 1)) {
                return res[ERROR_INDEX];
            }
        }

        return err;
    }

    /**
     * Same exchange and return rules as SetData, with function MB_SET_MTR_PAR; the payload goes
     * out unchanged with no password in front.
     */
    public static int SetMETER_PAR(byte[] payload) {
        int err = -1;

        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_SET_MTR_PAR);
        m_MBPTL.setCmdPayload(payload);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV LRcmd = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (LRcmd.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] res = ReadResponse();
            if (res != null && res.length == (LEN_HEADER_H2R + 1)) {
                return res[ERROR_INDEX];
            }
        }

        return err;
    }

    /**
     * Same exchange as SetData with MB_SET_OTAA_PAR; the caller builds the complete payload.
     */
    public static int SetOTAA_PAR(byte[] payload) {
        int err = -1;

        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_SET_OTAA_PAR);
        m_MBPTL.setCmdPayload(payload);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV LRcmd = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (LRcmd.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] res = ReadResponse();
            if (res != null && res.length == (LEN_HEADER_H2R + 1)) {
                return res[ERROR_INDEX];
            }
        }

        return err;
    }

    /**
     * Same exchange as SetData with MB_SET_ABP_PAR, returning the status byte or -1.
     */
    public static int SetABP_PAR(byte[] payload) {
        int err = -1;

        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_SET_ABP_PAR);
        m_MBPTL.setCmdPayload(payload);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV bop = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (bop.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] res = ReadResponse();
            if (res != null && res.length == (LEN_HEADER_H2R + 1)) {
                return res[ERROR_INDEX];
            }
        }

        return err;
    }

    /**
     * Same exchange as SetData with MB_SET_LORA_PAR, returning the status byte or -1.
     */
    public static int SetLORA_PAR(byte[] payload) {
        int err = -1;

        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_SET_LORA_PAR);
        m_MBPTL.setCmdPayload(payload);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV bop = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (bop.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] res = ReadResponse();
            if (res != null && res.length == (LEN_HEADER_H2R + 1)) {
                return res[ERROR_INDEX];
            }
        }

        return err;
    }

    /**
     * Same exchange as SetData with MB_SET_TX_PAR; nothing here checks the payload length.
     */
    public static int SetTX_PAR(byte[] payload) {
        int err = -1;

        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_SET_TX_PAR);
        m_MBPTL.setCmdPayload(payload);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV bop = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (bop.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] res = ReadResponse();
            if (res != null && res.length == (LEN_HEADER_H2R + 1)) {
                return res[ERROR_INDEX];
            }
        }

        return err;
    }

    /**
     * Same exchange as SetData with MB_SET_ERR_PAR, returning the status byte or -1.
     */
    public static int SetError_PAR(byte[] payload) {
        int err = -1;

        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_SET_ERR_PAR);
        m_MBPTL.setCmdPayload(payload);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV bop = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (bop.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] res = ReadResponse();
            if (res != null && res.length == (LEN_HEADER_H2R + 1)) {
                return res[ERROR_INDEX];
            }
        }

        return err;
    }

    /**
     * Same exchange as SetData with MB_SET_ERR_VAL, returning the status byte or -1.
     */
    public static int SetErrorVals(byte[] payload) {
        int err = -1;

        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_SET_ERR_VAL);
        m_MBPTL.setCmdPayload(payload);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV bop = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (bop.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] res = ReadResponse();
            if (res != null && res.length == (LEN_HEADER_H2R + 1)) {
                return res[ERROR_INDEX];
            }
        }

        return err;
    }

    /**
     * Same exchange as SetData with MB_SET_LORAEXT_PAR, returning the status byte or -1.
     */
    public static int SetLoraExtPar(byte[] payload) {
        int err = -1;

        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_SET_LORAEXT_PAR);
        m_MBPTL.setCmdPayload(payload);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV bop = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (bop.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] res = ReadResponse();
            if (res != null && res.length == (LEN_HEADER_H2R + 1)) {
                return res[ERROR_INDEX];
            }
        }

        return err;
    }

    /**
     * Sends MB_SEND_RESET for device_type, then calls ReadResponse, which polls until a reply
     * arrives or the attempts run out, and discards its result. null is returned in every case, so
     * callers get no success or failure signal from this method.
     */
    public static byte[] SendReset(byte device_type) {
        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_SEND_RESET);
        byte[] dev_type = new byte[]{device_type};
        m_MBPTL.setCmdPayload(dev_type);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV bop = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (bop.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            ReadResponse();
        }

        return null;
    }

    /**
     * Same exchange as SetData with MB_SET_DATE_AND_TIME; the payload layout is left entirely to
     * the caller.
     */
    public static int SetDataAndTime(byte[] payload) {
        int err = -1;

        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_SET_DATE_AND_TIME);
        m_MBPTL.setCmdPayload(payload);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV bop = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (bop.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] res = ReadResponse();
            if (res != null && res.length == (LEN_HEADER_H2R + 1)) {
                return res[ERROR_INDEX];
            }
        }

        return err;
    }

    /**
     * Same exchange and length rule as GetData with MB_GET_DATE_AND_TIME: exactly get_len + 1
     * bytes or an error-only reply, else null.
     */
    public static byte[] GetDataAndTime(byte device_type, int get_len) {
        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_GET_DATE_AND_TIME);
        byte[] dev_type = new byte[]{device_type};
        m_MBPTL.setCmdPayload(dev_type);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV bop = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (bop.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] bs = ReadResponse();
            if (bs != null && (bs.length == (get_len + 1) || bs.length == (LEN_HEADER_H2R + 1))) { //Caso di errore
                return bs;
            }
        }

        return null;
    }


    /**
     * Sends the payload bytes unchanged with MB_SET_AES_KEY and returns the status byte or -1; the
     * key length is not checked here.
     */
    public static int SetAESKey(byte[] payload) {
        int err = -1;

        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_SET_AES_KEY);
        m_MBPTL.setCmdPayload(payload);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV bop = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (bop.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] res = ReadResponse();
            if (res != null && res.length == (LEN_HEADER_H2R + 1)) {
                return res[ERROR_INDEX];
            }
        }

        return err;
    }

    /**
     * Same exchange and length rule as GetData with MB_GET_WMB_SN, keyed by device_type.
     */
    public static byte[] GetSerial(byte device_type, int get_len) {
        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_GET_WMB_SN);
        byte[] dev_type = new byte[]{device_type};
        m_MBPTL.setCmdPayload(dev_type);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV bop = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (bop.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] bs = ReadResponse();
            if (bs != null && (bs.length == (get_len + 1) || bs.length == (LEN_HEADER_H2R + 1))) { //Caso di errore
                return bs;
            }
        }

        return null;
    }

    /**
     * Same as GetSerial but with function MB_GET_WMB_SN_RF; the acceptance rule on reply length is
     * identical.
     */
    public static byte[] GetSerialLR3(byte device_type, int get_len) {
        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_GET_WMB_SN_RF);
        byte[] dev_type = new byte[]{device_type};
        m_MBPTL.setCmdPayload(dev_type);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV bop = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (bop.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] bs = ReadResponse();
            if (bs != null && (bs.length == (get_len + 1) || bs.length == (LEN_HEADER_H2R + 1))) { //Caso di errore
                return bs;
            }
        }

        return null;
    }

    /**
     * Same exchange and length rule as GetData with MB_GET_MTR_PAR.
     */
    public static byte[] GetMeterParam(byte device_type, int get_len) {
        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_GET_MTR_PAR);
        byte[] dev_type = new byte[]{device_type};
        m_MBPTL.setCmdPayload(dev_type);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV LRcmd = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (LRcmd.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] bs = ReadResponse();
            if (bs != null && (bs.length == (get_len + 1) || bs.length == (LEN_HEADER_H2R + 1))) { //Caso di errore
                return bs;
            }
        }

        return null;
    }

    /**
     * Same exchange and length rule as GetData with MB_GET_ABP_PAR.
     */
    public static byte[] GetABPParam(byte device_type, int get_len) {
        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_GET_ABP_PAR);
        byte[] dev_type = new byte[]{device_type};
        m_MBPTL.setCmdPayload(dev_type);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV bop = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (bop.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] bs = ReadResponse();
            if (bs != null && (bs.length == (get_len + 1) || bs.length == (LEN_HEADER_H2R + 1))) { //Caso di errore
                return bs;
            }
        }

        return null;
    }

    /**
     * Same exchange and length rule as GetData with MB_GET_OTAA_PAR.
     */
    public static byte[] GetOTAAParam(byte device_type, int get_len) {
        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_GET_OTAA_PAR);
        byte[] dev_type = new byte[]{device_type};
        m_MBPTL.setCmdPayload(dev_type);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV bop = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (bop.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] bs = ReadResponse();
            if (bs != null && (bs.length == (get_len + 1) || bs.length == (LEN_HEADER_H2R + 1))) { //Caso di errore
                return bs;
            }
        }

        return null;
    }

    /**
     * Same exchange and length rule as GetData with MB_GET_LORA_PAR.
     */
    public static byte[] GetLoraRadioPar(byte device_type, int get_len) {
        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL;
        m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_GET_LORA_PAR);
        byte[] dev_type = new byte[]{device_type};
        m_MBPTL.setCmdPayload(dev_type);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV LRcmd = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (LRcmd.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] bs = ReadResponse();
            if (bs != null && (bs.length == (get_len + 1) || bs.length == (LEN_HEADER_H2R + 1))) { //Caso di errore
                return bs;
            }
        }

        return null;
    }

    /**
     * Same exchange and length rule as GetData with MB_GET_TX_PAR.
     */
    public static byte[] GetTXParams(byte device_type, int get_len) {
        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_GET_TX_PAR);
        byte[] dev_type = new byte[]{device_type};
        m_MBPTL.setCmdPayload(dev_type);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV bop = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (bop.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] bs = ReadResponse();
            if (bs != null && (bs.length == (get_len + 1) || bs.length == (LEN_HEADER_H2R + 1))) { //Caso di errore
                return bs;
            }
        }

        return null;
    }

    /**
     * Same exchange and length rule as GetData with MB_GET_ERROR_PAR.
     */
    public static byte[] GetErrorsParams(byte device_type, int get_len) {
        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_GET_ERROR_PAR);
        byte[] dev_type = new byte[]{device_type};
        m_MBPTL.setCmdPayload(dev_type);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV bop = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (bop.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] bs = ReadResponse();
            if (bs != null && (bs.length == (get_len + 1) || bs.length == (LEN_HEADER_H2R + 1))) { //Caso di errore
                return bs;
            }
        }

        return null;
    }


    /**
     * Same exchange and length rule as GetData with MB_GET_LORAEXT_PAR.
     */
    public static byte[] GetLoraExtParams(byte device_type, int get_len) {
        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_GET_LORAEXT_PAR);
        byte[] dev_type = new byte[]{device_type};
        m_MBPTL.setCmdPayload(dev_type);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV bop = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (bop.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] bs = ReadResponse();
            if (bs != null && (bs.length == (get_len + 1) || bs.length == (LEN_HEADER_H2R + 1))) { //Caso di errore
                return bs;
            }
        }

        return null;
    }


    /**
     * Same exchange and length rule as GetData with MB_GET_ERR_DATA.
     */
    public static byte[] GetErrorData(byte device_type, int get_len) {
        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_GET_ERR_DATA);
        byte[] dev_type = new byte[]{device_type};
        m_MBPTL.setCmdPayload(dev_type);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV bop = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (bop.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] bs = ReadResponse();
            if (bs != null && (bs.length == (get_len + 1) || bs.length == (LEN_HEADER_H2R + 1))) { //Caso di errore
                return bs;
            }
        }

        return null;
    }

    /**
     * Presents DEFAULT_PWD with MB_PRESENT_PASSWORD. A CMD_WRONGPWD reply marks the tag blocked
     * and falls through to PresentMyPwd, whose result is returned; any other status clears the
     * block flag and is returned as is. -1 means the write failed or no reply of exactly
     * LEN_HEADER_H2R + 1 bytes came back.
     */
    public static int PresentPwd(Context ctx) {
        int err = -1;

        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_PRESENT_PASSWORD);
        m_MBPTL.setCmdPayload(DEFAULT_PWD);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV bop = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (bop.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] res = ReadResponse();
            if (res != null && res.length == (LEN_HEADER_H2R + 1)) {
                if (res[ERROR_INDEX] == CMD_WRONGPWD) {
                    // isBlocked stays true even when PresentMyPwd then fails or finds no saved
                    // password.
                    tag.isBlocked = true;
                    return PresentMyPwd(ctx);
                } else {
                    tag.isBlocked = false;
                    return res[ERROR_INDEX];
                }
            }
        }

        return err;
    }

    /**
     * Presents the password saved in SharedPreferences under PREF_PWD, stored as a hex string. It
     * returns the status byte, or -1 when the write fails or no exact-length reply comes back.
     */
    public static int PresentMyPwd(Context ctx) {
        int err = -1;

        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_PRESENT_PASSWORD);
        SharedPreferences prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String pwd = prefs.getString(PREF_PWD, "");
        // With no saved password it returns CMD_WRONGPWD at once, after the ping but without
        // writing to the mailbox, so the caller gets the same code as a real refusal.
        if (pwd.equals(""))
            return CMD_WRONGPWD;

        byte[] pwdbyte = GRDUtils.hexStringToByteArray(pwd);

        m_MBPTL.setCmdPayload(pwdbyte);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV bop = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (bop.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] res = ReadResponse();
            if (res != null && res.length == (LEN_HEADER_H2R + 1)) {
                return res[ERROR_INDEX];
            }
        }
        return err;
    }

    /**
     * Sends new_pwd as the whole payload of MB_SET_PASSWORD and returns the status byte or -1. It
     * does not present a password first and does not update the value saved in SharedPreferences.
     */
    public static int SetPwd(byte[] new_pwd) {
        int err = -1;

        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_SET_PASSWORD);
        m_MBPTL.setCmdPayload(new_pwd);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV bop = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (bop.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] res = ReadResponse();
            if (res != null && res.length == (LEN_HEADER_H2R + 1)) {
                return res[ERROR_INDEX];
            }
        }

        return err;
    }

    /**
     * Same exchange as SetData with MB_SET_REV_COUNTER, returning the status byte or -1.
     */
    public static int setRevolutionCounter(byte[] payload) {
        int err = -1;

        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_SET_REV_COUNTER);
        m_MBPTL.setCmdPayload(payload);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV bop = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (bop.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] res = ReadResponse();
            if (res != null && res.length == (LEN_HEADER_H2R + 1)) {
                return res[ERROR_INDEX];
            }
        }

        return err;
    }

    /**
     * Same exchange and length rule as GetData with MB_GET_REV_COUNTER.
     */
    public static byte[] getRevolutionCounter(byte device_type, int get_len) {
        if (tag != null)
            tag.pingTag();

        FTMPTColRtoH m_MBPTL = new FTMPTColRtoH(FTMHeaderBuilder.MBFct.MB_GET_REV_COUNTER);
        byte[] dev_type = new byte[]{device_type};
        m_MBPTL.setCmdPayload(dev_type);
        m_MBPTL.initProtocol(MAX_TRANSCEIVE_LENGTH);
        NFCCommandVExtended LRcmdExtended = new NFCCommandVExtended();
        byte[] cmd = m_MBPTL.processRequest(LRcmdExtended, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current);
        MBCommandV bop = new MBCommandV(MAX_TRANSCEIVE_LENGTH);

        if (bop.writeMBMsg(cmd) == 0) {
            // Read exists block (len != NULL) or last write operation result.
            byte[] bs = ReadResponse();
            if (bs != null && (bs.length == (get_len + 1) || bs.length == (LEN_HEADER_H2R + 1))) { //Caso di errore
                return bs;
            }
        }

        return null;
    }


    /**
     * Maps an int result to a message: -1 gives the tag-lost text, CMD_WRONGPWD the wrong-password
     * text, CMD_WRITEEEKO the write-error text, and any other value, zero included, the generic
     * error text.
     */
    public static String getErrorPWD(Context ctx, int err) {
        return (err == -1)? ctx.getString(R.string.Error_TagKO) : (err == CMD_WRONGPWD)? ctx.getString(R.string.Error_WrongPwd) : (err == CMD_WRITEEEKO)? ctx.getString(R.string.Error_WriteErrorEE) : ctx.getString(R.string.Error_GenericError);
    }

    /**
     * Turns a getter's reply into a message: null gives the tag-lost text, CMD_DEVICEERROR at
     * ERROR_INDEX gives an empty string plus a wrong-device toast and finishes activity, and
     * anything else the generic text. It does not test for success, so a valid data reply also
     * maps to the generic text.
     */
    public static String getErrorGetData(Context ctx, byte[] res, Activity activity) {
        String ret_err = (res == null)? ctx.getString(R.string.Error_TagKO) : (res[ERROR_INDEX] == CMD_DEVICEERROR)? "" : ctx.getString(R.string.Error_GenericError);
        if (res != null && res[ERROR_INDEX] == CMD_DEVICEERROR) {
            Toast.makeText(ctx, R.string.Error_WrongDevice, Toast.LENGTH_SHORT).show();
            activity.finish();
        }
        return ret_err;
    }

    /**
     * -1 gives the tag-lost text, CMD_WRITEEEKO and CMD_VAROUTRANGE their own texts,
     * CMD_DEVICEERROR an empty string with a toast and activity.finish(), and any other value the
     * generic text. The empty string lets the caller skip its own message after the toast.
     */
    public static String getErrorSetData(Context ctx, int err, Activity activity) {
        String ret_err = (err == -1)? ctx.getString(R.string.Error_TagKO) : (err == CMD_DEVICEERROR)? "" : (err == CMD_WRITEEEKO)? ctx.getString(R.string.Error_WriteErrorEE) : (err == CMD_VAROUTRANGE)? ctx.getString(R.string.Error_WriteOutRange) : ctx.getString(R.string.Error_GenericError);
        if (err == CMD_DEVICEERROR) {
            Toast.makeText(ctx, R.string.Error_WrongDevice, Toast.LENGTH_SHORT).show();
            activity.finish();
        }
        return ret_err;
    }

    /**
     * Same mapping and the same toast-and-finish side effect as getErrorSetData, for callers that
     * hold an int result from a date write.
     */
    public static String getErrorDate(Context ctx, int err, Activity activity) {
        String ret_err = (err == -1)? ctx.getString(R.string.Error_TagKO) : (err == CMD_DEVICEERROR)? "" : (err == CMD_WRITEEEKO)? ctx.getString(R.string.Error_WriteErrorEE) : (err == CMD_VAROUTRANGE)? ctx.getString(R.string.Error_WriteOutRange) : ctx.getString(R.string.Error_GenericError);
        if (err == CMD_DEVICEERROR) {
            Toast.makeText(ctx, R.string.Error_WrongDevice, Toast.LENGTH_SHORT).show();
            activity.finish();
        }
        return ret_err;
    }

}

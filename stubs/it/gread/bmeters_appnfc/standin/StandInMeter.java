package it.gread.bmeters_appnfc.standin;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import it.gread.bmeters_appnfc.nfc.Protocol;
import it.gread.bmeters_appnfc.nfc_st.FTMHeaderBuilder;
import it.gread.bmeters_appnfc.nfc_st.FTMHeaderBuilder.MBFct;

/**
 * STAND-IN for a meter: not the real device. It is the NFC service behind an NfcV Tag and plays
 * the ST25DV mailbox and the meter's microcontroller behind it, for one device type:
 * - mailbox commands (ISO 15693 custom commands with manufacturer code 0x02);
 * - a request message is answered at once with a reply in the mailbox (MB_CTRL_Dyn 0x43 until
 *   it is read);
 * - a GET answers the data its user gave for that function (answer), or CMD_DEVICEERROR when it
 *   names another device type;
 * - a 4-byte password, 00 00 00 00 at first, checked by PRESENT_PASSWORD and in front of every
 *   TX1 command, replaced by SET_PASSWORD and TX1_SET_PWD (old, then new);
 * - every SET is kept (sets) and answered CMD_OK, or the status given with failWith.
 */
public class StandInMeter {
    public static final byte DEVICE_TYPE_TX1 = Protocol.DEVICE_TYPE_TX5;

    private static final byte MB_EN = 0x01, HOST_PUT_MSG = 0x02, RF_PUT_MSG = 0x04,
            HOST_CURRENT_MSG = 0x40, RF_CURRENT_MSG = (byte) 0x80;

    /** One SET the meter received: its function and payload (TX1: without the password). */
    public static class Set {
        public final MBFct fct;
        public final byte[] payload;

        Set(MBFct fct, byte[] payload) {
            this.fct = fct;
            this.payload = payload;
        }
    }

    public final byte deviceType;
    public byte[] password = {0, 0, 0, 0};
    public final List<Set> sets = new ArrayList<>();
    private final Map<MBFct, byte[]> answers = new HashMap<>();
    private final Map<MBFct, Byte> failures = new HashMap<>();
    private byte mbCtrl;
    private byte[] message;

    public StandInMeter(byte deviceType) {
        this.deviceType = deviceType;
        mbCtrl = (deviceType == DEVICE_TYPE_TX1) ? MB_EN : 0;
    }

    /** The data bytes a GET of fct answers. */
    public StandInMeter answer(MBFct fct, byte[] data) {
        answers.put(fct, data);
        return this;
    }

    /** fct answers this status from now on. */
    public StandInMeter failWith(MBFct fct, byte status) {
        failures.put(fct, status);
        return this;
    }

    /** The payload of the last SET of fct, or null. */
    public byte[] lastSet(MBFct fct) {
        for (int i = sets.size() - 1; i >= 0; i--)
            if (sets.get(i).fct == fct)
                return sets.get(i).payload;
        return null;
    }

    /** A Tag that NfcV reaches this meter through. */
    public Tag tag() {
        Bundle extras = new Bundle();
        extras.putByte("respflags", (byte) 0);
        extras.putByte("dsfid", (byte) 0);
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[]{INfcTag.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "transceive":
                            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS,
                                    transceive((byte[]) args[1]));
                        case "isTagUpToDate":
                        case "isPresent":
                            return true;
                        case "getMaxTransceiveLength":
                            return 253;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            Class<?> r = method.getReturnType();
                            return r == boolean.class ? false : r == int.class ? 0 : null;
                    }
                });
        Tag tag = new Tag(new byte[]{1, 2, 3, 4, 5, 6, 7, (byte) 0xE0}, new int[]{TagTechnology.NFC_V},
                new Bundle[]{extras}, 1, 1L, service);
        // Robolectric's NfcV connect() never marks the Tag connected
        tag.setConnectedTechnology(TagTechnology.NFC_V);
        return tag;
    }

    /** One ISO 15693 frame: flags, command, manufacturer code, parameters. */
    synchronized byte[] transceive(byte[] frame) {
        if (frame.length < 3 || frame[2] != 0x02)
            return error(0x01);
        switch (frame[1]) {
            case (byte) 0xAD: // Read Dynamic Configuration
                return frame[3] == 0x0D ? new byte[]{0, mbCtrl} : error(0x10);
            case (byte) 0xAE: // Write Dynamic Configuration
                if (frame[3] != 0x0D)
                    return error(0x10);
                mbCtrl = (byte) (frame[4] & MB_EN);
                message = null;
                return new byte[]{0};
            case (byte) 0xAB: // Read Message Length
                if ((mbCtrl & MB_EN) == 0)
                    return error(0x0F);
                return new byte[]{0, (byte) (message == null ? 0 : message.length - 1)};
            case (byte) 0xAC: { // Read Message: pointer, count - 1
                int ptr = frame[3] & 0xff, count = (frame[4] & 0xff) + 1;
                if ((mbCtrl & HOST_PUT_MSG) == 0 || message == null || ptr + count > message.length)
                    return error(0x0F);
                byte[] a = new byte[1 + count];
                System.arraycopy(message, ptr, a, 1, count);
                if (ptr + count == message.length)
                    mbCtrl &= ~HOST_PUT_MSG;
                return a;
            }
            case (byte) 0xAA: { // Write Message: length - 1, bytes
                if ((mbCtrl & MB_EN) == 0)
                    return error(0x0F);
                byte[] request = Arrays.copyOfRange(frame, 4, frame.length);
                if (request.length != (frame[3] & 0xff) + 1)
                    return error(0x0F);
                mbCtrl = (byte) (MB_EN | RF_PUT_MSG | RF_CURRENT_MSG);
                message = process(request);
                mbCtrl = (byte) (MB_EN | HOST_PUT_MSG | HOST_CURRENT_MSG);
                return new byte[]{0};
            }
            default:
                return error(0x01);
        }
    }

    private static byte[] error(int code) {
        return new byte[]{1, (byte) code};
    }

    /** The microcontroller: a request message in, a reply message out. */
    private byte[] process(byte[] request) {
        MBFct fct = null;
        for (MBFct f : MBFct.values())
            if (f.getCode() == request[0])
                fct = f;
        if (fct == null || request.length < FTMHeaderBuilder.HEADER_LENGTH)
            return reply(request[0], Protocol.CMD_VAROUTRANGE, null);
        byte[] payload = Arrays.copyOfRange(request, FTMHeaderBuilder.HEADER_LENGTH, request.length);
        String name = fct.name();

        if (name.startsWith("MB_TX1_")) {
            if (payload.length < 4 || !Arrays.equals(Arrays.copyOf(payload, 4), password))
                return reply(fct, Protocol.CMD_WRONGPWD, null);
            payload = Arrays.copyOfRange(payload, 4, payload.length);
        }
        if (fct == MBFct.MB_PRESENT_PASSWORD)
            return reply(fct, Arrays.equals(payload, password) ? Protocol.CMD_OK : Protocol.CMD_WRONGPWD, null);
        if (name.contains("_GET_")) {
            if (!name.startsWith("MB_TX1_") && (payload.length < 1 || payload[0] != deviceType))
                return reply(fct, Protocol.CMD_DEVICEERROR, null);
            Byte failure = failures.get(fct);
            return failure != null ? reply(fct, failure, null) : reply(fct, Protocol.CMD_OK, answers.get(fct));
        }
        Byte failure = failures.get(fct);
        if (failure != null)
            return reply(fct, failure, null);
        sets.add(new Set(fct, payload));
        if (fct == MBFct.MB_SET_PASSWORD)
            password = payload.clone();
        else if (fct == MBFct.MB_TX1_SET_PWD)
            password = Arrays.copyOfRange(payload, 0, 4);
        return reply(fct, Protocol.CMD_OK, null);
    }

    private static byte[] reply(MBFct fct, byte status, byte[] data) {
        return reply(fct.getCode(), status, data);
    }

    private static byte[] reply(byte code, byte status, byte[] data) {
        int len = data == null ? 0 : data.length;
        byte[] r = new byte[FTMHeaderBuilder.HEADER_LENGTH + len];
        r[0] = code;
        r[1] = FTMHeaderBuilder.DIR_REPLY;
        r[2] = status;
        r[3] = (byte) (len >> 8);
        r[4] = (byte) len;
        if (len > 0)
            System.arraycopy(data, 0, r, FTMHeaderBuilder.HEADER_LENGTH, len);
        return r;
    }
}

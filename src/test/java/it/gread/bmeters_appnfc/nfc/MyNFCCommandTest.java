/*
 * Checks MyNFCCommand and the mailbox classes beneath it against a StandInMeter, which answers ISO
 * 15693 mailbox frames in memory, so every exchange runs under Robolectric without a device. Each
 * test first scans a new TX3 meter, calls initFTM before exchanging anything, and then either sets
 * what the meter replies (answer) or reads back what it kept (lastSet).
 */
package it.gread.bmeters_appnfc.nfc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.gread.bmeters_appnfc.MeterTestSupport;
import it.gread.bmeters_appnfc.nfc_st.FTMHeaderBuilder.MBFct;
import it.gread.bmeters_appnfc.nfc_st.FTMPTColGeneric;
import it.gread.bmeters_appnfc.nfc_st.FTMPTColRtoH;
import it.gread.bmeters_appnfc.nfc_st.MBCommandV;
import it.gread.bmeters_appnfc.standin.StandInMeter;
import it.gread.bmeters_appnfc.utils.GRDUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyNFCCommandTest {
    StandInMeter meter;

    @Before
    public void scanTx3() {
        // A new meter for each test keeps a password, answers and recorded sets from carrying over
        // into the next test.
        meter = MeterTestSupport.scan(Protocol.DEVICE_TYPE_TX3);
    }

    @Test
    public void initFtmEnablesTheMailboxOfAFreshMeterThenAcceptsItAfterAnExchange() {
        assertTrue(MyNFCCommand.initFTM());
        assertEquals(Protocol.CMD_OK, MyNFCCommand.PresentPwd(RuntimeEnvironment.getApplication()));
        // After a password exchange has used the mailbox, initFTM must also accept a mailbox that
        // is already on.
        assertTrue(MyNFCCommand.initFTM());
    }

    @Test
    public void initFtmFailsWithoutATag() {
        // Clearing both fields leaves no tag for initFTM or SetData to reach.
        GRDUtils.currentTag = null;
        GRDUtils.tag = null;
        assertFalse(MyNFCCommand.initFTM());
        // SetData reports the missing tag as -1 rather than as a protocol status byte.
        assertEquals(-1, MyNFCCommand.SetData(new byte[]{Protocol.DEVICE_TYPE_TX3}));
    }

    @Test
    public void getDataReturnsTheMetersDataFromIndexSix() {
        meter.answer(MBFct.MB_GET_EE_DATA, new byte[]{10, 20, 30});
        MyNFCCommand.initFTM();
        // The requested length is the header plus the 3 data bytes, and the reply length of 9 puts
        // the header at 6 bytes, so the data starts at index 6.
        byte[] res = MyNFCCommand.GetData(Protocol.DEVICE_TYPE_TX3, Protocol.LEN_HEADER_H2R + 3);
        assertEquals(Protocol.CMD_OK, res[Protocol.ERROR_INDEX]);
        assertEquals(9, res.length);
        assertArrayEquals(new byte[]{10, 20, 30}, java.util.Arrays.copyOfRange(res, 6, 9));
        // a reply of another length than asked is refused
        assertNull(MyNFCCommand.GetData(Protocol.DEVICE_TYPE_TX3, Protocol.LEN_HEADER_H2R + 4));
    }

    @Test
    public void setDataReachesTheMeter() {
        MyNFCCommand.initFTM();
        byte[] payload = {Protocol.DEVICE_TYPE_TX3, 1, 2, 3};
        assertEquals(Protocol.CMD_OK, MyNFCCommand.SetData(payload));
        assertArrayEquals(payload, meter.lastSet(MBFct.MB_SET_EE_DATA));
    }

    @Test
    public void presentPwdFallsBackToTheSavedPasswordAndMarksTheTagBlocked() {
        // The meter now expects 12 34 56 78, which is not the default, so PresentPwd succeeds only
        // by falling back to the saved "12345678" read as hex digit pairs.
        meter.password = new byte[]{0x12, 0x34, 0x56, 0x78};
        MeterTestSupport.saveSettings("12345678", "");
        MyNFCCommand.initFTM();
        assertEquals(Protocol.CMD_OK, MyNFCCommand.PresentPwd(RuntimeEnvironment.getApplication()));
        assertTrue(GRDUtils.tag.isBlocked);

        MeterTestSupport.saveSettings("87654321", "");
        // Once the saved password no longer matches the meter, no fallback is left and the status
        // is CMD_WRONGPWD.
        assertEquals(Protocol.CMD_WRONGPWD, MyNFCCommand.PresentPwd(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aGetForAnotherDeviceTypeAnswersDeviceError() {
        MyNFCCommand.initFTM();
        byte[] res = MyNFCCommand.GetData(Protocol.DEVICE_TYPE_MB3, Protocol.LEN_GETEEDATA_MB3_H2R);
        assertEquals(Protocol.CMD_DEVICEERROR, res[Protocol.ERROR_INDEX]);
    }

    @Test
    public void aStopMakesTheReadGiveUp() {
        MyNFCCommand.initFTM();
        MyNFCCommand.stopReading = true;
        // With stopReading set, even a header-only GetData gives up and returns null.
        assertNull(MyNFCCommand.GetData(Protocol.DEVICE_TYPE_TX3, Protocol.LEN_HEADER_H2R));
        MBCommandV cmd = new MBCommandV(Protocol.MAX_TRANSCEIVE_LENGTH);
        // The stop is set on the class, so it also reaches cmd, which was built before it, and the
        // length read returns -1.
        MBCommandV.stopreading();
        assertEquals(-1, cmd.getMBMsgLength());
    }

    @Test
    public void aLongMessageIsReadInPartsAndATooLongRequestIsNotBuilt() {
        byte[] data = new byte[40];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        meter.answer(MBFct.MB_GET_EE_DATA, data);
        MyNFCCommand.initFTM();
        // A 16-byte limit per transfer makes the 46-byte reply (6 header plus 40 data) come back
        // in parts, for example 16, 16 and 14.
        MBCommandV cmd = new MBCommandV(16);
        FTMPTColRtoH request = new FTMPTColRtoH(MBFct.MB_GET_EE_DATA);
        request.setCmdPayload(new byte[]{Protocol.DEVICE_TYPE_TX3});
        request.initProtocol(Protocol.MAX_TRANSCEIVE_LENGTH);
        assertEquals(0, cmd.writeMBMsg(request.processRequest(null, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current)));
        assertEquals(0, cmd.getMBMsgLength());
        assertEquals(0, cmd.readMBMsg(cmd.getBlockAnswer()[1]));
        assertArrayEquals(data, java.util.Arrays.copyOfRange(cmd.getBlockAnswer(), 6, 46));

        // A payload of MAX_TRANSCEIVE_LENGTH plus the header no longer fits, so processRequest
        // builds nothing.
        request.setCmdPayload(new byte[Protocol.MAX_TRANSCEIVE_LENGTH]);
        assertNull(request.processRequest(null, FTMPTColGeneric.ProtocolStateMachine.MB_PTL_SM_Current));
    }
}

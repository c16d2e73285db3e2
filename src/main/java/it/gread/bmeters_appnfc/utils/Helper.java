package it.gread.bmeters_appnfc.utils;

/**
 * Two-byte conversions of the meter's values, most significant byte first.
 */
public class Helper {

    public static byte[] ConvertIntTo2bytesHexaFormat(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static int Convert2bytesHexaFormatToUInt(byte[] bytes) {
        return ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
    }
}

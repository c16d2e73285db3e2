/*
 * Static helpers convert between hex strings, byte arrays, bit arrays and integers, and derive a
 * 16-byte AES key from a 4-byte serial number. The class also holds mutable static fields that any
 * caller can read and overwrite, so they act as process-wide shared state. The bit-array helpers
 * do not all use the same bit order, so callers must pair them carefully.
 */
package it.gread.bmeters_appnfc.utils;

import android.nfc.Tag;

import it.gread.bmeters_appnfc.nfc.MyTag;

import java.math.BigInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GRDUtils {
	public static final int LI_TYPE_GMDM_AF = 0x01;
	public static final int LI_TYPE_GMDM_AC = 0x02;
	public static final int LI_TYPE_GMB 	= 0x03;
	public static final int LI_TYPE_WDE_AF_1 = 0x04;
	public static final int LI_TYPE_WDE_AF_2 = 0x05;
	public static final int LI_TYPE_WDE_AC_1 = 0x06;
	public static final int LI_TYPE_WDE_AC_2 = 0x07;
	public static final int LI_TYPE_CPR_M3_AF = 0x08;
	public static final int LI_TYPE_CPR_M3_AC = 0x09;

	public static String FONT_PATH = "fonts/fontawesome-webfont.ttf";
	public static String PREF = "it.gread.bmeters_appnfc";
	public static String PREF_PWD = "Pwd";
	public static String PREF_PWD_AES = "Pwd_AES";
	public static String nfcStatus;
	public static boolean goBack = false;
	public static MyTag tag = null;
	public static Tag currentTag = null;
	
	/**
	 * Reads two characters per byte, high nibble first, so "0AFF" gives {0x0A, (byte)0xFF}; the
	 * input needs an even length, because a trailing odd character makes charAt(i + 1) throw.
	 */
	public static byte[] hexStringToByteArray(String string) {
		int len = string.length();
		byte[] b = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			b[i / 2] = (byte) ((Character.digit(string.charAt(i), 16) << 4) + Character.digit(
					string.charAt(i + 1), 16));
		}
		return b;
	}

	public static String byteArrayToHex (byte[] b){
		String tmp="";
		// A null array yields an empty string rather than an exception.
		if (b  == null){
			return tmp;
		}
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte value : b) {
			// Each byte becomes two lowercase digits, so {0x0A, (byte)0xFF} gives "0aff".
			sb.append(String.format("%02x", value));
		}
		tmp=sb.toString();
		return tmp;
	}



	/**
	 * Fills index k with bit k, least significant first, so 6 with length 4 gives {0,1,1,0}; bits
	 * beyond array_length are dropped.
	 */
	public static int[] convertNumberToBinaryArray(int array_length, int number) {
		int[] binaryArray = new int[array_length];
		for (int k = 0; k < array_length; k++) {
			binaryArray[k] = number % 2 & 0xff;
			number = number / 2;
		}
		return binaryArray;
	}

	public static int[] convertNumberToBinaryArray(int array_length, long number) {
		int[] binaryArray = new int[array_length];
		for (int k = 0; k < array_length; k++) {
			binaryArray[k] = (int) (number % 2 & 0xff);
			number = number / 2;
		}
		return binaryArray;
	}

	public static byte convertBinaryArrayToByte(int[] binaryArray,
			int start_index, int array_length) {
		byte res = 0;
		for (int i = 0; i < array_length; i++) {
			// Index start_index is treated as the most significant bit, the reverse of
			// convertNumberToBinaryArray, so {1,0,1} from 0 with length 3 gives 5.
			byte part = (byte) (Math.pow(2, i) * (binaryArray[array_length-1-i+start_index]));
			res = (byte) (res + part);
		}
		return res;
	}

	public static int convertBinaryArrayToInt(int[] binaryArray,
			int start_index, int array_length) {
		int res = 0;
		for (int i = 0; i < array_length; i++) {
			// Here start_index is bit 0, matching convertNumberToBinaryArray, so {0,1,1} gives 6.
			res = (int) (res + Math.pow(2, i) * (binaryArray[i + start_index]));
		}
		return res;
	}

	public static int convertThreebyteToInt(byte[] ArrayToConvert) {

		// Big-endian: element 0 is the high byte, giving 0 to 16777215.
		return ((ArrayToConvert[2] & 0xff) | (ArrayToConvert[1] & 0xff) << 8
				| (ArrayToConvert[0] & 0xff) << 16);

	}

	public static int convertForbyteToInt(byte[] ArrayToConvert) {

		// Big-endian over four bytes, so a high first byte yields a negative int;
		// {0xFF,0xFF,0xFF,0xFF} gives -1.
		return ((ArrayToConvert[0] & 0xff) << 24
				| (ArrayToConvert[1] & 0xff) << 16
				| (ArrayToConvert[2] & 0xff) << 8 | (ArrayToConvert[3] & 0xff));

	}

	/**
	 * Same order as convertForbyteToInt but unsigned, so four 0xFF bytes give 4294967295 instead
	 * of -1.
	 */
	public static long convertForbyteToLong(byte[] b) {
		long l = 0;
		l |= b[0] & 0xFF;
		l <<= 8;
		l |= b[1] & 0xFF;
		l <<= 8;
		l |= b[2] & 0xFF;
		l <<= 8;
		l |= b[3] & 0xFF;
		return l;
	}

	/**
	 * Needs at least 8 entries: bits 0-3 and bits 4-7, each least significant first, form two
	 * values that are then doubled, so {1,1,0,0,0,0,1,0} gives {6, 8}.
	 */
	public static int[] getFasciaoraria(int[] bin_array) {
		int[] fascia_oraria = { 0, 0 };

		for (int i = 0; i < 4; i++)
			fascia_oraria[0] += (int) Math.pow(2, i) * bin_array[i];
		fascia_oraria[0] *= 2;
		for (int i = 0; i < 4; i++)
			fascia_oraria[1] += (int) Math.pow(2, i) * bin_array[i + 4];
		fascia_oraria[1] *= 2;
		return fascia_oraria;
	}

	public static byte[] getAESKey(byte[] serial_number) {
		byte[] temp_byte = null;
		if (serial_number != null) {
			byte[] AESkey = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
			byte[] constantModifier = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
			// The serial is read little-endian, byte 0 lowest, so {0x78,0x56,0x34,0x12} gives
			// 0x12345678.
			BigInteger OMS_Alloc_No = BigInteger.valueOf((serial_number[0] & 0xff)
					+ (serial_number[1] & 0xff) * 256 
					+ (serial_number[2] & 0xff) * 65536
					+ (serial_number[3] & 0xff) * 16777216);
			// the last 8 bytes hold the serial number as ASCII hex-like digits
			AESkey[8] = (byte) ((((byte) (OMS_Alloc_No.intValue() >> 24) & 0xF0) >> 4) + 48);
			// Continuing that example, key bytes 8 to 15 become the characters '1' to '8', one
			// nibble each, highest nibble first.
			AESkey[9] = (byte) (((byte) (OMS_Alloc_No.intValue() >> 24) & 0x0F) + 48);
			AESkey[10] = (byte) ((((byte) (OMS_Alloc_No.intValue() >> 16) & 0xF0) >> 4) + 48);
			AESkey[11] = (byte) (((byte) (OMS_Alloc_No.intValue() >> 16) & 0x0F) + 48);
			AESkey[12] = (byte) ((((byte) (OMS_Alloc_No.intValue() >> 8) & 0xF0) >> 4) + 48);
			AESkey[13] = (byte) (((byte) (OMS_Alloc_No.intValue() >> 8) & 0x0F) + 48);
			AESkey[14] = (byte) ((((byte) OMS_Alloc_No.intValue() & 0xF0) >> 4) + 48);
			AESkey[15] = (byte) (((byte) (OMS_Alloc_No.intValue() & 0x0F)) + 48);
			try {
				Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(
						constantModifier, "AES"),
						new IvParameterSpec(new byte[] { 0, 0, 0, 0, 0, 0, 0,
								0, 0, 0, 0, 0, 0, 0, 0, 0 }));
				// Returns null when serial_number is null or when any cipher step throws.
				temp_byte = cipher.doFinal(AESkey);
			} catch (Exception e) {
			}
		}
		return temp_byte;
	}
}

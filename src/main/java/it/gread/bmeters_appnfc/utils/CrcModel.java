package it.gread.bmeters_appnfc.utils;

public class CrcModel {
	public int width; /* the CRC width */
	public long poly; /* the CRC polynomial */
	public long init; /* the initial register value */
	public boolean refin; /* true: reflect input bytes */
	public boolean refot; /* true: reflect output CRC */
	public long xorot; /* XOR this to output CRC */
	public long reg; /* context for Digest */
}

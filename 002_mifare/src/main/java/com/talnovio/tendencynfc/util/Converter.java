/*
 * Static helpers for byte arrays: converting hex text to bytes and back, copying into a slice of
 * an array, and joining two arrays.
 */
package com.talnovio.tendencynfc.util;

public class Converter {

	/**
	 * Two characters make a byte. A character that is no hex digit counts as -1, so
	 * "XXXXXXXXXXXX" gives FF FF FF FF FF FF; an odd last character is dropped.
	 */
	public static byte[] hexStringToBytes(String hexString) {
		byte[] bytes = new byte[hexString.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hexString.charAt(2 * i), 16);
			int low = Character.digit(hexString.charAt(2 * i + 1), 16);
			bytes[i] = (byte) (high << 4 | low);
		}
		return bytes;
	}

	/**
	 * Upper-case hex of the first length bytes.
	 */
	public static String getHexString(byte[] data, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * Copies x into r starting at index and stops after size bytes or at the end of x, whichever
	 * comes first. For example, {1,2,3} with size 2 at index 4 sets r[4]=1 and r[5]=2; if r is too
	 * short, the write throws.
	 */
	public static void putByteArrayintoArray(byte[] r, byte[] x, int index, int size) {
		for (byte b : x) {
			if (size == 0)
				break;
			r[index] = b;
			index++;
			size--;
		}
	}

	/**
	 * Returns arrSrc1 itself when arrSrc2 is null, so null when both are null; otherwise returns a
	 * new array holding arrSrc1 followed by arrSrc2.
	 */
	public static byte[] ByteArrayCopy(byte[] arrSrc1, byte[] arrSrc2) {
		byte[] arrDes = null;

		if (arrSrc2 == null) {
			arrDes = arrSrc1;

			return arrDes;
		}

		if (arrSrc1 != null) {
			arrDes = new byte[arrSrc1.length + arrSrc2.length];

			System.arraycopy(arrSrc1, 0, arrDes, 0, arrSrc1.length);

			System.arraycopy(arrSrc2, 0, arrDes, arrSrc1.length, arrSrc2.length);

		} else {
			arrDes = new byte[arrSrc2.length];

			System.arraycopy(arrSrc2, 0, arrDes, 0, arrSrc2.length);
		}

		return arrDes;
	}
}

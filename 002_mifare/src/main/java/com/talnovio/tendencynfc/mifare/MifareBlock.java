/*
 * Holds one block's bytes as given, together with a public index that the caller sets.
 */
package com.talnovio.tendencynfc.mifare;

public class MifareBlock {

	private byte[] data;
	public int blockIndex;

	public MifareBlock(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}

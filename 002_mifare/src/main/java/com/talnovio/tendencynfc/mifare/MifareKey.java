/*
 * Holds one six-byte MIFARE Classic key, defaulting to the platform's default key; the array
 * constructor and setKey accept only exactly six bytes.
 */
package com.talnovio.tendencynfc.mifare;

import android.nfc.tech.MifareClassic;

public class MifareKey {

	private byte[] key;
	
	public MifareKey(byte[] key) {
		if(key == null || key.length != 6) 
			throw new IllegalArgumentException("Invaid key");
		// A private copy keeps later changes to the caller's array from altering this key.
		this.key = new byte[6];
		System.arraycopy(key, 0, this.key, 0, key.length);
	}

	public MifareKey() {
		this.key = MifareClassic.KEY_DEFAULT;
	}

	public byte[] getKey() {
		return key;
	}

	public void setKey(byte[] key) {
		if(key == null || key.length != 6) 
			throw new IllegalArgumentException("Invaid key");
		this.key = new byte[6];
		System.arraycopy(key, 0, this.key, 0, key.length);
	}
}

/*
 * Holds one sector's two keys, index, authorization flag and four block slots, which start null
 * until filled.
 */
package com.talnovio.tendencynfc.mifare;

public class MifareSector {

	public static final int BLOCKCOUNT = 4;
	
	public MifareKey keyA;
	public MifareKey keyB;
	public MifareBlock[] blocks;
	public boolean authorized;
	public int sectorIndex;

	public MifareSector() {
		blocks = new MifareBlock[BLOCKCOUNT];
	}
}

/*
 * Keeps a fixed number of sectors by index; an index out of range throws
 * ArrayIndexOutOfBoundsException.
 */
package com.talnovio.tendencynfc.mifare;

public class MifareClassCard {

	private MifareSector[] sectors;

	public MifareClassCard(int sectorCount) {
		// A sector that is never set stays null.
		sectors = new MifareSector[sectorCount];
	}

	public void setSector(int index, MifareSector sector) {
		sectors[index] = sector;
	}

	public MifareSector getSector(int index) {
		return sectors[index];
	}
}

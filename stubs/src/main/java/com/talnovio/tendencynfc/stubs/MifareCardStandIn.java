package com.talnovio.tendencynfc.stubs;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;

import java.util.Arrays;

/**
 * Stand-in for a MIFARE Classic 1K card and the phone's NFC controller: the tag service that
 * answers the commands MifareClassic sends (authenticate, read and write a block).
 */
public class MifareCardStandIn extends INfcTag.Default {

	private static final int NFC_A = 1;
	private static final int MIFARE_CLASSIC = 8;
	private static final byte[] FACTORY_KEY = { -1, -1, -1, -1, -1, -1 };

	private final byte[][] blocks = new byte[64][16];
	private final Tag tag;
	private int authenticatedSector = -1;

	public MifareCardStandIn(byte[] uid) {
		System.arraycopy(uid, 0, blocks[0], 0, 4);
		for (int sector = 0; sector < 16; sector++) {
			setKeys(sector, FACTORY_KEY, FACTORY_KEY);
		}
		Bundle nfcA = new Bundle();
		nfcA.putShort("sak", (short) 0x08);
		nfcA.putByteArray("atqa", new byte[] { 0x04, 0x00 });
		tag = new Tag(uid, new int[] { NFC_A, MIFARE_CLASSIC },
				new Bundle[] { nfcA, new Bundle() }, 1, 0, this);
		// Robolectric never marks the Tag as connected, so it is marked here once.
		tag.setConnectedTechnology(MIFARE_CLASSIC);
	}

	public Tag getTag() {
		return tag;
	}

	/** Key A goes to bytes 0-5 of the sector trailer and key B to bytes 10-15. */
	public void setKeys(int sector, byte[] keyA, byte[] keyB) {
		byte[] trailer = blocks[4 * sector + 3];
		System.arraycopy(keyA, 0, trailer, 0, 6);
		System.arraycopy(keyB, 0, trailer, 10, 6);
	}

	public void setBlock(int block, byte[] data) {
		blocks[block] = Arrays.copyOf(data, 16);
	}

	public byte[] getBlock(int block) {
		return blocks[block].clone();
	}

	@Override
	public TransceiveResult transceive(int nativeHandle, byte[] data, boolean raw) {
		int command = data[0] & 0xFF;
		int block = data[1] & 0xFF;
		if (command == 0x60 || command == 0x61) {
			// 0x60 block uid[4] key[6] checks key A, 0x61 key B.
			int keyStart = (command == 0x60) ? 0 : 10;
			byte[] trailer = blocks[block / 4 * 4 + 3];
			boolean match = Arrays.equals(Arrays.copyOfRange(data, 6, 12),
					Arrays.copyOfRange(trailer, keyStart, keyStart + 6));
			authenticatedSector = match ? block / 4 : -1;
			return result(match, new byte[0]);
		}
		if (block / 4 != authenticatedSector) {
			return result(false, null);
		}
		if (command == 0x30) {
			return result(true, blocks[block].clone());
		}
		if (command == 0xA0) {
			System.arraycopy(data, 2, blocks[block], 0, 16);
			return result(true, new byte[0]);
		}
		return result(false, null);
	}

	@Override
	public boolean isTagUpToDate(long cookie) {
		return true;
	}

	private TransceiveResult result(boolean success, byte[] response) {
		return new TransceiveResult(success ? TransceiveResult.RESULT_SUCCESS
				: TransceiveResult.RESULT_FAILURE, response);
	}
}

/*
 * Checks that MifareKey accepts only six-byte keys, through both the constructor and setKey, and
 * that it keeps its own copy, so a later change to the caller's array leaves the key as it was.
 */
package com.talnovio.tendencynfc.mifare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class MifareKeyTest {

	@Test
	public void keyThatIsNotSixBytesIsRefused() {
		assertThrows(IllegalArgumentException.class, () -> new MifareKey(new byte[5]));
		assertThrows(IllegalArgumentException.class, () -> new MifareKey().setKey(new byte[7]));
	}

	@Test
	public void keyIsACopyOfTheCallersArray() {
		byte[] bytes = { 1, 2, 3, 4, 5, 6 };
		MifareKey key = new MifareKey(bytes);
		MifareKey setKey = new MifareKey();
		setKey.setKey(bytes);
		bytes[0] = 9;

		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, key.getKey());
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, setKey.getKey());
	}
}

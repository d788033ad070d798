package com.talnovio.tendencynfc.mifare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.nfc.tech.MifareClassic;
import android.os.Handler;
import android.os.Looper;

import com.talnovio.tendencynfc.stubs.MifareCardStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NfcFunctionTest {

	private final NfcFunction nfcFunction = new NfcFunction(RuntimeEnvironment.getApplication());
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final MifareCardStandIn card = new MifareCardStandIn(new byte[] { 0x1A, 0x2B, 0x3C, 0x4D });
	private final MifareClassic mfc = MifareClassic.get(card.getTag());

	@Test
	public void writeThenReadOnFactoryKeyCard() {
		// The type byte starts unset on a new card, so each test that writes sets type 5 in byte 0
		// of block 4 itself.
		card.setBlock(4, new byte[] { 5 });

		assertTrue(nfcFunction.writeCard(handler, mfc,
				"11010519491231002X", "13800138000", "张三", "北京市东城区", "河北省石家庄市"));
		Map<String, String> map = nfcFunction.readCard(mfc);

		assertEquals("1A2B3C4D", map.get("id"));
		assertEquals("true", map.get("authorized"));
		assertEquals("11010519491231002X", map.get("ID_CARD"));
		assertEquals("13800138000", map.get("PHONE_NUM"));
		assertEquals("张三", map.get("NAME"));
		assertEquals("北京市东城区", map.get("CURRENT_ADDRESS"));
		assertEquals("河北省石家庄市", map.get("PRIMARY_ADDRESS"));
	}

	@Test
	public void twelveDigitPhoneIsReadUpToTheChecksum() {
		card.setBlock(4, new byte[] { 5 });

		// Twelve digits leave no F padding, and block 5's checksum, 0x3F, holds an F.
		assertTrue(nfcFunction.writeCard(handler, mfc, "11010519491231002X", "861380013807",
				"张三", "北京", "河北"));
		assertEquals("861380013807", nfcFunction.readCard(mfc).get("PHONE_NUM"));
	}

	@Test
	public void writeFailsWhenSector8RefusesKeyB() {
		// Both keys of sector 8 are replaced, so the write fails there and message -1 is left on
		// the handler.
		card.setKeys(8, new byte[6], new byte[6]);

		assertFalse(nfcFunction.writeCard(handler, mfc, "11010519491231002X", "13800138000",
				"张三", "北京", "河北"));
		assertTrue(handler.hasMessages(-1));
	}
}

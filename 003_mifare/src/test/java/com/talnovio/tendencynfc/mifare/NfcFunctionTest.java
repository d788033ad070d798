package com.talnovio.tendencynfc.mifare;

import static org.junit.Assert.assertEquals;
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

	@Test
	public void writeThenReadOnFactoryKeyCard() {
		MifareCardStandIn card = new MifareCardStandIn(new byte[] { 0x1A, 0x2B, 0x3C, 0x4D });
		card.setBlock(4, new byte[] { 5 });
		MifareClassic mfc = MifareClassic.get(card.getTag());
		NfcFunction nfcFunction = new NfcFunction(RuntimeEnvironment.getApplication());

		assertTrue(nfcFunction.writeCard(new Handler(Looper.getMainLooper()), mfc,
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
}

package com.talnovio.tendencynfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.MifareClassic;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.talnovio.tendencynfc.mifare.NfcFunction;
import com.talnovio.tendencynfc.stubs.MifareCardStandIn;
import com.talnovio.tendencynfc.util.Converter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TendencyReadAPITest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set only by the receiver in writeAndRead; JUnit makes a new instance for each test, so it
	 * starts null every time.
	 */
	private Bundle data;

	/** Issues a card of the given type, writes holder data to it and reads it as the app does. */
	private void writeAndRead(int cardType) {
		MifareCardStandIn card = new MifareCardStandIn(new byte[] { 0x1A, 0x2B, 0x3C, 0x4D });
		// Byte 0 of block 4 holds the card type; the tests expect type 5 to be broadcast and type
		// 3 not to be.
		card.setBlock(4, new byte[] { (byte) cardType });
		for (int sector = 1; sector < 16; sector++) {
			card.setKeys(sector, Converter.hexStringToBytes("YOUR_SECTOR_KEY_A"),
					Converter.hexStringToBytes("YOUR_SECTOR_KEY_B"));
		}
		assertTrue(new NfcFunction(context).writeCard(new Handler(Looper.getMainLooper()),
				MifareClassic.get(card.getTag()), "11010519491231002X", "13800138000", "张三",
				"北京市东城区东长安街一号", "河北省石家庄市长安区"));

		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				data = intent.getBundleExtra("data");
			}
		}, new IntentFilter("com.talnovio.ecard.readcard"), Context.RECEIVER_NOT_EXPORTED);
		Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
		intent.putExtra(NfcAdapter.EXTRA_TAG, card.getTag());
		new TendencyReadAPI(context).NfcReadCard(intent);
		// Runs the work queued on the main looper so the broadcast reaches the receiver before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void residentCardIsBroadcastWithHolderData() {
		writeAndRead(5);

		// tagId is the uid in upper-case hex, so bytes 1A 2B 3C 4D become "1A2B3C4D".
		assertEquals("1A2B3C4D", data.getString("tagId"));
		assertEquals("11010519491231002X", data.getString("ID_CARD"));
		assertEquals("13800138000", data.getString("PHONE_NUM"));
		assertEquals("张三", data.getString("E_NAME"));
		assertEquals("北京市东城区东长安街一号", data.getString("CURRENT_ADDRESS"));
		assertEquals("河北省石家庄市长安区", data.getString("PRIMARY_ADDRESS"));
	}

	@Test
	public void cardOfAnotherTypeIsNotBroadcast() {
		writeAndRead(3);

		assertNull(data);
	}
}

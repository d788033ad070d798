package com.talnovio.tendencynfc.mifare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.nfc.tech.MifareClassic;
import android.os.Handler;
import android.os.Looper;

import com.talnovio.tendencynfc.stubs.MifareCardStandIn;
import com.talnovio.tendencynfc.util.Converter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NfcFunctionTest {

	private final NfcFunction nfcFunction = new NfcFunction(RuntimeEnvironment.getApplication());
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** A type-5 card with the library's keys in sectors 1 to 15. */
	private MifareCardStandIn issueCard() {
		MifareCardStandIn card = new MifareCardStandIn(new byte[] { 0x1A, 0x2B, 0x3C, 0x4D });
		// Type 5 in byte 0 of block 4 is the type the full read expects; with type 3, readCard
		// returns only after giving the type, as readingACardOfAnotherTypeClosesTheTag shows.
		card.setBlock(4, new byte[] { 5 });
		for (int sector = 1; sector < 16; sector++) {
			card.setKeys(sector, Converter.hexStringToBytes("YOUR_SECTOR_KEY_A"),
					Converter.hexStringToBytes("YOUR_SECTOR_KEY_B"));
		}
		return card;
	}

	private Map<String, String> write(MifareCardStandIn card, String phone, String name,
			String currentAddress, String primaryAddress) {
		MifareClassic mfc = MifareClassic.get(card.getTag());
		assertTrue(nfcFunction.writeCard(handler, mfc, "11010519491231002X", phone, name,
				currentAddress, primaryAddress));
		// Reads back through the same MifareClassic object that writeCard used.
		return nfcFunction.readCard(mfc);
	}

	@Test
	public void writeThenReadGivesBackEveryValueWhole() {
		// The name reaches block 29, the current address block 32, the primary address block 34.
		String name = "张三李四王五赵六钱七孙八周九吴十郑一冯二";
		String currentAddress = "北京市东城区东长安街一号院二号楼三单元四层五零六室北京市东城区东长安街一号院二号楼三单元四层五零";
		String primaryAddress = "河北省石家庄市长安区中山东路二十号院三号楼四单元五层六零七室河北省石家庄市长安区中山东路二十号院三号楼四单";
		Map<String, String> map = write(issueCard(), "13800138000", name, currentAddress,
				primaryAddress);

		assertEquals("1A2B3C4D", map.get("id"));
		assertEquals("5", map.get("CARD_TYPE"));
		// authorized becomes "false" when the stored checksums do not match, as
		// blocksFailingTheirChecksumsAreReadWhole shows.
		assertEquals("true", map.get("authorized"));
		assertEquals("11010519491231002X", map.get("ID_CARD"));
		assertEquals("13800138000", map.get("PHONE_NUM"));
		assertEquals(name, map.get("NAME"));
		assertEquals(currentAddress, map.get("CURRENT_ADDRESS"));
		assertEquals(primaryAddress, map.get("PRIMARY_ADDRESS"));
	}

	@Test
	public void phoneComesBackWithoutPaddingOrChecksum() {
		Map<String, String> map = write(issueCard(), "1234567", "张三", "北京", "河北");

		assertEquals("11010519491231002X", map.get("ID_CARD"));
		// A seven-digit number comes back empty, while the ID number stored in the same block
		// still reads whole.
		assertEquals("", map.get("PHONE_NUM"));
		// Twelve digits leave no F padding, and block 5's checksum, 0x3F, holds an F.
		map = write(issueCard(), "861380013807", "张三", "北京", "河北");
		assertEquals("861380013807", map.get("PHONE_NUM"));
	}

	@Test
	public void readingACardOfAnotherTypeClosesTheTag() {
		MifareCardStandIn card = issueCard();
		card.setBlock(4, new byte[] { 3 });
		MifareClassic mfc = MifareClassic.get(card.getTag());

		assertEquals("3", nfcFunction.readCard(mfc).get("CARD_TYPE"));
		// After the early return for this type, readCard leaves the tag disconnected.
		assertFalse(mfc.isConnected());
	}

	@Test
	public void writeToCardWithOtherKeysFailsWithNfcError() {
		MifareCardStandIn factoryCard = new MifareCardStandIn(new byte[] { 1, 2, 3, 4 });
		// Only sector 8, the last one written, refuses the library's key B.
		MifareCardStandIn sector8Refuses = issueCard();
		// Key B of sector 8 is replaced, so authentication with the library's key B fails there
		// after every earlier sector has succeeded.
		sector8Refuses.setKeys(8, Converter.hexStringToBytes("YOUR_SECTOR_KEY_A"), new byte[6]);

		for (MifareCardStandIn card : new MifareCardStandIn[] { factoryCard, sector8Refuses }) {
			// The handler is shared, so the NFC_ERROR left by the previous card is cleared first
			// and hasMessages then reflects only this card's write.
			handler.removeMessages(NfcFunction.NFC_ERROR);
			assertFalse(nfcFunction.writeCard(handler, MifareClassic.get(card.getTag()),
					"11010519491231002X", "13800138000", "张三", "北京", "河北"));
			assertTrue(handler.hasMessages(NfcFunction.NFC_ERROR));
		}
	}

	@Test
	public void blocksFailingTheirChecksumsAreReadWhole() {
		MifareCardStandIn card = issueCard();
		// Block 5 holds the ID number as hex digits with A in the place of X, then the phone
		// number padded with F, and 00 as its last byte where the checksum sits. The read still
		// returns the ID with X, but authorized turns false.
		card.setBlock(5, Converter.hexStringToBytes("11010519491231002A13800138000F00"));
		// Block 13 is filled with all 16 bytes of text and block 14 with 10, the rest zero from
		// setBlock's padding; the read joins the two blocks without the zeros.
		card.setBlock(13, "ABCDEFGHIJKLMNOP".getBytes());
		card.setBlock(14, "QRSTUVWXYZ".getBytes());

		Map<String, String> map = nfcFunction.readCard(MifareClassic.get(card.getTag()));

		assertEquals("false", map.get("authorized"));
		assertEquals("11010519491231002X", map.get("ID_CARD"));
		// 16 bytes a block: the 16th byte of block 13 is data, not a checksum.
		assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ", map.get("CURRENT_ADDRESS"));
	}

	@Test
	public void showAlertShowsEachCasesMessage() {
		// The dialogs come from an NfcFunction built on a started activity, not from the
		// application context used in the other tests.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NfcFunction alerts = new NfcFunction(activity);
		String[] messages = { "Authentication Failed ", "Failed reading ", "Failed reading 0",
				"Tag reading error" };
		// Cases 1 to 4 map to messages[0] to messages[3]; each call shows a new dialog, and
		// getLatestAlertDialog returns the one just shown.
		for (int alertCase = 1; alertCase <= messages.length; alertCase++) {
			alerts.showAlert(alertCase);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals(messages[alertCase - 1], shadowOf(dialog).getMessage().toString());
			assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		}
	}
}

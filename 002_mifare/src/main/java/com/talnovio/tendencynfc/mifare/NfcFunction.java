/*
 * Reads and writes a fixed record layout on MIFARE Classic cards: a card id, a type byte, an
 * ID-and-phone block, a name and two addresses. The name and addresses are spread over 15-byte
 * chunks in sectors 1 and 3 to 8. Every data block carries 15 payload bytes plus a check byte at
 * index 15, equal to the byte-wrapping sum of the first 15; writeCard produces it and readCard
 * verifies it through isAuthorized. readCard returns the decoded fields in a string map keyed by
 * the KEY_ constants, while writeCard reports failure by returning false and sending NFC_ERROR to
 * the caller's Handler. Text is encoded and decoded as GB2312, and each method connects to and
 * closes the tag itself.
 */
package com.talnovio.tendencynfc.mifare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.nfc.tech.MifareClassic;
import android.os.Handler;
import android.util.Log;

import com.talnovio.tendencynfc.util.Converter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NfcFunction {
	private final String TAG = "NfcFunction";
	/* Alert dialog cases */
	private final int AUTH = 1;
	/**
	 * EMPTY_BLOCK_0, EMPTY_BLOCK_1 and NETWORK, with AUTH above, are the alertCase values
	 * showAlert switches on; any other value shows a dialog without a message.
	 */
	private final int EMPTY_BLOCK_0 = 2;
	private final int EMPTY_BLOCK_1 = 3;
	private final int NETWORK = 4;
	/**
	 * Used only by showAlert to build the dialog.
	 */
	private Context context;
	/**
	 * Snapshot of the sectors read by the latest readCard call; each call replaces it, so it only
	 * reflects the most recent read.
	 */
	private MifareClassCard mifareClassCard;
	
	/**
	 * writeCard sends this as an empty message to its Handler when an IOException ends the write;
	 * the receiving Handler compares msg.what against it.
	 */
	public static final int NFC_ERROR = 99;

	/**
	 * Keys of the map returned by readCard; the card id and type are set for a successful read,
	 * the rest only when the type byte is 5, which also adds a literal "authorized" key.
	 */
	public static final String KEY_CARD_ID = "id";
	public static final String KEY_CARD_TYPE = "CARD_TYPE";
	public static final String KEY_ID_CARD = "ID_CARD";
	public static final String KEY_AREA = "AREA";
	public static final String KEY_PHONE_NUM = "PHONE_NUM";
	public static final String KEY_NAME = "NAME";
	public static final String KEY_CURRENT_ADDRESS = "CURRENT_ADDRESS";
	public static final String KEY_PRIMARY_ADDRESS = "PRIMARY_ADDRESS";

	public NfcFunction(Context context) {
		this.context = context;
	}

	/**
	 * Connects, reads every sector that accepts the configured Key A, and decodes the record into
	 * a map. Any exception makes it return null, and the finally block closes the tag on every
	 * path.
	 */
	public Map<String, String> readCard(MifareClassic mfc) {
		Map<String, String> map = new HashMap<String, String>();
		// Starts false so that only a full pass of check codes over all 19 record blocks can set
		// it.
		boolean authorized = false;
		try {
			mfc.connect();

			boolean auth = false;
			// Read TAG
			int secCount = mfc.getSectorCount();
			mifareClassCard = new MifareClassCard(secCount);
			int bCount = 0;
			int bIndex = 0;
			/** Authenticate sector so that we can read */
			MifareSector mifareSector0 = new MifareSector();
			mifareSector0.sectorIndex = 0;
			byte[] defaultKey = Converter.hexStringToBytes("FFFFFFFFFFFF");
			auth = mfc.authenticateSectorWithKeyA(0, defaultKey);
			mifareSector0.authorized = auth;
			if (auth) {
				bCount = mfc.getBlockCountInSector(0);
				// Caps the per-sector read at MifareSector.BLOCKCOUNT blocks even when the tag
				// reports more.
				bCount = (bCount > MifareSector.BLOCKCOUNT) ? MifareSector.BLOCKCOUNT : bCount;
				/** Read block of the sector 0 */
				bIndex = mfc.sectorToBlock(0);
				for (int j = 0; j < bCount; j++) {
					byte[] data = mfc.readBlock(bIndex);
					MifareBlock mifareBlock = new MifareBlock(data);
					mifareBlock.blockIndex = bIndex;
					bIndex++;
					mifareSector0.blocks[j] = mifareBlock;
				}
				mifareClassCard.setSector(mifareSector0.sectorIndex,
						mifareSector0);

				MifareSector mifareSector = mifareClassCard.getSector(0);
				MifareBlock mifareBlock0 = mifareSector.blocks[0];
				byte[] data0 = mifareBlock0.getData();
				String block0Hex = Converter.getHexString(data0, data0.length);
				// Two hex characters per byte, so the first 8 characters are the first 4 bytes of
				// block 0.
				map.put(KEY_CARD_ID, block0Hex.substring(0, 8));
				Log.i(TAG, "卡ID：" + block0Hex.substring(0, 8));

			}

			// Every sector, sector 0 included, is tried with the same Key A; sectors that refuse
			// it get no setSector call, and a sector 0 read here replaces the one stored above.
			for (int i = 0; i < secCount; i++) {
				MifareSector mifareSector = new MifareSector();
				mifareSector.sectorIndex = i;
				byte[] keyA = Converter.hexStringToBytes("YOUR_SECTOR_KEY_A");
				auth = mfc.authenticateSectorWithKeyA(i, keyA);
				mifareSector.authorized = auth;
				if (auth) {
					bCount = mfc.getBlockCountInSector(i);
					bCount = (bCount > MifareSector.BLOCKCOUNT) ? MifareSector.BLOCKCOUNT : bCount;
					bIndex = mfc.sectorToBlock(i);
					for (int j = 0; j < bCount; j++) {
						byte[] data = mfc.readBlock(bIndex);
						MifareBlock mifareBlock = new MifareBlock(data);
						mifareBlock.blockIndex = bIndex;
						bIndex++;
						mifareSector.blocks[j] = mifareBlock;
					}
					mifareClassCard.setSector(mifareSector.sectorIndex,
							mifareSector);
				}
			}

			ArrayList<String> blockData = new ArrayList<String>();

			// With 4 blocks per sector as on a 1K card, blocks[0..2] of sector n are absolute
			// blocks 4n to 4n+2, which is how block numbers such as 5, 12 or 34 in the names below
			// map onto these sectors.
			MifareSector mifareSector1 = mifareClassCard.getSector(1);
			MifareSector mifareSector3 = mifareClassCard.getSector(3);
			MifareSector mifareSector4 = mifareClassCard.getSector(4);
			MifareSector mifareSector5 = mifareClassCard.getSector(5);
			MifareSector mifareSector6 = mifareClassCard.getSector(6);
			MifareSector mifareSector7 = mifareClassCard.getSector(7);
			MifareSector mifareSector8 = mifareClassCard.getSector(8);

			// 获取cardType
			MifareBlock mifareBlock4 = mifareSector1.blocks[0];
			byte[] data4 = mifareBlock4.getData();
			// The type byte is stored as its signed decimal value, so 5 becomes "5" and 0xFF
			// becomes "-1".
			map.put(KEY_CARD_TYPE, data4[0] + "");
			Log.i(TAG, "卡类型：" + data4[0]);
			// Only type 5 carries the ID, name and address record; any other type returns the map
			// with just the id and type.
			if (data4[0] == 0x05) {

				// 身份证号
				MifareBlock mifareBlock5 = mifareSector1.blocks[1];
				byte[] data5 = mifareBlock5.getData();

				// name
				MifareBlock mifareBlock12 = mifareSector3.blocks[0];
				byte[] data12 = mifareBlock12.getData();
				MifareBlock mifareBlock13 = mifareSector3.blocks[1];
				MifareBlock mifareBlock14 = mifareSector3.blocks[2];

				// current address
				MifareBlock mifareBlock16 = mifareSector4.blocks[0];
				MifareBlock mifareBlock17 = mifareSector4.blocks[1];
				MifareBlock mifareBlock18 = mifareSector4.blocks[2];

				byte[] data13 = mifareBlock13.getData();
				byte[] data14 = mifareBlock14.getData();
				byte[] data16 = mifareBlock16.getData();
				byte[] data17 = mifareBlock17.getData();
				byte[] data18 = mifareBlock18.getData();

				// permanent address
				MifareBlock mifareBlock20 = mifareSector5.blocks[0];
				MifareBlock mifareBlock21 = mifareSector5.blocks[1];
				MifareBlock mifareBlock22 = mifareSector5.blocks[2];

				MifareBlock mifareBlock24 = mifareSector6.blocks[0];
				MifareBlock mifareBlock25 = mifareSector6.blocks[1];
				MifareBlock mifareBlock26 = mifareSector6.blocks[2];

				byte[] data20 = mifareBlock20.getData();
				byte[] data21 = mifareBlock21.getData();
				byte[] data22 = mifareBlock22.getData();
				byte[] data24 = mifareBlock24.getData();
				byte[] data25 = mifareBlock25.getData();
				byte[] data26 = mifareBlock26.getData();

				// 补充区姓名
				MifareBlock mifareBlock28 = mifareSector7.blocks[0];
				MifareBlock mifareBlock29 = mifareSector7.blocks[1];
				MifareBlock mifareBlock30 = mifareSector7.blocks[2];

				// 补充区地址
				MifareBlock mifareBlock32 = mifareSector8.blocks[0];
				MifareBlock mifareBlock33 = mifareSector8.blocks[1];
				MifareBlock mifareBlock34 = mifareSector8.blocks[2];

				byte[] data28 = mifareBlock28.getData();
				byte[] data29 = mifareBlock29.getData();
				byte[] data30 = mifareBlock30.getData();
				byte[] data32 = mifareBlock32.getData();
				byte[] data33 = mifareBlock33.getData();
				byte[] data34 = mifareBlock34.getData();

				// All blocks are already in memory, so the tag can be closed before decoding.
				mfc.close();
				// Each block passes when byte 15 equals the wrapped sum of bytes 0 to 14; the
				// chain short-circuits, so once one block fails the rest are not checked and every
				// later log line prints false.
				authorized = (isAuthorized(data5) && isAuthorized(data12));
				Log.e(TAG, "5  12" + authorized);
				authorized = (authorized && isAuthorized(data13));
				Log.e(TAG, "13" + authorized);
				authorized = authorized && isAuthorized(data14);
				Log.e(TAG, "14" + authorized);
				authorized = authorized && isAuthorized(data16);
				Log.e(TAG, "16" + authorized);
				authorized = authorized && isAuthorized(data17);
				Log.e(TAG, "17" + authorized);
				authorized = authorized && isAuthorized(data18);
				Log.e(TAG, "18" + authorized);
				authorized = authorized && isAuthorized(data20);
				Log.e(TAG, "20" + authorized);
				authorized = authorized && isAuthorized(data21);
				Log.e(TAG, "21" + authorized);
				authorized = authorized && isAuthorized(data22);
				Log.e(TAG, "22" + authorized);
				authorized = authorized && isAuthorized(data24);
				Log.e(TAG, "24" + authorized);
				authorized = authorized && isAuthorized(data25);
				Log.e(TAG, "25" + authorized);
				authorized = authorized && isAuthorized(data26);
				Log.e(TAG, "26" + authorized);
				authorized = authorized && isAuthorized(data28);
				Log.e(TAG, "28" + authorized);
				authorized = authorized && isAuthorized(data29);
				Log.e(TAG, "29" + authorized);
				authorized = authorized && isAuthorized(data30);
				Log.e(TAG, "30" + authorized);
				authorized = authorized && isAuthorized(data32);
				Log.e(TAG, "32" + authorized);
				authorized = authorized && isAuthorized(data33);
				Log.e(TAG, "33" + authorized);
				authorized = authorized && isAuthorized(data34);
				Log.e(TAG, "34" + authorized);

				// Stored as "true" or "false"; it also picks the layout used below for the phone
				// number and both addresses.
				map.put("authorized", authorized + "");

				// Block 5 as 32 hex characters; writeCard stores a letter X as hex A, so A is
				// turned back into X here.
				String Data5 = Converter.getHexString(data5, data5.length);

				Data5 = Data5.replace("A", "X");

				// A leading F or 0 is taken as an empty ID block; in that case no phone key is set
				// at all.
				if ((Data5.charAt(0) + "").equals("F")
						|| (Data5.charAt(0) + "").equals("0")) {
					// 身份证号项：身份证号+电话号码
					map.put(KEY_ID_CARD, "");
				} else if (!authorized) {
					// Unverified layout: the first 18 characters are the ID, and characters 18 to
					// 27 joined with character 29 form the phone; a run of eleven zeros stands for
					// no phone.
					map.put(KEY_ID_CARD, Data5.substring(0, 18));
					StringBuffer sb = new StringBuffer(Data5.substring(18, 28));
					sb.append(Data5.substring(29, 30));
					if (sb.toString().contains("00000000000"))
						map.put(KEY_PHONE_NUM, "");
					else
						map.put(KEY_PHONE_NUM, sb.toString());
				} else {
					String temp = null;
					// Verified layout: the phone runs from character 18 up to the first F padding,
					// or to character 30 without padding. Example: an 18-character ID and an
					// 11-digit phone fill 29 characters, writeCard pads one F, and the phone is
					// characters 18 to 28.
					if (Data5.substring(0, 30).contains("F"))
						temp = Data5.substring(18, Data5.indexOf("F"));
					else {
						temp = Data5.substring(18, 30);
					}
					map.put(KEY_ID_CARD, Data5.substring(0, 18));
					map.put(KEY_PHONE_NUM, temp);
				}

				// 判断姓名是否为空
				byte[] name = null;
				// A first byte of 0xFF marks an absent name.
				if (data12[0] != (byte) 0xFF) {
					// The 46 bytes hold chunks from blocks 12, 28 and 29 at offsets 0, 15 and 30;
					// each call passes a count of length minus one, leaving out the check byte at
					// index 15.
					name = new byte[46];
					putByteArrayintoArray(name, data12, 0, data12.length - 1);
					putByteArrayintoArray(name, data28, 15, data28.length - 1);
					putByteArrayintoArray(name, data29, 30, data29.length - 1);
					// getUsefulData cuts at the first zero byte, dropping the zero fill of short
					// names before GB2312 decoding.
					map.put(KEY_NAME, new String(getUsefulData(name), "gb2312")
							.trim());
				} else {
					map.put(KEY_NAME, "");
				}

				// 判断现地址是否为空
				byte[] currentAddress = null;
				// Verified cards use seven 15-byte chunks from blocks 13, 14, 16, 17, 18, 30 and
				// 32 at offsets 0 to 90 in a 106-byte buffer, matching how writeCard splits the
				// address into bytes 0 to 104.
				if (authorized) {
					currentAddress = new byte[106];
					putByteArrayintoArray(currentAddress, data13, 0,
							data13.length - 1);
					putByteArrayintoArray(currentAddress, data14, 15,
							data14.length - 1);
					putByteArrayintoArray(currentAddress, data16, 30,
							data16.length - 1);
					putByteArrayintoArray(currentAddress, data17, 45,
							data17.length - 1);
					putByteArrayintoArray(currentAddress, data18, 60,
							data18.length - 1);
					putByteArrayintoArray(currentAddress, data30, 75,
							data30.length - 1);
					putByteArrayintoArray(currentAddress, data32, 90,
							data32.length - 1);
				} else {
					// Unverified cards copy five whole 16-byte blocks, check bytes included, into
					// an 80-byte buffer at offsets 0, 16, 32, 48 and 64; the supplementary blocks
					// are not used.
					Log.e(TAG, "现地址验证不通过");
					currentAddress = new byte[80];
					putByteArrayintoArray(currentAddress, data13, 0,
							data13.length);
					putByteArrayintoArray(currentAddress, data14, 16,
							data14.length);
					putByteArrayintoArray(currentAddress, data16, 32,
							data16.length);
					putByteArrayintoArray(currentAddress, data17, 48,
							data17.length);
					putByteArrayintoArray(currentAddress, data18, 64,
							data18.length);
				}
				// The empty test looks only at the first byte of the assembled buffer, that is
				// byte 0 of block 13.
				if (currentAddress[0] == (byte) 0xFF) {
					map.put(KEY_CURRENT_ADDRESS, "");
				} else {
					currentAddress = getUsefulData(currentAddress);
					map.put(KEY_CURRENT_ADDRESS, new String(currentAddress,
							"gb2312").trim());
				}

				// 判断原地址是否为空
				byte[] primaryAddress = null;
				// Verified cards use eight 15-byte chunks from blocks 20, 21, 22, 24, 25, 26, 33
				// and 34 at offsets 0 to 105 in a 121-byte buffer, matching writeCard's split of
				// bytes 0 to 119.
				if (authorized) {
					primaryAddress = new byte[121];
					putByteArrayintoArray(primaryAddress, data20, 0,
							data20.length - 1);
					putByteArrayintoArray(primaryAddress, data21, 15,
							data21.length - 1);
					putByteArrayintoArray(primaryAddress, data22, 30,
							data22.length - 1);
					putByteArrayintoArray(primaryAddress, data24, 45,
							data24.length - 1);
					putByteArrayintoArray(primaryAddress, data25, 60,
							data25.length - 1);
					putByteArrayintoArray(primaryAddress, data26, 75,
							data26.length - 1);
					putByteArrayintoArray(primaryAddress, data33, 90,
							data33.length - 1);
					putByteArrayintoArray(primaryAddress, data34, 105,
							data34.length - 1);
				} else {
					// Unverified cards copy six whole 16-byte blocks at offsets 0 to 80 into a
					// 96-byte buffer.
					Log.e(TAG, "户籍地址验证不通过");
					primaryAddress = new byte[96];
					putByteArrayintoArray(primaryAddress, data20, 0,
							data20.length);
					putByteArrayintoArray(primaryAddress, data21, 16,
							data21.length);
					putByteArrayintoArray(primaryAddress, data22, 32,
							data22.length);
					putByteArrayintoArray(primaryAddress, data24, 48,
							data24.length);
					putByteArrayintoArray(primaryAddress, data25, 64,
							data25.length);
					putByteArrayintoArray(primaryAddress, data26, 80,
							data26.length);
				}
				if (primaryAddress[0] == (byte) 0xFF) {
					map.put(KEY_PRIMARY_ADDRESS, "");
				} else {
					primaryAddress = getUsefulData(primaryAddress);
					map.put(KEY_PRIMARY_ADDRESS, new String(primaryAddress,
							"gb2312").trim());
				}

			} else {

				// Non-type-5 cards return here; the finally block still closes the tag.
				return map;
			}

			String[] contents = new String[blockData.size()];
			blockData.toArray(contents);

			Log.i(TAG, "身份证：" + map.get(KEY_ID_CARD));
			Log.i(TAG, "电话：" + map.get(KEY_PHONE_NUM));
			Log.i(TAG, "姓名：" + map.get(KEY_NAME));
			Log.i(TAG, "现地址：" + map.get(KEY_CURRENT_ADDRESS));
			Log.i(TAG, "原地址：" + map.get(KEY_PRIMARY_ADDRESS));

			return map;
		} catch (IOException e) {
			e.printStackTrace();
			// Any failure yields null, so callers must tell null (read failed) apart from a map
			// lacking keys (field absent or type not 5).
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				// Runs on every return path; on the type 5 path the tag was already closed above.
				mfc.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * True when byte 15 equals the check code of bytes 0 to 14; needs at least 16 bytes, as
	 * readBlock returns.
	 */
	private boolean isAuthorized(byte[] bytes) {
		byte checkCode = getCheckCode(bytes);
		if (checkCode != bytes[15]) {
			return false;
		}
		return true;
	}

	/**
	 * Sums bytes 0 to 14 in a byte, so the total wraps modulo 256 and byte 15 is ignored. Example:
	 * 0x80 and 0x90 with the rest zero give 0x110, kept as 0x10.
	 */
	private final byte getCheckCode(byte[] pData) {
		byte rByte = 0;
		for (int i = 0; i < 15; i++)
			rByte += pData[i];
		return rByte;
	}

	/**
	 * Delegates to Converter; every caller joins a 15-byte chunk with its one check byte to form
	 * the 16-byte block that writeBlock takes.
	 */
	private final byte[] ByteArrayCopy(byte[] arrSrc1, byte[] arrSrc2) {
		return Converter.ByteArrayCopy(arrSrc1, arrSrc2);
	}

	/**
	 * Keeps the bytes before the first zero; with no zero it keeps all bytes when the length is
	 * even and drops the last one when it is odd. Example: a 121-byte address with no zero becomes
	 * 120 bytes, and a buffer whose byte 10 is zero becomes 10 bytes; a zero first byte gives an
	 * empty array.
	 */
	private byte[] getUsefulData(byte[] bytes) {
		int index = -1;
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == (byte) 0) {
				index = i;
				break;
			}
		}
		if (index == -1) {
			if (bytes.length % 2 == 0)
				index = bytes.length;
			else
				index = bytes.length - 1;
		}
		byte[] ca = new byte[index];
		for (int i = 0; i < index; i++) {
			ca[i] = bytes[i];
		}
		return ca;
	}

	/**
	 * Delegates to Converter; readCard passes destination, source block, start offset and count.
	 */
	public void putByteArrayintoArray(byte[] r, byte[] x, int index, int size) {
		Converter.putByteArrayintoArray(r, x, index, size);
	}

	/**
	 * Writes block 5 and the name and address blocks in sectors 1 and 3 to 8 with the configured
	 * Key B, connecting, authenticating and closing once per sector group. Returns true only if
	 * every step finishes; an IOException, including a Key B refusal in sector 1, 7 or 8, sends
	 * NFC_ERROR and returns false, while runtime exceptions propagate after the tag is closed.
	 * Blocks written before a failure stay written.
	 */
	public Boolean writeCard(Handler handler, MifareClassic mfc, String idCard,
			String phone, String Name, String CurrentAddress,
			String PrimaryAddress) throws RuntimeException {
		if (idCard == null) {
			idCard = "";
		}
		if (phone == null) {
			// A missing phone becomes twelve zeros, which passes the length check below and is
			// written as the phone digits.
			phone = "000000000000";
		}
		if (Name == null) {
			Name = "";
		}
		if (CurrentAddress == null) {
			CurrentAddress = "";
		}
		if (PrimaryAddress == null) {
			PrimaryAddress = "";
		}

		try {
			boolean auth = false;

			// Phones shorter than 8 or longer than 12 characters are dropped, leaving only the ID
			// in the block.
			if (phone.length() < 8 || phone.length() > 12) {
				phone = "";
			}
			// The ID and phone are stored as hex digits, so an X in the ID is written as A, and
			// readCard turns it back.
			String ID = idCard + phone;
			ID = ID.toUpperCase();
			ID=ID.replace("X", "A");

			// Padding with F up to 30 characters gives exactly 15 bytes, leaving room for the
			// check byte. Example: an 18-character ID plus an 11-digit phone is 29 characters and
			// gets one F.
			while (ID.length() < 30) {
				ID = ID + "F";
			}
			System.out.println(ID);
			byte[] id = Converter.hexStringToBytes(ID);
			byte[] checkCode5 = new byte[] { getCheckCode(id) };
			byte[] mifareBlock5 = ByteArrayCopy(id, checkCode5);

			byte[] keyB = Converter.hexStringToBytes("YOUR_SECTOR_KEY_B");

			mfc.connect();
			auth = mfc.authenticateSectorWithKeyB(1, keyB);
			if (!auth)
				throw new IOException("Key B refused by sector 1");
			MifareSector mifareSector = new MifareSector();
			if (auth) {
				// Block 5 is first overwritten with all 0xFF and then with the new data in the
				// same session.
				byte[] clearDate = new byte[16];
				for (int i = 0; i < clearDate.length; i++) {
					clearDate[i] = (byte) 255;
				}
				mfc.writeBlock(5, clearDate);
				mfc.writeBlock(5, mifareBlock5);
				Log.e(TAG, "第5块写入成功");
			}

			mfc.close();

			// name
			byte[] mainName = new byte[15];
			byte[] name = Name.getBytes("gb2312");
			byte[] supplementName1 = new byte[15];
			byte[] supplementName2 = new byte[15];
			// GB2312 bytes are split into 15-byte chunks for block 12 and the supplementary blocks
			// 28 and 29; bytes past 45 are dropped and unused chunk bytes stay zero, which
			// readCard's getUsefulData cuts off. Example: a 6-character name is 12 bytes, all in
			// mainName, with both supplements zero.
			for (int i = 0; i < name.length; i++) {
				if (i < 15) {
					mainName[i] = name[i];
				}
				if (i < 30 && i >= 15) {
					supplementName1[i - 15] = name[i];
				}
				if (i < 45 && i >= 30) {
					supplementName2[i - 30] = name[i];
				}
			}
			byte[] checkCode12 = new byte[] { getCheckCode(mainName) };
			byte[] mifareBlock12 = ByteArrayCopy(mainName, checkCode12);

			auth = false;
			mfc.connect();
			// Sector 3 holds blocks 12, 13 and 14; all three are written in this session.
			auth = mfc.authenticateSectorWithKeyB(3, keyB);
			mifareSector.authorized = auth;
			if (auth) {
				mfc.writeBlock(12, mifareBlock12);
				Log.e(TAG, "第12块写入成功");
			}

			byte[] currentAddress = CurrentAddress.getBytes("gb2312");
			int len = currentAddress.length;
			byte[] supplementCurrentAddress1 = new byte[15];
			byte[] supplementCurrentAddress2 = new byte[15];

			// Only bytes 75 to 104 are collected here, for blocks 30 and 32 written later; bytes 0
			// to 74 go straight into blocks 13, 14, 16, 17 and 18, and anything past 104 is
			// dropped.
			for (int i = 0; i < currentAddress.length; i++) {
				if (i < 90 && i >= 75) {
					supplementCurrentAddress1[i - 75] = currentAddress[i];
				}
				if (i < 105 && i >= 90) {
					supplementCurrentAddress2[i - 90] = currentAddress[i];
				}
			}

			
			// 写第13块

			byte[] mifareBlock = new byte[16];
			// Each address block takes one 15-byte slice, copying only up to len so a short
			// address leaves zeros. Example: a 40-byte address fills block 13 with bytes 0 to 14,
			// block 14 with 15 to 29 and block 16 with 30 to 39 plus five zeros; blocks 17 and 18
			// get only zeros and a zero check byte.
			if (len <= 15) {
				for (int i = 0; i < len; i++) {
					mifareBlock[i] = currentAddress[i];
				}
			} else {
				for (int i = 0; i < 15; i++) {
					mifareBlock[i] = currentAddress[i];
				}
			}
			
			// getCheckCode reads only indexes 0 to 14, so the zero still in index 15 does not
			// affect the sum.
			mifareBlock[15]=getCheckCode(mifareBlock);
			mfc.writeBlock(13, mifareBlock);
			Log.e(TAG, "第13块写入成功");
			// 写第14块
			mifareBlock = new byte[16];
			if (len > 15) {
				if (len <= 30) {
					for (int i = 15; i < len; i++) {
						mifareBlock[i - 15] = currentAddress[i];
					}
				} else {
					for (int i = 15; i < 30; i++) {
						mifareBlock[i - 15] = currentAddress[i];
					}
				}
			}
			mifareBlock[15]=getCheckCode(mifareBlock);
			mfc.writeBlock(14, mifareBlock);
			// Closing ends the sector 3 session; sector 4 needs its own connect and Key B
			// authentication before block 16.
			mfc.close();
			Log.e(TAG, "第14块写入成功");
			// 写第16块

			mifareBlock = new byte[16];
			if (len > 30) {
				if (len <= 45) {
					for (int i = 30; i < len; i++) {
						mifareBlock[i - 30] = currentAddress[i];
					}
				} else {
					for (int i = 30; i < 45; i++) {
						mifareBlock[i - 30] = currentAddress[i];
					}
				}
			}
			mifareBlock[15]=getCheckCode(mifareBlock);
			mfc.connect();

			// Blocks 17 and 18 are in the same sector 4 and are written under this authentication.
			auth = mfc.authenticateSectorWithKeyB(4, keyB);
			if (auth) {
				mfc.writeBlock(16, mifareBlock);
				Log.e(TAG, "第16块写入成功");
			}
			// 第17块
			mifareBlock = new byte[16];
			if (len > 45) {
				if (len <= 60) {
					for (int i = 45; i < len; i++) {
						mifareBlock[i - 45] = currentAddress[i];
					}
				} else {
					for (int i = 45; i < 60; i++) {
						mifareBlock[i - 45] = currentAddress[i];
					}
				}
			}
			mifareBlock[15]=getCheckCode(mifareBlock);
			mfc.writeBlock(17, mifareBlock);
			Log.e(TAG, "第17块写入成功");
			// 第18块
			mifareBlock = new byte[16];
			if (len > 60) {
				if (len <= 75) {
					for (int i = 60; i < len; i++) {
						mifareBlock[i - 60] = currentAddress[i];
					}
				} else {
					for (int i = 60; i < 75; i++) {
						mifareBlock[i - 60] = currentAddress[i];
					}
				}
			}
			mifareBlock[15]=getCheckCode(mifareBlock);
			mfc.writeBlock(18, mifareBlock);
			Log.e(TAG, "第18块写入成功");
			mfc.close();

			// The primary address uses the same slicing: blocks 20, 21, 22, 24, 25 and 26 hold
			// bytes 0 to 89, supplementary blocks 33 and 34 hold bytes 90 to 119, and the rest is
			// dropped.
			byte[] OldAddress = PrimaryAddress.getBytes("gb2312");
			len = OldAddress.length;

			byte[] supplementOldAddress1 = new byte[15];
			byte[] supplementOldAddress2 = new byte[15];

			for (int i = 0; i < OldAddress.length; i++) {
				if (i < 105 && i >= 90) {
					supplementOldAddress1[i - 90] = OldAddress[i];
				}
				if (i < 120 && i >= 105) {
					supplementOldAddress2[i - 105] = OldAddress[i];
				}
			}

			// 第20块
			mifareBlock = new byte[16];
			if (len <= 15) {
				for (int i = 0; i < len; i++) {
					mifareBlock[i] = OldAddress[i];
				}
			} else {
				for (int i = 0; i < 15; i++) {
					mifareBlock[i] = OldAddress[i];
				}
			}
			mifareBlock[15]=getCheckCode(mifareBlock);
			mfc.connect();
			// Sector 5 holds blocks 20, 21 and 22.
			auth = mfc.authenticateSectorWithKeyB(5, keyB);
			if (auth) {
				mfc.writeBlock(20, mifareBlock);
				Log.e(TAG, "第20块写入成功");
			}
			// 第21块
			mifareBlock = new byte[16];
			if (len > 15) {
				if (len <= 30) {
					for (int i = 15; i < len; i++) {
						mifareBlock[i - 15] = OldAddress[i];
					}
				} else {
					for (int i = 15; i < 30; i++) {
						mifareBlock[i - 15] = OldAddress[i];
					}
				}
			}
			mifareBlock[15]=getCheckCode(mifareBlock);
			mfc.writeBlock(21, mifareBlock);
			Log.e(TAG, "第21块写入成功");
			// 第22块
			mifareBlock = new byte[16];
			if (len > 30) {
				if (len <= 45) {
					for (int i = 30; i < len; i++) {
						mifareBlock[i - 30] = OldAddress[i];
					}
				} else {
					for (int i = 30; i < 45; i++) {
						mifareBlock[i - 30] = OldAddress[i];
					}
				}
			}
			mifareBlock[15]=getCheckCode(mifareBlock);
			mfc.writeBlock(22, mifareBlock);
			Log.e(TAG, "第22块写入成功");
			mfc.close();

			// 第24块
			mifareBlock = new byte[16];
			if (len > 45) {
				if (len <= 60) {
					for (int i = 45; i < len; i++) {
						mifareBlock[i - 45] = OldAddress[i];
					}
				} else {
					for (int i = 45; i < 60; i++) {
						mifareBlock[i - 45] = OldAddress[i];
					}
				}
			}
			mifareBlock[15]=getCheckCode(mifareBlock);
			mfc.connect();
			// Sector 6 holds blocks 24, 25 and 26.
			auth = mfc.authenticateSectorWithKeyB(6, keyB);
			if (auth) {
				mfc.writeBlock(24, mifareBlock);
				Log.e(TAG, "第24块写入成功");
			}
			// 第25块
			mifareBlock = new byte[16];
			if (len > 60) {
				if (len <= 75) {
					for (int i = 60; i < len; i++) {
						mifareBlock[i - 60] = OldAddress[i];
					}
				} else {
					for (int i = 60; i < 75; i++) {
						mifareBlock[i - 60] = OldAddress[i];
					}
				}
			}
			mifareBlock[15]=getCheckCode(mifareBlock);
			mfc.writeBlock(25, mifareBlock);
			Log.e(TAG, "第25块写入成功");
			// 第26块
			mifareBlock = new byte[16];
			if (len > 75) {
				if (len <= 90) {
					for (int i = 75; i < len; i++) {
						mifareBlock[i - 75] = OldAddress[i];
					}
				} else {
					for (int i = 75; i < 90; i++) {
						mifareBlock[i - 75] = OldAddress[i];
					}
				}
			}
			mifareBlock[15]=getCheckCode(mifareBlock);
			mfc.writeBlock(26, mifareBlock);
			Log.e(TAG, "第26块写入成功");
			mfc.close();

			mfc.connect();
			// Sector 7 holds the supplementary name blocks 28 and 29 and current address block 30;
			// a refusal here aborts the write with earlier sectors already changed.
			auth = mfc.authenticateSectorWithKeyB(7, keyB);
			if (!auth)
				throw new IOException("Key B refused by sector 7");
			// 第28块
			
			byte[] checkCode28 = new byte[] { getCheckCode(supplementName1) };
			byte[] mifareBlock28 = ByteArrayCopy(supplementName1, checkCode28);
			if (auth) {
				mfc.writeBlock(28, mifareBlock28);
				Log.e(TAG, "第28块写入成功");
			}
			// 第29块
			
			byte[] checkCode29 = new byte[] { getCheckCode(supplementName2) };
			byte[] mifareBlock29 = ByteArrayCopy(supplementName2, checkCode29);
			if (auth) {
				mfc.writeBlock(29, mifareBlock29);
				Log.e(TAG, "第29块写入成功");
			}
			// 第30块
			
			byte[] checkCode30 = new byte[] { getCheckCode(supplementCurrentAddress1) };
			byte[] mifareBlock30 = ByteArrayCopy(supplementCurrentAddress1,
					checkCode30);
			if (auth) {
				mfc.writeBlock(30, mifareBlock30);
				Log.e(TAG, "第30块写入成功");
			}

			mfc.close();
			mfc.connect();

			// Sector 8 holds block 32 for the current address and blocks 33 and 34 for the primary
			// address.
			auth = mfc.authenticateSectorWithKeyB(8, keyB);
			if (!auth)
				throw new IOException("Key B refused by sector 8");
			// 第32块
			byte[] checkCode32 = new byte[] { getCheckCode(supplementCurrentAddress2) };
			byte[] mifareBlock32 = ByteArrayCopy(supplementCurrentAddress2,
					checkCode32);
			if (auth) {
				mfc.writeBlock(32, mifareBlock32);
				Log.e(TAG, "第32块写入成功");
			}
			// 第33块
			byte[] checkCode33 = new byte[] { getCheckCode(supplementOldAddress1) };
			byte[] mifareBlock33 = ByteArrayCopy(supplementOldAddress1, checkCode33);
			if (auth) {
				mfc.writeBlock(33, mifareBlock33);
				Log.e(TAG, "第33块写入成功");
			}
			// 第34块
			byte[] checkCode34 = new byte[] { getCheckCode(supplementOldAddress2) };
			byte[] mifareBlock34 = ByteArrayCopy(supplementOldAddress2, checkCode34);
			if (auth) {
				mfc.writeBlock(34, mifareBlock34);
				Log.e(TAG, "第34块写入成功");
			}

			mfc.close();

			return true;
		} catch (IOException e) {
			e.printStackTrace();

			// The error is reported to the caller only through this handler message; the method
			// then falls through to return false.
			handler.sendEmptyMessage(NFC_ERROR);
		} finally {
			try {
				mfc.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Builds the dialog from the context passed to the constructor; unknown case values give a
	 * dialog with only the OK button.
	 */
	public void showAlert(int alertCase) {

		AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
		switch (alertCase) {
		case AUTH:
			alertbox.setMessage("Authentication Failed ");
			break;
		case EMPTY_BLOCK_0:
			alertbox.setMessage("Failed reading ");
			break;
		case EMPTY_BLOCK_1:
			alertbox.setMessage("Failed reading 0");
			break;
		case NETWORK:
			alertbox.setMessage("Tag reading error");
			break;
		default:
			break;
		}
		// The listener does nothing, so pressing OK just closes the dialog.
		alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});

		alertbox.show();
	}

}

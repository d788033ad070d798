/*
 * Reads and writes personal records on a MIFARE Classic tag through Android's MifareClassic API.
 * readCard tries key A on every sector and copies up to MifareSector.BLOCKCOUNT blocks per sector
 * into a MifareClassCard. If the card type is 5, it then decodes block 5 (ID and phone as hex
 * digits), the name blocks and two address fields into a string map. writeCard does the reverse:
 * it splits each value into 15-byte slices, stores the wrapping byte sum of each slice as byte 15,
 * and writes sector by sector, connecting and authenticating with key B before each group. The
 * same check byte, computed by getCheckCode, decides on reading whether the data blocks pass, and
 * that result picks how the address bytes are put back together.
 */
package com.talnovio.tendencynfc.mifare;

import android.content.Context;
import android.nfc.tech.MifareClassic;
import android.os.Handler;
import android.util.Log;

import com.talnovio.tendencynfc.util.Converter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NfcFunction {

	private final  static String TAG = "NfcFunction";
	private final  int AUTH = 1;
	private final  int EMPTY_BLOCK_0 = 2;
	private final  int EMPTY_BLOCK_1 = 3;
	private final  int NETWORK = 4;
	
	private Context mContext;
	/**
	 * Rebuilt on each readCard call with the tag's sector count; it receives only sectors whose
	 * key A was accepted.
	 */
	private MifareClassCard mMifareClassCard;
	
	public NfcFunction(Context mContext){
		this.mContext = mContext;
	}
	
	
	/**
	 * 读卡
	 * @param mfc 要读取的卡
	 * @return 读取到的卡信息
	 */
	public Map<String,String> readCard(MifareClassic mfc) {

		// Any exception ends reading and gives null. The tag is closed on every way out.
		Map<String,String> map = new HashMap<String,String>();
		
		// Holds each authentication result and, after reading, the running result of the
		// check-byte tests that choose the decoding layout.
		boolean authorized = false;
		int blockCount = 0;
		int blockIndex = 0;
		try{
			mfc.connect();
			int count = mfc.getSectorCount();
			mMifareClassCard = new MifareClassCard(count);
			/* 读取 0 扇 */
				MifareSector mifareSector0 = new MifareSector();
				mifareSector0.sectorIndex = 0;
				// Sector 0 is tried first with the key in defaultKey, apart from the loop below,
				// to obtain the tag id from block 0.
				byte[] defaultKey = Converter.hexStringToBytes("FFFFFFFFFFFF");
				authorized = mfc.authenticateSectorWithKeyA(0, defaultKey);
				mifareSector0.authorized = authorized;
				if (authorized) {/* 如果验证成功 */
					blockCount = mfc.getBlockCountInSector(0);
					// Caps the reads at MifareSector.BLOCKCOUNT blocks per sector, so a sector
					// with more blocks contributes only its first ones.
					blockCount = Math.min(blockCount, MifareSector.BLOCKCOUNT);
					blockIndex = mfc.sectorToBlock(0);
					for (int n = 0; n < blockCount; n++) {
						byte[] buffer = mfc.readBlock(blockIndex);
						MifareBlock tempBlock = new MifareBlock(buffer);
						tempBlock.blockIndex = blockIndex;
						blockIndex++;
						mifareSector0.blocks[n] = tempBlock;
					}
					mMifareClassCard.setSector(mifareSector0.sectorIndex, mifareSector0);
				
					MifareSector tempSector = mMifareClassCard.getSector(0);
					MifareBlock tempBlock = tempSector.blocks[0];
					byte[] data0 = tempBlock.getData();
					String block0Hex = Converter.getHexString(data0,data0.length);
					// The id is the first 8 hex characters, that is, the first 4 bytes of block 0;
					// data starting 0x12 0x34 0x56 0x78 gives "12345678".
					map.put("id", block0Hex.substring(0,8));
					Log.i(TAG, "卡ID："+ block0Hex.substring(0, 8));
				}
				
			for (int i = 0; i < count; i++) {
				MifareSector mifareSector = new MifareSector();
				mifareSector.sectorIndex = i;

				// Every sector, sector 0 included, is tried with this single key A. An IOException
				// from any readBlock ends the whole read with null.
				byte[] baPassword = Converter.hexStringToBytes("XXXXXXXXXXXX");

				// 第i扇 密码A 验证
				authorized = mfc.authenticateSectorWithKeyA(i, baPassword);
				mifareSector.authorized = authorized;
				if (authorized) {/* 如果验证成功 */
					blockCount = mfc.getBlockCountInSector(i);
					// 读取前4个block
					blockCount = Math.min(blockCount, MifareSector.BLOCKCOUNT);
					// sectorToBlock gives the card-wide number of the sector's first block, so the
					// blockIndex stored on each MifareBlock is an absolute block number.
					blockIndex = mfc.sectorToBlock(i);
					// 0...3
					for (int j = 0; j < blockCount; j++) {
						byte[] buffer = mfc.readBlock(blockIndex);
						MifareBlock mifareBlock = new MifareBlock(buffer);
						mifareBlock.blockIndex = blockIndex;
						blockIndex++;
						mifareSector.blocks[j] = mifareBlock;
					}
					mMifareClassCard.setSector(mifareSector.sectorIndex, mifareSector);
				}

			}
			ArrayList<String> blockData = new ArrayList<String>();
			// 块号 = 扇区号 * 4 + 扇区内序号
			MifareSector infoSector = mMifareClassCard.getSector(1);
			MifareSector sector3 = mMifareClassCard.getSector(3);
			MifareSector sector4 = mMifareClassCard.getSector(4);
			MifareSector sector5 = mMifareClassCard.getSector(5);
			MifareSector sector6 = mMifareClassCard.getSector(6);
			MifareSector sector7 = mMifareClassCard.getSector(7);
			MifareSector sector8 = mMifareClassCard.getSector(8);
						
			MifareBlock block4 = infoSector.blocks[0];
			byte[] rvData4 = block4.getData();
			// CARD_TYPE is the first byte of block 4, printed as a signed decimal number as Java
			// prints a byte.
			map.put("CARD_TYPE", rvData4[0]+"");
			Log.i(TAG, "卡类型："+ rvData4[0]);
			// Any type other than 5 returns only CARD_TYPE, plus id when sector 0 was read; the
			// finally block still closes the tag.
			if(rvData4[0] != 5){
				return map;
			}
			MifareBlock block5 = infoSector.blocks[1];
			byte[] rvData5 = block5.getData();
			
			MifareBlock block12 = sector3.blocks[0];
			byte[] rvData12 = block12.getData();
			
			MifareBlock block13 = sector3.blocks[1];
			MifareBlock block14 = sector3.blocks[2];
			MifareBlock block16 = sector4.blocks[0];
			MifareBlock block17 = sector4.blocks[1];
			MifareBlock block18 = sector4.blocks[2];
			
			byte[] rvData13 = block13.getData();
			byte[] rvData14 = block14.getData();
			byte[] rvData16 = block16.getData();
			byte[] rvData17 = block17.getData();
			byte[] rvData18 = block18.getData();
			
			MifareBlock block20 = sector5.blocks[0];
			MifareBlock block21 = sector5.blocks[1];
			MifareBlock block22 = sector5.blocks[2];
			MifareBlock block24 = sector6.blocks[0];
			MifareBlock block25 = sector6.blocks[1];
			MifareBlock block26 = sector6.blocks[2];
			
			
			byte[] rvData20 = block20.getData();
			byte[] rvData21 = block21.getData();
			byte[] rvData22 = block22.getData();
			byte[] rvData24 = block24.getData();
			byte[] rvData25 = block25.getData();
			byte[] rvData26 = block26.getData();
			
			MifareBlock block28 = sector7.blocks[0];
			MifareBlock block29 = sector7.blocks[1];
			MifareBlock block30 = sector7.blocks[2];
			MifareBlock block32 = sector8.blocks[0];
			MifareBlock block33 = sector8.blocks[1];
			MifareBlock block34 = sector8.blocks[2];
			
			byte[] rvData28 = block28.getData();
			byte[] rvData29 = block29.getData();
			byte[] rvData30 = block30.getData();
			byte[] rvData32 = block32.getData();
			byte[] rvData33 = block33.getData();
			byte[] rvData34 = block34.getData();
			
			// Every needed block is now in memory, so the tag is released before decoding; the
			// finally block closes it a second time.
			mfc.close();

			// Each data block must carry a matching check byte. Because of &&, once one block
			// fails, the later isAuthorized calls are skipped and the log shows false for them.
			// Block 4 is not tested.
			authorized = isAuthorized(rvData5)&&isAuthorized(rvData12);
			Log.e(TAG, "5  12"+authorized);
			authorized = authorized&&isAuthorized(rvData13);
			Log.e(TAG, "13"+authorized);
			authorized = authorized&&isAuthorized(rvData14);
			Log.e(TAG, "14"+authorized);
			authorized = authorized&&isAuthorized(rvData16);
			Log.e(TAG, "16"+authorized);
			authorized = authorized&&isAuthorized(rvData17);
			Log.e(TAG, "17"+authorized);
			authorized = authorized&&isAuthorized(rvData18);
			Log.e(TAG, "18"+authorized);
			authorized = authorized&&isAuthorized(rvData20);
			Log.e(TAG, "20"+authorized);
			authorized = authorized&&isAuthorized(rvData21);
			Log.e(TAG, "21"+authorized);
			authorized = authorized&&isAuthorized(rvData22);
			Log.e(TAG, "22"+authorized);
			authorized = authorized&&isAuthorized(rvData24);
			Log.e(TAG, "24"+authorized);
			authorized = authorized&&isAuthorized(rvData25);
			Log.e(TAG, "25"+authorized);
			authorized = authorized&&isAuthorized(rvData26);
			Log.e(TAG, "26"+authorized);
			authorized = authorized&&isAuthorized(rvData28);
			Log.e(TAG, "28"+authorized);
			authorized = authorized&&isAuthorized(rvData29);
			Log.e(TAG, "29"+authorized);
			authorized = authorized&&isAuthorized(rvData30);
			Log.e(TAG, "30"+authorized);
			authorized = authorized&&isAuthorized(rvData32);
			Log.e(TAG, "32"+authorized);
			authorized = authorized&&isAuthorized(rvData33);
			Log.e(TAG, "33"+authorized);
			authorized = authorized&&isAuthorized(rvData34);
			Log.e(TAG, "34"+authorized);
			
			
			// The flag is stored as "true" or "false", and it also selects the phone parsing and
			// both address layouts below.
			map.put("authorized",authorized + "");
			
			
			
			// Block 5 as 32 hex characters: characters 0–17 are the ID number, 18–29 the phone
			// padded with F, and 30–31 the check byte.
			String ID_CARD = Converter.getHexString(rvData5,rvData5.length);
			// 'X' is not a hex digit, so writeCard stores it as A; here every A is turned back
			// into X, so hex ending "123A" reads as "123X".
			ID_CARD = ID_CARD.replace("A", "X");
			// A leading F or 0 means block 5 holds no ID, as after the 0xFF fill that writeCard
			// writes first.
			if((ID_CARD.charAt(0) + "").equals("F") || (ID_CARD.charAt(0) + "").equals("0")){
				map.put("ID_CARD", "");
			}else{
				if(authorized==false){
					map.put("ID_CARD", ID_CARD.substring(0, 18));
					// Without a passing check, the phone is built from characters 18–27 plus
					// character 29. A run of eleven zeros, which writeCard's default
					// "000000000000" produces, becomes an empty phone.
					StringBuffer sb = new StringBuffer(ID_CARD.substring(18, 28));
					sb.append(ID_CARD.substring(29, 30)) ;
					if(sb.toString().contains("00000000000")){
						map.put("PHONE_NUM", "");
					}else{
						map.put("PHONE_NUM", sb.toString());
					}
				}else{
					String temp = null;
					// The writer pads with 'F', so the phone is taken up to the first 'F' before the
					// checksum.
					if(ID_CARD.substring(0, 30).contains("F")){
						// Example: an 18-character ID plus an 11-digit phone fills 29 characters
						// and one F, so indexOf finds 29 and the phone is characters 18–28.
						temp = ID_CARD.substring(18, ID_CARD.indexOf("F")) ;
					}else{
						// A 12-digit phone fills all 30 characters with no padding, so characters
						// 18–29 are taken whole.
						temp = ID_CARD.substring(18, 30);
					}
					map.put("ID_CARD", ID_CARD.substring(0, 18));
					map.put("PHONE_NUM", temp);
				}
			}
			
			byte[] name = null;
			// 0xFF in the first byte marks an unwritten name block.
			if(rvData12[0]==(byte)0xFF){
				map.put("NAME", "");
			}else{
				name = new byte[46];
				// Each name block is passed with its length less one, leaving out the check byte,
				// at offsets 0, 15 and 30. These match the slices writeCard stores in blocks 12,
				// 28 and 29, and the 46th byte stays zero as an end marker.
				Converter.putByteArrayintoArray(name, rvData12, 0, rvData12.length-1);
				Converter.putByteArrayintoArray(name, rvData28, 15, rvData28.length-1);
				Converter.putByteArrayintoArray(name, rvData29, 30, rvData29.length-1);
				
				// GB2312 is the encoding writeCard uses; trim drops spaces and control characters
				// at both ends.
				map.put("NAME", new String(getUsefulData(name),"gb2312").trim());
			}
			
			byte[] currentAddress = null;
			if(authorized){
				// With every check passing, 15 data bytes from each of blocks 13, 14, 16, 17, 18,
				// 30 and 32 fill offsets 0–104 in writeCard's order, and byte 105 stays zero as a
				// terminator.
				currentAddress = new byte[106];
				Converter.putByteArrayintoArray(currentAddress, rvData13, 0, rvData13.length-1);
				Converter.putByteArrayintoArray(currentAddress, rvData14, 15, rvData14.length-1);
				Converter.putByteArrayintoArray(currentAddress, rvData16, 30, rvData16.length-1);
				Converter.putByteArrayintoArray(currentAddress, rvData17, 45, rvData17.length-1);
				Converter.putByteArrayintoArray(currentAddress, rvData18, 60, rvData18.length-1);
				Converter.putByteArrayintoArray(currentAddress, rvData30, 75, rvData30.length-1);
				Converter.putByteArrayintoArray(currentAddress, rvData32, 90, rvData32.length-1);
			}else{
				Log.e(TAG,"现地址验证不通过");
				// With a failed check, the raw 16-byte blocks 13 to 18 are joined whole, check
				// bytes included, and blocks 30 and 32 are not used, giving 80 bytes.
				currentAddress = new byte[80];
				Converter.putByteArrayintoArray(currentAddress, rvData13, 0, rvData13.length);
				Converter.putByteArrayintoArray(currentAddress, rvData14, 16, rvData14.length);
				Converter.putByteArrayintoArray(currentAddress, rvData16, 32, rvData16.length);
				Converter.putByteArrayintoArray(currentAddress, rvData17, 48, rvData17.length);
				Converter.putByteArrayintoArray(currentAddress, rvData18, 64, rvData18.length);
			}
			
			// A first byte of 0xFF gives an empty string. A zero first byte, which writeCard
			// leaves for an empty address, also gives an empty string, through getUsefulData.
			if(currentAddress[0]==(byte)0xFF){
				map.put("CURRENT_ADDRESS", "");
			}else{
				currentAddress = getUsefulData(currentAddress);
				map.put("CURRENT_ADDRESS", new String(currentAddress,"gb2312").trim());
			}
			
			byte[] primaryAddress = null;
			if(authorized){
				// The primary address uses the same scheme: blocks 20, 21, 22, 24, 25, 26, 33 and
				// 34 give 8 × 15 = 120 bytes, followed by a zero terminator.
				primaryAddress = new byte[121];
				Converter.putByteArrayintoArray(primaryAddress, rvData20, 0, rvData20.length-1);
				Converter.putByteArrayintoArray(primaryAddress, rvData21, 15, rvData21.length-1);
				Converter.putByteArrayintoArray(primaryAddress, rvData22, 30, rvData22.length-1);
				Converter.putByteArrayintoArray(primaryAddress, rvData24, 45, rvData24.length-1);
				Converter.putByteArrayintoArray(primaryAddress, rvData25, 60, rvData25.length-1);
				Converter.putByteArrayintoArray(primaryAddress, rvData26, 75, rvData26.length-1);
				Converter.putByteArrayintoArray(primaryAddress, rvData33, 90, rvData33.length-1);
				Converter.putByteArrayintoArray(primaryAddress, rvData34, 105, rvData34.length-1);
			}else{
				Log.e(TAG,"户籍地址验证不通过");
				// On a failed check, the six 16-byte blocks from 20 to 26 are joined whole into 96
				// bytes, without blocks 33 and 34.
				primaryAddress = new byte[96];
				Converter.putByteArrayintoArray(primaryAddress, rvData20, 0, rvData20.length);
				Converter.putByteArrayintoArray(primaryAddress, rvData21, 16, rvData21.length);
				Converter.putByteArrayintoArray(primaryAddress, rvData22, 32, rvData22.length);
				Converter.putByteArrayintoArray(primaryAddress, rvData24, 48, rvData24.length);
				Converter.putByteArrayintoArray(primaryAddress, rvData25, 64, rvData25.length);
				Converter.putByteArrayintoArray(primaryAddress, rvData26, 80, rvData26.length);
			}

			if(primaryAddress[0]==(byte)0xFF){
				map.put("PRIMARY_ADDRESS", "");
			}else{
				primaryAddress = getUsefulData(primaryAddress);
				map.put("PRIMARY_ADDRESS", new String(primaryAddress, "gb2312").trim());
			}
			
			
			String[] contents = new String[blockData.size()];
			blockData.toArray(contents);
			
			Log.i(TAG, "身份证："+ map.get("ID_CARD"));
			Log.i(TAG, "电话："+ map.get("PHONE_NUM"));
			Log.i(TAG, "姓名："+ map.get("NAME"));
			Log.i(TAG, "现地址："+ map.get("CURRENT_ADDRESS"));
			Log.i(TAG, "原地址："+ map.get("PRIMARY_ADDRESS"));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch(Exception e){
			e.printStackTrace();
			return null;
		}finally{
			try {
				mfc.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached only for card type 5 when every decoding step completed.
		return map;
	}


	/**
	 * Writes the record into sectors 1 and 3 to 8 and returns true. On an IOException it sends
	 * message -1 to handler and returns false; blocks already written are not undone. Other
	 * exceptions propagate after the finally block closes the tag.
	 */
	public Boolean writeCard(Handler handler,  MifareClassic mfc, String idCard, String phone, String Name,
			String CurrentAddress, String PrimaryAddress) throws RuntimeException{
		
		if(idCard == null){
			idCard = "";
		}
		if(phone == null){
			// A missing phone becomes twelve zeros, a length that passes the range check below.
			phone = "000000000000";
		}
		if(Name == null){
			Name = "";
		}
		if(CurrentAddress == null){
			CurrentAddress = "";
		}
		if(PrimaryAddress == null){
			PrimaryAddress = "";
		}
		try{
			boolean sector1Auth = false;
			
			// A phone shorter than 8 or longer than 12 characters is dropped, so the hex string
			// then holds the ID only; "12345", for instance, becomes "".
			if(phone.length()<8 || phone.length()>12){
				phone = "";
			}
		
		//生成校验码
		String ID = (idCard + phone).toUpperCase();
		// Example: an 18-character ID and an 11-digit phone give 29 characters, and the loop adds
		// one F to reach 30 characters, which is 15 bytes once converted.
		ID = ID.replace("X", "A");
		while(ID.length()<30){
			ID = ID + "F";
		}

		System.out.println(ID);
		byte[] id = Converter.hexStringToBytes(ID);
		byte[] checkCod5 = new byte[1];
		// The check byte is the wrapping sum of the 15 ID bytes, appended as byte 15 so that block
		// 5 holds 16 bytes.
		checkCod5[0] = getCheckCode(id);
		byte[] mifareBlock5 = Converter.ByteArrayCopy(id, checkCod5);
		
		byte[] password = Converter.hexStringToBytes("XXXXXXXXXXXX");

			mfc.connect();
			// Sector 1 must accept key B; a refusal is thrown as an IOException, so nothing else
			// is written.
			sector1Auth = mfc.authenticateSectorWithKeyB(1, password);
			if(!sector1Auth){
				throw new IOException("Key B refused by sector 1");
			}
			if (sector1Auth) {/* 如果验证成功 */
				// 先清空第5块再写入
				byte[] clearData = new byte[16];
				for (int i = 0; i < clearData.length; i++) {
					clearData[i] = (byte) 0xFF;
				}
				// Block 5 is first filled with 0xFF and then overwritten with the new data.
				mfc.writeBlock(5, clearData);
				mfc.writeBlock(5, mifareBlock5);
				Log.e(TAG, "第5块写入成功");
			}
			mfc.close();

			// The GB2312 name is split into three 15-byte slices for blocks 12, 28 and 29. Bytes
			// past 45 are dropped and unused slice bytes stay zero. A 20-byte name, for example,
			// puts bytes 0–14 in mainName and bytes 15–19 at the start of supplementName1.
			byte[] mainName = new byte[15];
			byte[] name = Name.getBytes("gb2312");
			byte[] supplementName1 = new byte[15];
			byte[] supplementName2 = new byte[15];
			for(int k = 0;k < name.length;k++){
				if(k < 15){
					mainName[k] = name[k];
				}
				if(k < 30 && k >= 15){
					supplementName1[k - 15] = name[k];
				}
				if(k < 45 && k >= 30){
					supplementName2[k - 30] = name[k];
				}
			}

			byte[] temp = new byte[1];
			temp[0] = getCheckCode(mainName);

			byte[] mifareBlock12 = Converter.ByteArrayCopy(mainName, temp);
			
			boolean auth = false;

		

			mfc.connect();
			// Sector 3 holds the main name (block 12) and the first 30 current-address bytes
			// (blocks 13 and 14).
			auth = mfc.authenticateSectorWithKeyB(3, password);
			MifareSector nameSector = new MifareSector();
			nameSector.authorized = auth;
			if (auth) {/* 如果验证成功 */
				mfc.writeBlock(12, mifareBlock12);
				Log.e(TAG, "第12块写入成功");
			}
			

			
			// Only the slices for bytes 75–89 and 90–104 are set aside here, for block 30 in
			// sector 7 and block 32 in sector 8; bytes 0–74 are copied block by block below.
			byte[] currentAddress = CurrentAddress.getBytes("gb2312");
			byte[] supplementCurrentAddress1 = new byte[15];
			byte[] supplementCurrentAddress2 = new byte[15];
			for(int i = 0;i<currentAddress.length;i++){
				if(i < currentAddress.length){
					if(i < 90 && i >= 75){
						supplementCurrentAddress1[i-75] = currentAddress[i];
					}
					if(i < 105 && i >= 90){
						supplementCurrentAddress2[i-90] = currentAddress[i];
					}
				}
			}
			
			// Each address block takes the next 15 bytes, zero-filled where the address ends
			// early, and then gets its check byte at index 15. A 40-byte address puts bytes 0–14
			// in block 13, 15–29 in block 14, 30–39 in block 16, and writes all-zero data to
			// blocks 17 and 18.
			byte[] mifareBlock = new byte[16];
			int aLen = currentAddress.length;
			
			if(aLen <= 15){
				for(int i = 0;i<aLen;i++){
					mifareBlock[i] = currentAddress[i];
				}
			}else{
				for(int i = 0;i<15;i++){
					mifareBlock[i] = currentAddress[i];
				}
			}
			mifareBlock[15] = getCheckCode(mifareBlock);
			mfc.writeBlock(13, mifareBlock);
			Log.e(TAG,"第13块写入成功");
			
			mifareBlock = new byte[16];
			if(aLen > 15){
				if(aLen <= 30){
					for(int i = 15;i<aLen;i++){
						mifareBlock[i-15] = currentAddress[i];
					}
				}else{
					for(int i = 15;i<30;i++){
						mifareBlock[i-15] = currentAddress[i];
					}
				}
			}
			mifareBlock[15] = getCheckCode(mifareBlock);
			mfc.writeBlock(14, mifareBlock);
			mfc.close();
			Log.e(TAG,"第14块写入成功");
			
			mifareBlock = new byte[16];
			if(aLen > 30){
				if(aLen <= 45){
					for(int i = 30;i<aLen;i++){
						mifareBlock[i-30] = currentAddress[i];
					}
				}else{
					for(int i = 30;i<45;i++){
						mifareBlock[i-30] = currentAddress[i];
					}
				}
			}
			mifareBlock[15] = getCheckCode(mifareBlock);
			mfc.connect();
			// Sector 4 holds current-address bytes 30–74 in blocks 16, 17 and 18.
			auth = mfc.authenticateSectorWithKeyB(4, password);
			if (auth) {/* 如果验证成功 */
				mfc.writeBlock(16, mifareBlock);
				Log.e(TAG, "第16块写入成功");
			}
			
			mifareBlock = new byte[16];
			if(aLen > 45){
				if(aLen <= 60){
					for(int i = 45;i<aLen;i++){
						mifareBlock[i-45] = currentAddress[i];
					}
				}else{
					for(int i = 45;i<60;i++){
						mifareBlock[i-45] = currentAddress[i];
					}
				}
			}
			mifareBlock[15] = getCheckCode(mifareBlock);
			mfc.writeBlock(17, mifareBlock);
			Log.e(TAG,"第17块写入成功");
			
			mifareBlock = new byte[16];
			if(aLen > 60){
				if(aLen <= 75){
					for(int i = 60;i<aLen;i++){
						mifareBlock[i-60] = currentAddress[i];
					}
				}else{
					for(int i = 60;i<75;i++){
						mifareBlock[i-60] = currentAddress[i];
					}
				}
			}
			mifareBlock[15] = getCheckCode(mifareBlock);
			mfc.writeBlock(18, mifareBlock);
			Log.e(TAG,"第18块写入成功");
			
			mfc.close();
			// The primary address follows the same scheme: bytes 0–89 go to blocks 20–22 and
			// 24–26, bytes 90–119 are set aside for blocks 33 and 34, and anything past 120 bytes
			// is dropped.
			byte[] OldAddress = PrimaryAddress.getBytes("gb2312");
			byte[] supplementOldAddress1 = new byte[15];
			byte[] supplementOldAddress2 = new byte[15];
			
			for(int i = 0;i<OldAddress.length;i++){
				if(i < OldAddress.length){
					if(i < 105 && i >= 90){
						supplementOldAddress1[i-90] = OldAddress[i];
					}
					if(i < 120 && i >= 105){
						supplementOldAddress2[i-105] = OldAddress[i];
					}
				}
			}
			
			mifareBlock = new byte[16];
			aLen = OldAddress.length;
			
			if(aLen<=15){
				for(int i = 0;i<aLen;i++){
					mifareBlock[i] = OldAddress[i];
				}
			}else{
				for(int i = 0;i<15;i++){
					mifareBlock[i] = OldAddress[i];
				}
			}
			
			mifareBlock[15] = getCheckCode(mifareBlock);
			mfc.connect();
			// Sector 5 holds primary-address bytes 0–44 in blocks 20, 21 and 22.
			auth = mfc.authenticateSectorWithKeyB(5, password);
			if (auth) {/* 如果验证成功 */
				mfc.writeBlock(20, mifareBlock);
				Log.e(TAG, "第20块写入成功");
			}
			
			mifareBlock = new byte[16];
			if(aLen > 15){
				if(aLen <= 30){
					for(int i = 15;i<aLen;i++){
						mifareBlock[i-15] = OldAddress[i];
					}
				}else{
					for(int i = 15;i<30;i++){
						mifareBlock[i-15] = OldAddress[i];
					}
				}
			}
			mifareBlock[15] = getCheckCode(mifareBlock);
			mfc.writeBlock(21, mifareBlock);
			Log.e(TAG,"第21块写入成功");
			
			mifareBlock = new byte[16];
			if(aLen > 30){
				if(aLen <= 45){
					for(int i = 30;i<aLen;i++){
						mifareBlock[i-30] = OldAddress[i];
					}
				}else{
					for(int i = 30;i<45;i++){
						mifareBlock[i-30] = OldAddress[i];
					}
				}
			}
			mifareBlock[15] = getCheckCode(mifareBlock);
			mfc.writeBlock(22, mifareBlock);
			Log.e(TAG,"第22块写入成功");
			
			mfc.close();
			
			mifareBlock = new byte[16];
			if(aLen > 45){
				if(aLen <= 60){
					for(int i = 45;i<aLen;i++){
						mifareBlock[i-45] = OldAddress[i];
					}
				}else{
					for(int i = 45;i<60;i++){
						mifareBlock[i-45] = OldAddress[i];
					}
				}
			}
			mifareBlock[15] = getCheckCode(mifareBlock);
			mfc.connect();
			// Sector 6 holds primary-address bytes 45–89 in blocks 24, 25 and 26.
			auth = mfc.authenticateSectorWithKeyB(6, password);
			if (auth) {/* 如果验证成功 */
				mfc.writeBlock(24, mifareBlock);
				Log.e(TAG, "第24块写入成功");
			}
			
			mifareBlock = new byte[16];
			if(aLen > 60){
				if(aLen <= 75){
					for(int i = 60;i<aLen;i++){
						mifareBlock[i-60] = OldAddress[i];
					}
				}else{
					for(int i = 60;i<75;i++){
						mifareBlock[i-60] = OldAddress[i];
					}
				}
			}
			mifareBlock[15] = getCheckCode(mifareBlock);
			mfc.writeBlock(25, mifareBlock);
			Log.e(TAG,"第25块写入成功");
			
			mifareBlock = new byte[16];
			if(aLen > 75){
				if(aLen <= 90){
					for(int i = 75;i<aLen;i++){
						mifareBlock[i-75] = OldAddress[i];
					}
				}else{
					for(int i = 75;i<90;i++){
						mifareBlock[i-75] = OldAddress[i];
					}
				}
			}
			mifareBlock[15] = getCheckCode(mifareBlock);
			mfc.writeBlock(26, mifareBlock);
			Log.e(TAG,"第26块写入成功");
			mfc.close();
			
			///7扇区写姓名补充，现地址补充写入
			mfc.connect();
			// Sector 7 receives name bytes 15–44 (blocks 28 and 29) and current-address bytes
			// 75–89 (block 30). Unlike sectors 3 to 6, a refused key B here ends the write with an
			// IOException.
			auth = mfc.authenticateSectorWithKeyB(7, password);
			if(!auth){
				throw new IOException("Key B refused by sector 7");
			}
			byte[] temp28 = new byte[1];
			temp28[0] = getCheckCode(supplementName1);
			byte[] mifareBlock28 = Converter.ByteArrayCopy(supplementName1, temp28);
			if(auth){
				mfc.writeBlock(28, mifareBlock28);
				Log.e(TAG,"第28块写入成功");
			}
			
			byte[] temp29 = new byte[1];
			temp29[0] = getCheckCode(supplementName2);
			byte[] mifareBlock29 = Converter.ByteArrayCopy(supplementName2, temp29);
			if(auth){
				mfc.writeBlock(29, mifareBlock29);
				Log.e(TAG,"第29块写入成功");
			}
			
			byte[] temp30 = new byte[1];
			temp30[0] = getCheckCode(supplementCurrentAddress1);
			byte[] mifareBlock30 = Converter.ByteArrayCopy(supplementCurrentAddress1, temp30);
			if(auth){
				mfc.writeBlock(30, mifareBlock30);
				Log.e(TAG,"第30块写入成功");
			}
			
			mfc.close();
			
			///8扇区写现地址补充，户籍地址补充
			mfc.connect();
			// Sector 8 receives current-address bytes 90–104 (block 32) and primary-address bytes
			// 90–119 (blocks 33 and 34); a refused key B also ends the write.
			auth = mfc.authenticateSectorWithKeyB(8, password);
			if(!auth){
				throw new IOException("Key B refused by sector 8");
			}
			byte[] temp32 = new byte[1];
			temp32[0] = getCheckCode(supplementCurrentAddress2);
			byte[] mifareBlock32 = Converter.ByteArrayCopy(supplementCurrentAddress2, temp32);
			if(auth){
				mfc.writeBlock(32, mifareBlock32);
				Log.e(TAG,"第32块写入成功");
			}
			
			byte[] temp33 = new byte[1];
			temp33[0] = getCheckCode(supplementOldAddress1);
			byte[] mifareBlock33 = Converter.ByteArrayCopy(supplementOldAddress1, temp33);
			if(auth){
				mfc.writeBlock(33, mifareBlock33);
				Log.e(TAG,"第33块写入成功");
			}
			
			byte[] temp34 = new byte[1];
			temp34[0] = getCheckCode(supplementOldAddress2);
			byte[] mifareBlock34 = Converter.ByteArrayCopy(supplementOldAddress2, temp34);
			if(auth){
				mfc.writeBlock(34, mifareBlock34);
				Log.e(TAG,"第34块写入成功");
			}
			
			mfc.close();
		} catch (IOException e) {
			// UnsupportedEncodingException from getBytes is an IOException as well, so a GB2312
			// failure also ends here, with message -1 and a false return.
			e.printStackTrace();
			handler.sendEmptyMessage(-1);
			return false;
		}finally{
			try {
				mfc.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}
	
	/**
	 * 判断块是否被验证通过
	 */
	private boolean isAuthorized(byte[] rvData){
		// The array needs at least 16 bytes; a block passes when byte 15 equals the wrapping sum
		// of bytes 0–14.
		byte checksum = getCheckCode(rvData);
		if(checksum!=rvData[15]){
			return false;	
		}
		return true;
	}
	
	 /**
     * 求前15个字节之和作为校验码
     */
    private final byte getCheckCode(byte[] pData){
        // The sum is kept in a byte, so it wraps modulo 256: 0x80 + 0x90 gives 0x10. Only indexes
        // 0–14 are summed, so byte 15 never affects the result, and the array needs at least 15
        // bytes.
        byte rByte = 0;
        for(int i=0;i<15;i++){
            rByte += pData[i];
        }
        return rByte;
    }
	
	/**
	   * 获得地址有效数据
	   * */
	private byte[] getUsefulData(byte[] data){
		// Cuts the data at its first zero byte; bytes 41 42 00 43 give a 2-byte result, and a zero
		// at index 0 gives an empty array.
		int len = -1;
		for(int k=0;k < data.length;k++){
			if(data[k]==0){
				len = k;
				break;
			}
		}
		// With no zero byte, an odd length is cut by one to keep an even count; a 7-byte array
		// without zeros keeps 6 bytes.
		if(len==-1){
			if(data.length%2==0){
				len = data.length;
			}else{
				len = data.length-1;
			}
		}
		byte[] rByt = new byte[len];
		for(int j=0;j < len;j++){
			rByt[j] = data[j];
		}
		return rByt;
	}
}

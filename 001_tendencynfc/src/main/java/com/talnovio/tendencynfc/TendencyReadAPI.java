/*
 * Reads a MIFARE Classic tag delivered in an NFC intent and copies the fields returned by
 * NfcFunction.readCard into public static strings. For card type "5" it posts a message to its own
 * Handler, and handleMessage then broadcasts those static fields in a Bundle under the "data"
 * extra, limited to the app's own package. The static fields are the state shared between the two
 * steps, so the broadcast carries whatever the most recent read stored.
 */
package com.talnovio.tendencynfc;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.talnovio.tendencynfc.mifare.NfcFunction;

import java.util.Map;

/**
 * 读取Mifare卡信息，并通过 "com.talnovio.ecard.readcard" 广播发送读取结果
 */
public class TendencyReadAPI implements Handler.Callback {

	private static final String TAG = "TendencyReadAPI";

	private Context mContext;
	private Handler mHandler;
	private NfcAdapter mAdapter = null;// 应用获得的手机NFC硬件接口
	private PendingIntent pi = null;// 处理获取NFC卡信息的异步请求
	private IntentFilter tagDetected = null;// 异步过滤
	private String[][] mTechLists;
	private Intent inintent = null;

	private NfcFunction nfcFunc;
	public static String tagId = "";
	public static String ID_CARD = "";
	public static String PHONE_NUM = "";
	public static String NAME = "";
	public static String CHILD_ID = "";
	public static String CHILD_NAME = "";
	public static String CURRENT_ADDRESS = "";
	public static String PRIMARY_ADDRESS = "";
	public static String CARD_ID = "";
	public static String CARD_TYPE = "";

	private Intent intent;
	private Bundle bundle;

	private MifareClassic mfc;

	public TendencyReadAPI(Context context) {
		this.mContext = context;
		// The Handler uses this object as its callback and the looper of the constructing thread,
		// so handleMessage runs on that thread.
		mHandler = new Handler(this);
		nfcFunc = new NfcFunction(mContext);
		intent = new Intent();
		bundle = new Bundle();
	}

	public void NfcReadCard(Intent inintent) {
		String E_Msg = "";
		Tag TagFromIntent = inintent
				.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// MifareClassic.get returns null for a tag without MIFARE Classic support, and then
		// nothing is read or broadcast.
		mfc = MifareClassic.get(TagFromIntent);
		if (mfc != null) {
			Map<String, String> map = nfcFunc.readCard(mfc);
			if (map == null || map.size() <= 0) {
			} else {

				CARD_TYPE = map.get("CARD_TYPE");
				CARD_ID = map.get("id");
				tagId = CARD_ID;
				// Only type "5" fills the personal fields and triggers a broadcast; for other
				// types those fields keep the values from an earlier read.
				if ("5".equals(CARD_TYPE)) {
					ID_CARD = map.get("ID_CARD");
					PHONE_NUM = map.get("PHONE_NUM");
					NAME = map.get("NAME");
					CURRENT_ADDRESS = map.get("CURRENT_ADDRESS");
					PRIMARY_ADDRESS = map.get("PRIMARY_ADDRESS");

					E_Msg = tagId + "|" + ID_CARD + "|" + PHONE_NUM
							+ "|" + NAME + "|" + CURRENT_ADDRESS + "|"
							+ PRIMARY_ADDRESS;

					// 交给handler在主线程发送广播
					Message smsg = new Message();
					// The what value 6 is the only case that handleMessage acts on.
					smsg.what = 6;
					Bundle bd = new Bundle();
					bd.putString("E_Msg", E_Msg);
					smsg.setData(bd);
					mHandler.sendMessage(smsg);
				} else {
					E_Msg = "\u975ee\u5c45\u5361\u6216\u5237\u5361\u65f6\u95f4\u8fc7\u77ed\uff01";
				}
			}

		}

	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 6:
			// E_Msg="tagId|ID_CARD|PHONE_NUM|NAME|CURRENT_ADDRESS|PRIMARY_ADDRESS"
			Bundle msgData = msg.getData();
			String E_Msg = msgData.getString("E_Msg");
			E_Msg.split("|");
			intent = new Intent("com.talnovio.ecard.readcard");
			intent.setPackage(mContext.getPackageName());
			// CHILD_ID and CHILD_NAME are never assigned in this class, so they go out as their
			// initial empty strings.
			bundle.putString("tagId", tagId);
			bundle.putString("ID_CARD", ID_CARD);
			bundle.putString("PHONE_NUM", PHONE_NUM);
			bundle.putString("E_NAME", NAME);
			bundle.putString("CHILD_ID", CHILD_ID);
			bundle.putString("CHILD_NAME", CHILD_NAME);
			bundle.putString("CURRENT_ADDRESS", CURRENT_ADDRESS);
			bundle.putString("PRIMARY_ADDRESS", PRIMARY_ADDRESS);
			// The bundle field is reused for every broadcast, and each put overwrites the previous
			// value for its key.
			intent.putExtra("data", bundle);
			mContext.sendBroadcast(intent);

			break;
		}
		// Returning false lets the Handler go on to its own handleMessage after this callback.
		return false;
	}
}

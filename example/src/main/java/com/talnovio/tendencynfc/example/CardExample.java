package com.talnovio.tendencynfc.example;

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

import com.talnovio.tendencynfc.TendencyReadAPI;
import com.talnovio.tendencynfc.mifare.NfcFunction;
import com.talnovio.tendencynfc.stubs.MifareCardStandIn;
import com.talnovio.tendencynfc.util.Converter;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The host app's part, run in Robolectric: issues a stand-in card, writes the holder's data
 * from a card file to it and reads it back through TendencyReadAPI's broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class CardExample {

	/**
	 * args[0] is required; with no argument this throws ArrayIndexOutOfBoundsException before any
	 * test runs.
	 */
	public static void main(String[] args) {
		// The card file's path crosses into Robolectric's sandbox as a system property.
		System.setProperty("card.file", args[0]);
		// Each failure is printed as a stack trace, and any failure makes the exit code 1.
		Result result = JUnitCore.runClasses(CardExample.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// Robolectric's main thread does not end by itself, so the example ends the process.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// A UTF-8 stream with autoflush prints non-ASCII values intact, whatever the platform's
		// default charset is.
		PrintStream out = new PrintStream(System.out, true, "UTF-8");
		Properties card = new Properties();
		// Properties.load with a Reader reads the file as UTF-8; load with an InputStream would
		// read it as ISO-8859-1.
		try (Reader in = new InputStreamReader(new FileInputStream(
				System.getProperty("card.file")), StandardCharsets.UTF_8)) {
			card.load(in);
		}
		Context context = RuntimeEnvironment.getApplication();
		Looper mainLooper = Looper.getMainLooper();

		// Issue the card: uid, card type at block 4 byte 0, and the library's keys in sectors 1-15.
		MifareCardStandIn standIn = new MifareCardStandIn(
				Converter.hexStringToBytes(card.getProperty("uid")));
		// A missing or out-of-range type makes Byte.parseByte throw NumberFormatException, and a
		// missing uid makes hexStringToBytes throw NullPointerException.
		standIn.setBlock(4, new byte[] { Byte.parseByte(card.getProperty("type")) });
		for (int sector = 1; sector < 16; sector++) {
			standIn.setKeys(sector, Converter.hexStringToBytes("YOUR_SECTOR_KEY_A"),
					Converter.hexStringToBytes("YOUR_SECTOR_KEY_B"));
		}

		Handler handler = new Handler(mainLooper);
		Boolean written = new NfcFunction(context).writeCard(handler,
				MifareClassic.get(standIn.getTag()), card.getProperty("idCard"),
				card.getProperty("phone"), card.getProperty("name"),
				card.getProperty("currentAddress"), card.getProperty("primaryAddress"));
		out.println("writeCard returned " + written);
		// writeCard reports failure both through its return value and as an NFC_ERROR message on
		// the handler. The looper has not run yet, so hasMessages can still see that message.
		if (handler.hasMessages(NfcFunction.NFC_ERROR)) {
			out.println("NFC_ERROR");
		}

		// A one-element array lets the anonymous receiver hand the bundle back, because captured
		// locals must be effectively final.
		final Bundle[] data = { null };
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				data[0] = intent.getBundleExtra("data");
			}
		}, new IntentFilter("com.talnovio.ecard.readcard"), Context.RECEIVER_NOT_EXPORTED);
		Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
		intent.putExtra(NfcAdapter.EXTRA_TAG, standIn.getTag());
		new TendencyReadAPI(context).NfcReadCard(intent);
		// Delivers the broadcast queued by NfcReadCard; without this step, data[0] would stay
		// null.
		shadowOf(mainLooper).idle();
		// No bundle means the read ended without a broadcast, as happens with a card of another
		// type.
		if (data[0] == null) {
			out.println("No broadcast came");
			return;
		}
		for (String key : data[0].keySet()) {
			out.println(key + ": " + data[0].getString(key));
		}
	}
}

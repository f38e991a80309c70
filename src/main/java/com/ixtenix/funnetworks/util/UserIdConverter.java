/*
 * Turns a device identifier into an encoded user id by inserting pseudo-random printable
 * characters at configured positions, reversing the bytes, XORing them with a key table and
 * Base64-encoding the result URL-safe without padding or line wraps. The random source is seeded
 * from the device id on some Android versions, so the output repeats there and differs from call
 * to call elsewhere.
 */
package com.ixtenix.funnetworks.util;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Random;

public class UserIdConverter {

	private static int [] uidInsertPositions = new int [] {};
	private static int[]  uidXor = new int [] {};

	public static String udidToUid (String udid, Context context) {
		String uid = "";
		Random rnd;
		StringBuilder sb = new StringBuilder(udid);

		// This stays 0 if the package lookup throws.
		int targetSdkVersion = 0;

		try {
			targetSdkVersion = context
					.getPackageManager()
					.getApplicationInfo(context.getPackageName(), 0).targetSdkVersion;
		} catch (Exception e) {
		}
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O &&
				(!Util.hasReadPhoneStatePermission(context) ||
				targetSdkVersion >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
			// Seed the random generator deterministically from the device id
			try {
				String ANDROID_ID = Util.obtainMarshmallowUDID(context).substring(0, 8);
				// The first eight characters are parsed as hex; if that or the id lookup fails,
				// the fixed seed below is used.
				long seed = Long.parseLong(ANDROID_ID, 16);
				rnd = new Random(seed);
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);

				rnd = new Random(12345678L);
			}
		} else {
			rnd = new Random();
		}

		// Positions are walked from last to first, and any position past the current length is
		// skipped.
		for (int i = uidInsertPositions.length - 1; i >= 0; i--) {
			// nextInt(94) + 33 gives codes 33 to 126, the printable ASCII range.
			char c = (char)(rnd.nextInt(94) + 33);

			if (uidInsertPositions[i] <= sb.length()) {
				sb.insert(uidInsertPositions[i], c);
			}
		}

		try {
			uid = sb.toString();
			byte[] buffer = uid.getBytes("ISO-8859-1"); 

			for (int j = 0; j < buffer.length / 2; j++) {
				byte tmp = buffer[j];
				buffer[j] = buffer[buffer.length - j - 1];
				buffer[buffer.length - j - 1] = tmp;
			}

			// Only the first min(buffer length, key length) bytes are XORed.
			for (int j = 0; j < buffer.length && j < uidXor.length; j++) {
				buffer[j] ^= uidXor[j];
			}

			uid = Base64.encodeToString(buffer, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);

			Logger.debug("==UID==", "Encoded value: %s -> %s", udid, uid);
		} catch (Exception e) {
			// On any failure the unencoded udid is returned as is.
			uid = udid;
			Logger.debug("==UID==", "Encoding value failed: %s", udid, e);
		}

		return uid;
	}
}

/*
 * Static helpers with no instances: log wrappers, a running-service lookup, the app's single
 * ongoing notification, and two integrity checks. The checks return 1 on a match and 0 otherwise,
 * including on any exception: one compares the Base64 SHA-256 of the first signing certificate,
 * the other the decimal CRC of the APK's classes.dex entry, each against its stored constant.
 */
package com.ralnora.minimap.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import com.ralnora.minimap.R;
import com.ralnora.minimap.ui.SettingsActivity;

import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MiniMapUtils {
	/**
	 * Fixed id, so each showNotification with show true replaces the previous notification and
	 * show false cancels that same one.
	 */
	private static final int NOTIFICATION_ID = 1;

	// Base64 SHA-256 digest of the release signing certificate
	private static final String RELEASE_SIGNATURE = "YOUR_RELEASE_SIGNATURE_SHA256";
	// CRC of the release classes.dex (decimal)
	private static final String RELEASE_DEX_CRC = "YOUR_RELEASE_DEX_CRC";

	private MiniMapUtils() {
	}

	public static void logDebug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void logWarning(String tag, String message) {
		Log.w(tag, message);
	}

	public static void logError(String tag, String message) {
		Log.e(tag, message);
	}

	/** Whether a service of the given class is running. */
	public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// MAX_VALUE asks for every running service; they are matched by class name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) return true;
		}
		return false;
	}

	/** Shows (show) or removes the ongoing notification that the minimap is running. */
	@SuppressWarnings("deprecation")
	public static void showNotification(Context context, boolean show, int priority) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// priority plays no part in removal; SettingsActivity passes 0 there.
		if (!show) {
			manager.cancel(NOTIFICATION_ID);
			return;
		}
		// Tapping the notification opens SettingsActivity; request code and flags are 0.
		PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent(context, SettingsActivity.class), 0);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.notification_text))
				.setPriority(priority)
				.setOngoing(true)
				.setContentIntent(intent)
				.build();
		manager.notify(NOTIFICATION_ID, notification);
	}

	/** 1 when the signing certificate's SHA-256 matches the release one, else 0. */
	@SuppressWarnings("deprecation")
	public static int checkSignature(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// Only the first signature is hashed.
			md.update(info.signatures[0].toByteArray());
			String digest = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
			return RELEASE_SIGNATURE.equals(digest) ? 1 : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	/** 1 when the CRC of the app's classes.dex matches the release one, else 0. */
	public static int verifyDexChecksum(Context context) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(context.getPackageCodePath());
			ZipEntry dex = zip.getEntry("classes.dex");
			// A missing classes.dex entry throws on getCrc and is caught as 0; the CRC is compared
			// as decimal text.
			return RELEASE_DEX_CRC.equals(String.valueOf(dex.getCrc())) ? 1 : 0;
		} catch (Exception e) {
			return 0;
		} finally {
			// Closed on every path, including a mismatch or an exception.
			if (zip != null) {
				try {
					zip.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
}

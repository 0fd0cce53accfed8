/*
 * Turns billing status codes from IabService, sent as Message.what, into calls on the context,
 * which is either a SettingsActivity or an OverlayService. Codes 0 (request ended), 10 (locked)
 * and 16 (unlocked) act on both. Code 20 (ready to buy) acts only on SettingsActivity.
 */
package com.ralnora.minimap.services;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ralnora.minimap.ui.SettingsActivity;

public class ActivityMessageHandler extends Handler {
	private Context context;

	public ActivityMessageHandler(Context context) {
		this.context = context;
	}

	@Override
	public void handleMessage(Message msg) {
		// A null context makes every message a no-op.
		if (context != null) {
			switch (msg.what) {
				// Billing request has ended
				case 0:
					// getClass().equals is an exact class test, so any context whose class is not
					// exactly SettingsActivity is cast to OverlayService.
					if (context.getClass().equals(SettingsActivity.class)) {
						SettingsActivity activity = (SettingsActivity) context;
						// Start shutdown of IabService
						activity.unbindIabService();
					} else {
						OverlayService service = (OverlayService) context;
						service.unbindIabService();
					}
					break;

				// Billing is set up for a purchase
				case 20:
					if (context.getClass().equals(SettingsActivity.class)) {
						SettingsActivity activity = (SettingsActivity) context;
						activity.startIabPurchase();
					}

					break;

				// Unlock item not found in inventory
				case 10:
					if (context.getClass().equals(SettingsActivity.class)) {
						SettingsActivity activity = (SettingsActivity) context;
						activity.applyUnlockState(false, false);
					} else {
						OverlayService service = (OverlayService) context;
						service.updateUnlockState(false);
					}
					break;

				// Unlock item found in inventory
				case 16:
					if (context.getClass().equals(SettingsActivity.class)) {
						SettingsActivity activity = (SettingsActivity) context;
						activity.applyUnlockState(true, false);
					} else {
						OverlayService service = (OverlayService) context;
						service.updateUnlockState(true);
					}
					break;
			}
		}
	}
}

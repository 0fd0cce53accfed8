/*
 * Maps the numeric codes of messages sent to the overlay onto setting key names. Codes 1 to 22
 * each pass one key and the message's Bundle to OverlayService.onSettingChanged. Code 23 instead
 * reads a boolean from the Bundle and updates the unlock state. Every handled code casts the
 * context to OverlayService, so it must be one. Other codes go to the default Handler handling.
 */
package com.ralnora.minimap.services;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class OverlayMessageHandler extends Handler {
	private Context context;

	public OverlayMessageHandler(Context context) {
		this.context = context;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			// The code number is all that links a sender to a key, so senders must use this exact
			// numbering. Renumbering a case silently sends a value to the wrong setting. The
			// values here mean something different from the billing codes in
			// ActivityMessageHandler, even where the numbers are the same.
			case 1:
				((OverlayService) context).onSettingChanged("showSpeed", msg.getData());
				break;
			case 2:
				((OverlayService) context).onSettingChanged("showDirection", msg.getData());
				break;
			case 3:
				((OverlayService) context).onSettingChanged("showAltitude", msg.getData());
				break;
			case 4:
				((OverlayService) context).onSettingChanged("showTraffic", msg.getData());
				break;
			case 5:
				((OverlayService) context).onSettingChanged("mapType", msg.getData());
				break;
			case 6:
				((OverlayService) context).onSettingChanged("autoSpinMap", msg.getData());
				break;
			case 7:
				((OverlayService) context).onSettingChanged("autoZoom", msg.getData());
				break;
			case 8:
				((OverlayService) context).onSettingChanged("useCompass", msg.getData());
				break;
			case 9:
				((OverlayService) context).onSettingChanged("useCompassExceptTime", msg.getData());
				break;
			case 10:
				((OverlayService) context).onSettingChanged("checkLocationWhileInactive", msg.getData());
				break;
			case 11:
				((OverlayService) context).onSettingChanged("intervalCompassException", msg.getData());
				break;
			case 12:
				((OverlayService) context).onSettingChanged("intervalCheckLocationInactiveMs", msg.getData());
				break;
			case 13:
				((OverlayService) context).onSettingChanged("showLatLng", msg.getData());
				break;
			case 14:
				((OverlayService) context).onSettingChanged("altitudeUnits", msg.getData());
				break;
			case 15:
				((OverlayService) context).onSettingChanged("speedUnits", msg.getData());
				break;
			case 16:
				((OverlayService) context).onSettingChanged("serviceDisabledFromActivity", msg.getData());
				break;
			case 17:
				((OverlayService) context).onSettingChanged("useActiveMapMode", msg.getData());
				break;
			case 18:
				((OverlayService) context).onSettingChanged("useInactiveMapMode", msg.getData());
				break;
			case 19:
				((OverlayService) context).onSettingChanged("useInfoOnlyMode", msg.getData());
				break;
			case 20:
				((OverlayService) context).onSettingChanged("useIconifiedMode", msg.getData());
				break;
			case 21:
				((OverlayService) context).onSettingChanged("modeInfoOnlyTheme", msg.getData());
				break;
			case 22:
				((OverlayService) context).onSettingChanged("notificationPriority", msg.getData());
				break;
			// Unlock state update
			case 23:
				((OverlayService) context).updateUnlockState(msg.getData().getBoolean("A_DESCUIAT"));
				break;
			default:
				super.handleMessage(msg);
		}
	}
}

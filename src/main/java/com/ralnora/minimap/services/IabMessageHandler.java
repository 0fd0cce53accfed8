/*
 * Keeps IabService's shared client list up to date: what 45 adds msg.replyTo, 46 removes it, and
 * any other code goes to the default Handler handling.
 */
package com.ralnora.minimap.services;

import android.os.Handler;
import android.os.Message;

public class IabMessageHandler extends Handler {
	public IabMessageHandler() {
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			// Register a client
			case 45:
				IabService.addClient(msg.replyTo);
				break;
			// Unregister a client
			case 46:
				IabService.removeClient(msg.replyTo);
				break;
			default:
				super.handleMessage(msg);
		}
	}
}

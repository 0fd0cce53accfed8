/*
 * Runs one billing request at a time and reports the result to every registered Messenger as a
 * Message code. onStartCommand records the action, which falls back to checkIfUnlocked, then
 * builds a BillingHelper on a new thread, sets up its listeners and starts setup. On success it
 * either queries the inventory, which leads to 16 (unlocked) or 10 (locked), or sends 20 so a
 * client can begin a purchase. The inProgress flag blocks overlapping requests and is cleared when
 * a request ends. Static helpers also derive a device UUID from the Android ID.
 */
package com.ralnora.minimap.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.widget.Toast;

import com.ralnora.minimap.R;
import com.ralnora.minimap.utils.MiniMapUtils;
import com.ralnora.minimap.utils.billing.BillingHelper;
import com.ralnora.minimap.utils.billing.BillingResult;
import com.ralnora.minimap.utils.billing.Inventory;
import com.ralnora.minimap.utils.billing.Purchase;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class IabService extends Service {
	/**
	 * Static so IabMessageHandler can change it through addClient and removeClient without a
	 * reference to the service; an entry stays until a what 46 message removes it.
	 */
	private static List<Messenger> clients = new ArrayList<>();
	/**
	 * A Handler built without a Looper uses the looper of the thread that constructs the service.
	 */
	final Messenger messenger = new Messenger(new IabMessageHandler());
	public static String pendingAction;
	public static int requestCode;

	public static  BillingHelper purchaseHelper;
	private BillingHelper.OnInventoryListener inventoryListener;
	public static BillingHelper.OnPurchaseFinishedListener purchaseListener;

	private String action;
	private boolean inProgress;

	@Override
	public IBinder onBind(Intent intent) {
		MiniMapUtils.logDebug("MiniMap.IabService", "Binding component");
		return messenger.getBinder();
	}

	@Override
	public void onDestroy() {
		MiniMapUtils.logDebug("MiniMap.IabService", "onDestroy");
		if (purchaseHelper != null) {
			purchaseHelper.dispose();
			purchaseHelper = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			action = intent.getAction();
			// A missing intent or action both fall back to checkIfUnlocked.
			if (action == null) action = "checkIfUnlocked";
		} else action = "checkIfUnlocked";

		// A start that arrives while a request runs creates no new helper, but it still overwrites
		// action, so a setup that is still pending acts on the newest action.
		if (!inProgress) {
			inProgress = true;

			new Thread(new Runnable() {
				@Override
				public void run() {
					// Base64-encoded license public key
					purchaseHelper = new BillingHelper(getApplicationContext(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");
					inventoryListener = new BillingHelper.OnInventoryListener() {
						@Override
						public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
							MiniMapUtils.logDebug("MiniMap.IabService", "oQIFL");
							if (result.isFailure()) {
								sendMessage(0);
							} else {
								// Result was success - check if unlock was purchased
								String unlocked = "";
								// Any purchase with SKU buy_unlock sets the marker, which is then
								// checked once after the loop.
								for (Purchase item : inventory.getPurchaseMap().values()) {
									if (item.getSku().equals("buy_unlock")) unlocked = "yea";
								}

								if (unlocked.equals("yea")) {
									// Unlocked
									sendMessage(16);
									MiniMapUtils.logDebug("MiniMap.IabService", "are");
								} else {
									// Locked
									sendMessage(10);
									MiniMapUtils.logDebug("MiniMap.IabService", "nuspere");
								}
							}
							// The inventory path ends the request itself, so on success clients
							// get 16 or 10 and no 0.
							stopSelf();
							inProgress = false;
						}
					};

					purchaseListener = new BillingHelper.OnPurchaseFinishedListener() {
						@Override
						public void onPurchaseFinished(BillingResult result, Purchase info) {
							// A failed purchase, or one made after the helper was disposed, ends
							// the request and sends 0.
							if (purchaseHelper != null && !result.isFailure()) {
								Toast.makeText(getApplicationContext(), R.string.toast_thank_you, Toast.LENGTH_SHORT).show();
								// An unlock counts only when its developer payload equals its SKU;
								// querying the inventory again then reports 16 or 10 and stops the
								// service.
								if (info.getSku().equals("buy_unlock") && info.getDeveloperPayload().equals("buy_unlock")) {
									// Purchase was for unlock, query the inventory again
									purchaseHelper.queryInventoryAsync(inventoryListener);
								} else if (info.getSku().equals("donate_one_dollar") || info.getSku().equals("donate_two_dollars") || info.getSku().equals("donate_five_dollars") || info.getSku().equals("donate_ten_dollars")) {
									// Purchase was for a donation, so consume it
									purchaseHelper.consumeAsync(info, new BillingHelper.OnConsumeFinishedListener() {
										@Override
										public void onConsumeFinished(Purchase purchase, BillingResult result) {
											finishRequest();
										}
									});
								}
							} else finishRequest();
						}
					};

					// Start setup, then act on the requested action
					purchaseHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
						@Override
						public void onSetupFinished(BillingResult result) {
							if (result.isSuccess()) {
								if (action.equals("checkIfUnlocked")) {
									MiniMapUtils.logDebug("MiniMap.IabService", "Starting qIA");
									// Check if we have it unlocked
									purchaseHelper.queryInventoryAsync(inventoryListener);
								} else if (action.equals("startPurchase")) {
									// Purchase
									sendMessage(20);
								}
							} else {
								MiniMapUtils.logDebug("MiniMap.IabService", "Problem setting up In-app Billing: " + result);
								finishRequest();
							}
						}
					});
				}
			}).start();
		}
		// If the process is killed, the system restarts the service and hands back the last
		// intent.
		return START_REDELIVER_INTENT;
	}

	/**
	 * Sending 0 first lets clients unbind before the service stops itself.
	 */
	private void finishRequest() {
		sendMessage(0);
		stopSelf();
		inProgress = false;
	}

	private void sendMessage(int msgFlag) {
		// The try wraps the whole loop, so once a send throws, the clients after it get no
		// message.
		try {
			for (Messenger client : clients) {
				if (client != null) client.send(Message.obtain(null, msgFlag));
			}
		} catch (Exception e) {
			e.printStackTrace();
			MiniMapUtils.logError("MiniMap.IabService", "Error: " + e.getMessage());
		}
	}

	public static void addClient(Messenger client) {
		clients.add(client);
	}
	public static void removeClient(Messenger client) {
		clients.remove(client);
	}

	public static String getDeviceUuid(Context context) {
		UUID uuid = null;
		try {
			// A name-based UUID of "MM_" plus the Android ID, so the same device yields the same
			// string on every call; an encoding failure gives null.
			uuid = UUID.nameUUIDFromBytes(getDeviceSeed(context).getBytes("utf8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		return uuid.toString();
	}

	public static boolean matchesDeviceUuid(Context context, String checkedUuid) {
		UUID uuid = null;
		try {
			uuid = UUID.nameUUIDFromBytes(getDeviceSeed(context).getBytes("utf8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
		// A null checkedUuid never matches.
		return uuid.toString().equals(checkedUuid);
	}

	// True once more than 12 hours have passed since the given time
	public static boolean isExpired(long installTime) {
		// The second test handles overflow: if installTime is near Long.MAX_VALUE, the sum wraps
		// to a negative number and would pass the first test alone. Example: with installTime 0,
		// the result turns true once the time passes 43200000 ms.
		return System.currentTimeMillis() > installTime + 43200000 && System.currentTimeMillis() > installTime;
	}

	private static String getDeviceSeed(Context context) {
		// Seed for the device UUID, built from the Android ID
		String s = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null Android ID becomes the string "MM_null" through concatenation.
		return "MM_" + s;
	}
}

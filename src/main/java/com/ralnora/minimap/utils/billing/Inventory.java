/*
 * Turns the owned map into one Purchase per sku with its payload; getPurchaseMap returns the live
 * map, not a copy.
 */
package com.ralnora.minimap.utils.billing;

import java.util.HashMap;
import java.util.Map;

/** The owned purchases, by sku. */
public class Inventory {
	private final Map<String, Purchase> purchaseMap = new HashMap<>();

	Inventory(Map<String, String> owned) {
		for (Map.Entry<String, String> entry : owned.entrySet()) {
			purchaseMap.put(entry.getKey(), new Purchase(entry.getKey(), entry.getValue()));
		}
	}

	public Map<String, Purchase> getPurchaseMap() {
		return purchaseMap;
	}
}

/*
 * Parses --store ID=PRICE,... into consumable ProductInfo records built from JSON, then hands the
 * whole list to IapClient.setProducts.
 */
package com.torvofen;

import iap.IapClient;
import iapdata.ProductInfo;
import java.util.ArrayList;
import org.json.JSONObject;

/**
 * The device's app store (the Samsung IAP stand-in): {@code --store ID=PRICE,...} lists the products
 * it offers (PRICE as shown, e.g. 1.99EUR). The store still answers unpaid: nothing is owned, and
 * payments end cancelled.
 */
final class HostStore {

	private HostStore() {
	}

	static void input(Phone phone, String name, String value) throws Exception {
		ArrayList<ProductInfo> products = new ArrayList<>();
		for (String entry : value.split(",")) {
			// Empty entries, such as the one after a trailing comma, are skipped.
			if (entry.isEmpty())
				continue;
			String[] kv = entry.split("=", 2);
			// mItemPrice keeps only digits and dots ("1.99EUR" becomes "1.99"), while
			// mItemPriceString keeps "1.99EUR" as shown; an entry without '=' throws.
			products.add(new ProductInfo(new JSONObject().put("mItemId", kv[0]).put("mType", "item").put("mConsumableYN", "Y")
					.put("mItemPrice", kv[1].replaceAll("[^0-9.]", "")).put("mItemPriceString", kv[1]).toString()));
		}
		IapClient.setProducts(products);
	}
}

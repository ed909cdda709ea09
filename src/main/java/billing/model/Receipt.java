/*
 * Turns a ReceiptInfo into an immutable value object, checking required fields before copying
 * them. The five copied fields drive JSON output, equality and hashing alike, so two receipts
 * built from the same data compare equal and share a hash code.
 */
package billing.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import data.PurchaseItem;
import purchase.ReceiptInfo;

public final class Receipt {
	private final String receiptId;

	static {
		new Date(1L);
	}

	private final String sku;
	private final ProductType itemType;
	private final Date purchaseDate;
	private final Date endDate;

	/**
	 * Sku and product type are checked for every receipt, but purchase date only for SUBSCRIPTION,
	 * so consumable or entitled receipts can carry a null purchase date.
	 */
	public Receipt(ReceiptInfo receipt) {
		PurchaseItem.requireValue(receipt.getSku(), "sku");
		PurchaseItem.requireValue(receipt.getProductType(), "productType");
		if (ProductType.SUBSCRIPTION == receipt.getProductType())
			PurchaseItem.requireValue(receipt.getPurchaseDate(),
					"purchaseDate");
		this.receiptId = receipt.getReceiptId();
		this.sku = receipt.getSku();
		this.itemType = receipt.getProductType();
		this.purchaseDate = receipt.getPurchaseDate();
		this.endDate = receipt.getEndDate();
	}

	public final ProductType getItemType() {
		return this.itemType;
	}

	/**
	 * Builds a new JSONObject on each call; with org.json, putting a null value removes the key,
	 * so a receipt without an id or end date simply lacks those keys.
	 */
	public final JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("receiptId", this.receiptId);
			json.put("sku", this.sku);
			json.put("itemType", this.itemType);
			json.put("purchaseDate", this.purchaseDate);
			json.put("endDate", this.endDate);
		} catch (JSONException e) {
		}
		return json;
	}

	/**
	 * Compares all five fields null-safely; itemType uses identity, which is enough for enum
	 * constants.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Receipt other = (Receipt) obj;
		if (this.sku == null) {
			if (other.sku != null)
				return false;
		} else if (!this.sku.equals(other.sku)) {
			return false;
		}
		if (this.receiptId == null) {
			if (other.receiptId != null)
				return false;
		} else if (!this.receiptId.equals(other.receiptId))
			return false;
		if (this.purchaseDate == null) {
			if (other.purchaseDate != null)
				return false;
		} else if (!this.purchaseDate.equals(other.purchaseDate))
			return false;
		if (this.itemType != other.itemType)
			return false;
		if (this.endDate == null) {
			if (other.endDate != null)
				return false;
		} else if (!this.endDate.equals(other.endDate)) {
			return false;
		}

		return true;
	}

	/**
	 * Uses the same fields as equals so equal receipts hash alike; with every field null the
	 * result is 1, 31, 961, 29791, 923521, then 28629151.
	 */
	@Override
	public final int hashCode() {
		int result = 1;
		result = 31 * result
				+ (this.endDate == null ? 0 : this.endDate.hashCode());
		result = 31 * result
				+ (this.itemType == null ? 0 : this.itemType.hashCode());
		result = 31 * result
				+ (this.purchaseDate == null ? 0 : this.purchaseDate.hashCode());
		result = 31 * result
				+ (this.receiptId == null ? 0 : this.receiptId.hashCode());
		result = 31 * result + (this.sku == null ? 0 : this.sku.hashCode());
		return result;
	}

	/**
	 * Pretty-prints the JSON with an indent of four spaces.
	 */
	@Override
	public final String toString() {
		try {
			return toJson().toString(4);
		} catch (JSONException e) {
		}
		return null;
	}
}

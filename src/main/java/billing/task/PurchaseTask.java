/*
 * Asks the billing service for purchases of one product type in the background and records the
 * bundle's status code and error string in the shared response. On code 0 it parses each
 * RESULT_LIST entry into a PurchaseItem, then hands status and list to the listener on the UI
 * thread.
 */
package billing.task;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.torvofen.R;

import data.PurchaseItem;
import data.ResponseStatus;
import service.BillingService;
import listener.PurchaseListener;

public final class PurchaseTask extends BaseTask {
	/**
	 * Filled in doInBackground and read in onPostExecute; AsyncTask runs these in that order.
	 */
	ArrayList<PurchaseItem> purchases = new ArrayList<PurchaseItem>();
	
	public PurchaseTask(Context context, BillingService service,
			String productType, boolean isTestMode, int apiVersion,
			String packageName, PurchaseListener listener) {
		super(context, service, isTestMode, apiVersion, packageName, listener);
		this.productType = productType;
	}

	private String productType;

	@Override
	protected final Object doInBackground(String[] params) {
		Boolean res = Boolean.valueOf(true);
		Bundle bundle = null;
		Context ctx = context;
		ResponseStatus resp = response;
		try {
			// A null bundle becomes code -1002 with the localized unknown-error string.
			bundle = service.getPurchases(apiVersion, packageName, productType);
			if (bundle != null) {
				resp.set(
						bundle.getInt("STATUS_CODE"),
						bundle.getString("ERROR_STRING"));
			}
			else {
				resp.set(
						-1002,
						ctx.getString(
								R.string.mids_sapps_pop_unknown_error_occurred));
			}
			// Any nonzero code is only logged, so the listener receives an empty list.
			if (resp.getCode() == 0) {
				if (bundle != null) {
					ArrayList<String> receipts = bundle
							.getStringArrayList("RESULT_LIST");
					if (receipts != null) {
						for (String str : receipts) {
							PurchaseItem purchase = new PurchaseItem();
							// A bad entry is still added, keeping only the fields set before the
							// exception; with one valid and one non-JSON entry the list holds two
							// items.
							try {
								JSONObject json = new JSONObject(str);
								Log.i("b", json.toString(4));
								purchase.setPurchaseId(json.optString("mPurchaseId"));
					            purchase.setStatusString(json.optString("mStatusString"));
					            purchase.setStatusCode(json.optInt("mStatusCode"));
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
							purchases.add(purchase);
						}
					} else {
						Log.i("c", "Bundle Value 'RESULT_LIST' is null.");
					}
				}
			} else {
				Log.e("c", "Error : " + resp.getMessage());
			}
		} catch(Exception e) {
			resp.set(
					-1002,
					ctx.getString(
							R.string.mids_sapps_pop_unknown_error_occurred));
			e.printStackTrace();
			res =  Boolean.valueOf(false);
		}
		return res;
	}

	/**
	 * Called even after failure, so receivers must check the status code.
	 */
	@Override
	protected final void onPostExecute(Object ret) {
		listener.onResult(response, purchases);
	}
}

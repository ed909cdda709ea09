/*
 * Marks an order in the JSON string AppState.googlePlayIabPaymentsMemory as processed. It parses
 * the whole string, sets successfullyProcessedOnServer on that order's object, writes the
 * serialised JSON back and then saves preferences, all inside one static synchronized method so
 * two marks made through this class can't interleave. An unknown order id or an unparsable string
 * throws JSONException before the write-back, which leaves the string untouched while preferences
 * are still saved.
 */
package orders;

import com.torvofen.AppState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's store of Google Play payments: AppState.googlePlayIabPaymentsMemory, JSON keyed by
 * order id, each value holding successfullyProcessedOnServer, as BillingManager keeps the Samsung
 * payments.
 */
public final class OrderTracker {
    private OrderTracker() {
    }

    /**
     * Sets the processed flag for a stored order once the server confirmed it (reply "!10_"). An
     * unknown order leaves the memory unchanged.
     */
    public static synchronized void markProcessed(String orderId) {
        try {
            JSONObject existingData = new JSONObject(AppState.googlePlayIabPaymentsMemory);
            JSONObject jsonDataObj = existingData.getJSONObject(orderId);
            jsonDataObj.put("successfullyProcessedOnServer", true);
            existingData.put(orderId, jsonDataObj);
            AppState.googlePlayIabPaymentsMemory = existingData.toString();
        } catch (JSONException e) { /*unable to load memory back to preferences*/ }

        AppState.savePreferences();
    }
}

/*
 * Updates one order's object inside the JSON string in AppState.amazonIapPaymentsMemory, and keeps
 * the user id the server reported. Each update parses the whole string, changes that order's
 * object, writes the serialised JSON back and then saves preferences. All methods are static
 * synchronized, so two updates made through this class never interleave. An order id that isn't
 * stored, or a string that doesn't parse, throws JSONException before the write-back, so the
 * string stays as it was, yet savePreferences still runs.
 */
package orders;

import com.torvofen.AppState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's store of Amazon payments: AppState.amazonIapPaymentsMemory, JSON keyed by order id,
 * each value holding successfullyProcessedOnServer and the server's fulfillmentState, as
 * BillingManager keeps the Samsung payments. Written from the "!11_" reply.
 */
public final class AmazonOrderTracker {
    /** The Amazon user the server links the licences to; null until a reply names one. */
    static String currentUserId = null;

    private AmazonOrderTracker() {
    }

    /** Keeps the Amazon user id the server reported. */
    public static synchronized void setUserId(String userId) {
        currentUserId = userId;
    }

    /** Records the fulfilment state the server gave for a stored order; null records nothing. */
    public static synchronized void setFulfillmentState(String orderId, String fulfillmentState) {
        try {
            JSONObject existingData = new JSONObject(AppState.amazonIapPaymentsMemory);
            JSONObject jsonDataObj = existingData.getJSONObject(orderId);
            // putOpt skips a null value, so a null state keeps any fulfillmentState stored
            // earlier.
            jsonDataObj.putOpt("fulfillmentState", fulfillmentState);
            existingData.put(orderId, jsonDataObj);
            AppState.amazonIapPaymentsMemory = existingData.toString();
        } catch (JSONException e) { /*unable to load memory back to preferences*/ }

        AppState.savePreferences();
    }

    /** Sets the processed flag for a stored order. An unknown order leaves the memory unchanged. */
    public static synchronized void markProcessed(String orderId) {
        try {
            JSONObject existingData = new JSONObject(AppState.amazonIapPaymentsMemory);
            JSONObject jsonDataObj = existingData.getJSONObject(orderId);
            jsonDataObj.put("successfullyProcessedOnServer", true);
            existingData.put(orderId, jsonDataObj);
            AppState.amazonIapPaymentsMemory = existingData.toString();
        } catch (JSONException e) { /*unable to load memory back to preferences*/ }

        AppState.savePreferences();
    }
}

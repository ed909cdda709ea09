/*
 * Wraps an in-app-purchase client and keeps a JSON ledger of purchases in the shared string
 * AppState.samsungAppsIapPaymentsMemory, keyed by each purchase's Base64-decoded pass-through
 * parameter. Purchases enter the ledger through recordPurchase. sendPendingToServer uploads the
 * entries not yet flagged as processed, and markProcessed sets that flag on one entry.
 * purchaseItem first consumes server-processed purchases of the same item and then starts payment
 * through launchPurchase. The client callbacks feed their results back into these static ledger
 * methods.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import codec.Base64Codec;
import codec.InvalidBase64Exception;

import com.torvofen.AppState;
import com.torvofen.BabyPhone;
import com.torvofen.SessionController;
import com.torvofen.PaymentMessageHandler;
import com.torvofen.R;
import com.torvofen.BabyPhoneProgressDialogFragment;

import iap.IapClient;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BillingManager {
    /**
     * Null below API level 23 and after release(); every instance method checks it before use.
     */
    private IapClient billingClient = null;
    Context context;

    // Set while a purchase is running so the next queryPurchases call is skipped
    boolean queryInFlight = false;
    /**
     * Set by PendingPurchasesCallback when the owned-list query returns an error code. Nothing
     * shown resets it, so from then on queryPurchases never queries again for this manager.
     */
    boolean queryFailed = false;

    /**
     * Context and client are created and connected only on API level 23 and above. Below that both
     * stay null, so getItemList posts a failure message and the purchase methods do nothing.
     */
    public BillingManager(BabyPhone phone) {
        if (Build.VERSION.SDK_INT >= 23) {
            context = phone.getApplicationContext();
            billingClient = IapClient.getInstance(context);
            billingClient.connect();
        }
    }

    /**
     * Callbacks still pending after this fall back to AppState.appContext when they need a
     * context.
     */
    public final void release() {
        context = null;
        billingClient = null;
    }

    /**
     * Keeps only six fields of the purchase JSON and stores them Base64-encoded under the decoded
     * pass-through key. A missing field, bad Base64 or encoding failure leaves the ledger
     * unchanged, but preferences are still saved.
     */
    public static void recordPurchase(String resultJson) {
        synchronized (AppState.samsungAppsIapPaymentsMemory) {
            try {
                JSONObject samsungAppsIapPayments = new JSONObject(AppState.samsungAppsIapPaymentsMemory);

                JSONObject jsonData = new JSONObject();
                JSONObject resultJsonObj = new JSONObject(resultJson);
                jsonData.put("mItemId", resultJsonObj.getString("mItemId"));
                jsonData.put("mType", resultJsonObj.getString("mType"));
                jsonData.put("mConsumableYN", resultJsonObj.getString("mConsumableYN"));
                jsonData.put("mPaymentId", resultJsonObj.getString("mPaymentId"));
                jsonData.put("mPurchaseId", resultJsonObj.getString("mPurchaseId"));
                jsonData.put("mPassThroughParam", resultJsonObj.getString("mPassThroughParam"));

                // Keys are decoded text, so a pass-through sent as "YWJj" is stored under "abc",
                // matching how PendingPurchasesCallback decodes owned products.
                String unencodedPassThroughParam = new String(Base64Codec.decode(jsonData.getString("mPassThroughParam")), "UTF-8");
                // An existing entry is left as it is, so a purchase already marked processed is
                // not reset to false when it is reported again.
                if (!samsungAppsIapPayments.has(unencodedPassThroughParam)) {
                    JSONObject innerJsonData = new JSONObject();
                    innerJsonData.put("successfullyProcessedOnServer", false);
                    innerJsonData.put("jsonDataBase64", Base64Codec.encode(jsonData.toString().getBytes("UTF-8")));
                    samsungAppsIapPayments.put(unencodedPassThroughParam, innerJsonData);
                }
                AppState.samsungAppsIapPaymentsMemory = samsungAppsIapPayments.toString();

            } catch (JSONException e) {
                e.getMessage();
            } catch (InvalidBase64Exception e) {
                e.getMessage();
            } catch (UnsupportedEncodingException e) {
                e.getMessage();
            }
        }
        AppState.savePreferences();
    }

    /**
     * Loads deviceUID from default SharedPreferences if it is not yet in memory. Nothing is sent
     * when it is empty, or when it is not a valid UUID (UUID.fromString throws
     * IllegalArgumentException, caught below).
     */
    public static void sendPendingToServer(Context context) {
        if (AppState.deviceUID == null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            AppState.deviceUID = sharedPreferences.getString("deviceUID", "");
        }
        if (!AppState.deviceUID.equals("")) {
            try {
                // Parsed only to check the format; the original string is what goes into the
                // message.
                UUID uuid = UUID.fromString(AppState.deviceUID);
                JSONObject whatToSend = new JSONObject();

                try {
                    // Works on a parsed copy, so removing the flag below never touches the stored
                    // ledger.
                    JSONObject samsungAppsIapPayments = new JSONObject(AppState.samsungAppsIapPaymentsMemory);
                    JSONArray purchasesKeys = samsungAppsIapPayments.names();
                    if (purchasesKeys != null) {
                        for (int i = 0; i < purchasesKeys.length(); i++) {
                            JSONObject jsonDataObj = samsungAppsIapPayments.getJSONObject(purchasesKeys.getString(i));
                            boolean successfullyProcessedOnServer = jsonDataObj.getBoolean("successfullyProcessedOnServer");
                            if (!successfullyProcessedOnServer) {
                                // The flag is stripped, so each key is sent with only its
                                // jsonDataBase64.
                                jsonDataObj.remove("successfullyProcessedOnServer");
                                whatToSend.put(purchasesKeys.getString(i), jsonDataObj);
                            }
                        }
                    }
                } catch (JSONException e) {
                    //unable to load memory back to preferences
                }

                // Payload is "12_" + deviceUID + "_" + Base64 of {key: {jsonDataBase64: …}} for
                // every unprocessed entry. When all entries are processed, nothing is created. The
                // handler reference is not kept.
                if (whatToSend.length() > 0) {
                    whatToSend.toString();
                    try {
                        PaymentMessageHandler paymentMessageHandler = new PaymentMessageHandler(context, "12_" + AppState.deviceUID + "_" + Base64Codec.encode(whatToSend.toString().getBytes("UTF-8")));
                    } catch (UnsupportedEncodingException e) {
                        e.getMessage();
                    }
                }
            } catch (IllegalArgumentException e) {
                e.getMessage();
            }
        }
    }

    /**
     * The argument must be a ledger key, that is a decoded pass-through, not an mPurchaseId. An
     * unknown key throws JSONException and nothing changes, though preferences are still saved.
     */
    public static void markProcessed(String purchaseId) {
        synchronized (AppState.samsungAppsIapPaymentsMemory) {
            JSONObject existingData = null;
            try {
                existingData = new JSONObject(AppState.samsungAppsIapPaymentsMemory);
                JSONObject jsonDataObj = existingData.getJSONObject(purchaseId);
                jsonDataObj.put("successfullyProcessedOnServer", true);
                existingData.put(purchaseId, jsonDataObj);
                AppState.samsungAppsIapPaymentsMemory = existingData.toString();
            } catch (JSONException e) { /*unable to load memory back to preferences*/ }
        }

        AppState.savePreferences();
    }

    /**
     * args pass unchanged to ItemListCallback, which returns them in its success message 45.
     */
    public final void getItemList(BabyPhone phone, Object[] args) {
        if (billingClient != null) {
            billingClient.getProductList(new ItemListCallback(phone, args));
        } else {
            SessionController.postMessage(
                    45,
                    new Object[]{"get_item_list_failed_because_sdk_too_low"},
                    false
            );
        }
    }

    /**
     * Shows progress dialog 1007, which PurchaseCallback dismisses. It collects server-processed
     * ledger entries whose mItemId equals itemId, ignoring case. Those entries are consumed before
     * paying again; with none, payment starts at once. A null itemId skips the ledger scan and
     * goes straight to payment.
     */
    public final void purchaseItem(final BabyPhone phone, final String itemId, final String passThrough) {
        if (billingClient != null) {
            String title = AppState.getStringResource(R.string.PROGRESS_Please_Wait);
            String message = AppState.getStringResource(R.string.PROGRESS_Processing);
            BabyPhoneProgressDialogFragment.showProgressDialog(phone, 1007, title, message, false);

            ArrayList activeItems = new ArrayList();
            if (itemId != null) {
                synchronized (AppState.samsungAppsIapPaymentsMemory) {
                    try {
                        JSONObject samsungAppsIapPayments = new JSONObject(AppState.samsungAppsIapPaymentsMemory);
                        JSONArray purchasesKeys = samsungAppsIapPayments.names();
                        if (purchasesKeys != null) {
                            for (int i = 0; i < purchasesKeys.length(); i++) {
                                JSONObject jsonDataObj = samsungAppsIapPayments.getJSONObject(purchasesKeys.getString(i));
                                boolean successfullyProcessedOnServer = jsonDataObj.getBoolean("successfullyProcessedOnServer");
                                if (successfullyProcessedOnServer) {
                                    String jsonDataBase64 = jsonDataObj.getString("jsonDataBase64");
                                    String jsonDataUnencodedJSON = new String(Base64Codec.decode(jsonDataBase64), "UTF-8");
                                    JSONObject jsonDataObjFinal = new JSONObject(jsonDataUnencodedJSON);

                                    if (itemId.equalsIgnoreCase(jsonDataObjFinal.getString("mItemId"))) {
                                        activeItems.add(jsonDataObjFinal);
                                    }
                                }
                            }
                        }
                    } catch (JSONException | UnsupportedEncodingException | InvalidBase64Exception e) {
                        //unable to load memory back
                    }
                }
            }

            // With two matches this gives "p1,p2". An entry without mPurchaseId is skipped.
            String purchaseIds = "";
            for (Object activeItem : activeItems) {
                JSONObject jsonDataObjFinal = (JSONObject) activeItem;
                try {
                    String purchaseId = jsonDataObjFinal.getString("mPurchaseId");

                    if (purchaseIds.length() > 0) {
                        purchaseIds += ",";
                    }
                    purchaseIds += purchaseId;
                } catch (JSONException e) {
                    e.getMessage();
                }
            }
            if (purchaseIds.length() > 0) {
                // PurchaseQueryCallback starts the payment whether consumption succeeded or not.
                billingClient.consumeItems(purchaseIds, new PurchaseQueryCallback(this, phone, itemId, passThrough));
            } else {
                launchPurchase(phone, itemId, passThrough);
            }
        }
    }

    /**
     * Shows no dialog itself. PurchaseCallback still dismisses dialog 1007 on a non-null status.
     */
    public final void launchPurchase(final BabyPhone phone, final String itemId, final String passThrough) {
        if (billingClient != null) {
            queryInFlight = true;
            billingClient.startPayment(itemId, passThrough, new PurchaseCallback(this, phone));
        }
    }

    /**
     * Each call either clears the flag set by launchPurchase or, unless a query has failed, asks
     * for the owned list. After one purchase, the next call is skipped and the one after it
     * queries.
     */
    public final void queryPurchases() {
        if (queryInFlight) {
            queryInFlight = false;
        } else {
            if (!queryFailed) {
                if (billingClient != null) {
                    billingClient.getOwnedList(new PendingPurchasesCallback(this));
                }
            }
        }
    }
}

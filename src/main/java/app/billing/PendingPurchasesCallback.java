/*
 * Handles the owned-products result requested by queryPurchases. An error code sets queryFailed,
 * which stops later queries. On success it records each owned product in the ledger and sends
 * unprocessed entries to the server. It then prunes server-processed entries whose products are no
 * longer owned, and saves preferences.
 */
package app.billing;

import codec.Base64Codec;
import codec.InvalidBase64Exception;

import com.torvofen.AppState;

import iapdata.OwnedProduct;
import iapdata.ResponseStatus;
import iaplistener.OwnedListListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PendingPurchasesCallback implements OwnedListListener {
    final BillingManager manager;

    PendingPurchasesCallback(BillingManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onOwnedListReceived(ResponseStatus status, ArrayList results) {
        if (status != null) {
            int errorCode = status.getErrorCode();
            if (errorCode != 0) {
                // Nothing is recorded or saved on this path.
                manager.queryFailed = true;
            } else {
                if (results != null) {
                    // recordPurchase keeps existing entries unchanged, so repeated queries do not
                    // reset processed flags.
                    for (Object result : results) {
                        BillingManager.recordPurchase(((OwnedProduct) result).getJson());
                    }
                    // release() clears the manager's context; a result arriving after it uses the app's.
                    BillingManager.sendPendingToServer(manager.context != null ? manager.context : AppState.appContext);

                    synchronized (AppState.samsungAppsIapPaymentsMemory) {
                        try {
                            int queryResultCount = results.size();

                            // Pass-through params of products still owned, decoded as the stored
                            // keys are. A processed stored key missing from this list gets removed.
                            ArrayList queryPassThroughList = new ArrayList();
                            // One product with bad Base64 throws and aborts the whole pruning
                            // step. The ledger then stays as recordPurchase left it.
                            for (Object queryResult : results) {
                                OwnedProduct queryResultItem = (OwnedProduct) queryResult;
                                String passThroughParam = queryResultItem.getPassThroughParam();
                                if (passThroughParam != null) {
                                    queryPassThroughList.add(new String(Base64Codec.decode(passThroughParam), "UTF-8"));
                                }
                            }

                            JSONObject paymentSharedPreferences = new JSONObject(AppState.samsungAppsIapPaymentsMemory);
                            // names() returns a separate array, so removing keys inside the loop
                            // does not shift the iteration.
                            JSONArray preferenceResultNames = paymentSharedPreferences.names();

                            // Drop entries already processed on the server that are no longer owned
                            if (preferenceResultNames != null) {
                                for (int m = 0; m < preferenceResultNames.length(); m++) {
                                    JSONObject jsonDataObj = paymentSharedPreferences.getJSONObject(preferenceResultNames.getString(m));
                                    boolean successfullyProcessedOnServer = jsonDataObj.getBoolean("successfullyProcessedOnServer");

                                    // Unprocessed entries stay even when they are not owned, so
                                    // they can still be sent. With processed keys "a" and "b" and
                                    // only "a" owned, "b" is removed.
                                    if (successfullyProcessedOnServer && !queryPassThroughList.contains(preferenceResultNames.getString(m))) {
                                        preferenceResultNames.getString(m);
                                        paymentSharedPreferences.remove(preferenceResultNames.getString(m));
                                    }
                                }
                            }
                            AppState.samsungAppsIapPaymentsMemory = paymentSharedPreferences.toString();

                        } catch (JSONException | InvalidBase64Exception | UnsupportedEncodingException e) {
                            //unable to load memory back to preferences
                        }
                    }
                    // Runs even when parsing above failed, saving whatever the memory string
                    // holds.
                    AppState.savePreferences();
                }
            }
        }
    }
}

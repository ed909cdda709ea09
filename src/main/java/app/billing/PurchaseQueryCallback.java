/*
 * Continues purchaseItem after earlier purchases of the item have been consumed. It reads nothing
 * from the status and starts payment with the saved item and pass-through.
 */
package app.billing;

import com.torvofen.BabyPhone;

import iapdata.ResponseStatus;
import iaplistener.ConsumeListener;

final class PurchaseQueryCallback implements ConsumeListener {
    final BillingManager manager;
    final BabyPhone phone;
    final String itemId;
    final String passThrough;

    PurchaseQueryCallback(final BillingManager manager, final BabyPhone phone, final String itemId, final String passThrough) {
        this.manager = manager;
        this.phone = phone;
        this.itemId = itemId;
        this.passThrough = passThrough;
    }

    @Override
    public final void onConsumeFinished(ResponseStatus status) {
        if (status != null) {
            status.getErrorCode();
        }
        // Runs for success, failure and a null status alike.
        manager.launchPurchase(phone, itemId, passThrough);
    }
}

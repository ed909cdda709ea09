/*
 * Handles the end of a payment started by launchPurchase. For any non-null status it dismisses
 * progress dialog 1007. An error code shows a warning alert. Success records the purchase, posts
 * success message 70 and uploads pending entries to the server.
 */
package app.billing;

import com.torvofen.AppState;
import com.torvofen.BabyPhone;
import com.torvofen.R;
import com.torvofen.BabyPhoneProgressDialogFragment;
import com.torvofen.SessionController;

import iapdata.PurchaseResult;
import iapdata.ResponseStatus;
import iaplistener.PaymentListener;

final class PurchaseCallback implements PaymentListener {
    final BillingManager manager;
    final BabyPhone phone;

    PurchaseCallback(final BillingManager manager, final BabyPhone phone) {
        this.manager = manager;
        this.phone = phone;
    }

    @Override
    public final void onPaymentFinished(ResponseStatus status, PurchaseResult result) {
        if (status != null) {
            // A null status leaves the dialog showing and posts nothing.
            BabyPhoneProgressDialogFragment.dismissProgressDialog(phone, 1007);
            int errorCode = status.getErrorCode();
            if (errorCode != 0) {
                SessionController.postMessage(
                        38,
                        new String[]{
                                phone.getString(R.string.ALERTDIALOG_Title_Warning),
                                phone.getString(R.string.ALERT_BUY_LICENSE_SAMSUNG_IAP_PAYMENT_CANCELLED_OR_UNAVAILABE)
                        },
                        false
                );
            } else {
                if (result != null) {
                    String resultJson = result.getJson();
                    // Recorded before sending, so the new purchase is part of the upload.
                    BillingManager.recordPurchase(resultJson);
                    // The success text has one store name replaced with another before it is
                    // shown.
                    SessionController.postMessage(
                            70,
                            new String[]{
                                    phone.getString(R.string.ALERT_BUY_LICENSE_SUCCESSFUL_Title),
                                    phone.getString(R.string.ALERT_BUY_LICENSE_SUCCESSFUL_Message).replace("Google", "SamsungApps") + "\n\n" + phone.getString(R.string.ALERT_BUY_LICENSE_SHARE_LICENSE_NUMBER_OWN_DEVICES)
                            },
                            false
                    );
                    // release() clears the manager's context; a result arriving after it uses the app's.
                    BillingManager.sendPendingToServer(manager.context != null ? manager.context : AppState.appContext);
                }
            }
        }
    }
}

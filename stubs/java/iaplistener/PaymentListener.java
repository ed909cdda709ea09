package iaplistener;

import iapdata.PurchaseResult;
import iapdata.ResponseStatus;

/*
 * Stand-in for the Samsung In-App Purchase SDK's payment listener (the SDK is not served).
 * The result is null unless the payment went through.
 */
public interface PaymentListener {
    void onPaymentFinished(ResponseStatus status, PurchaseResult result);
}

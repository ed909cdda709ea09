package listener;

import billing.task.TaskCallback;

/*
 * Stand-in for the billing SDK's purchase-list listener (the SDK is not served); PurchaseTask
 * hands its result to it through TaskCallback.onResult.
 */
public interface PurchaseListener extends TaskCallback {
}

/*
 * Receives a finished task's status and the items it collected.
 */
package billing.task;

import java.util.ArrayList;

import data.PurchaseItem;
import data.ResponseStatus;

public abstract interface TaskCallback {

	public abstract void onResult(ResponseStatus status,
			ArrayList<? extends PurchaseItem> items);
}

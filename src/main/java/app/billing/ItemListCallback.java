/*
 * Receives the product-list result requested by getItemList and reports it through
 * SessionController. On an error code it posts message 45 with "error" and an alert message 38
 * with an error title and text. On success it posts 45 with "success", the caller's args and each
 * product's JSON.
 */
package app.billing;

import com.torvofen.BabyPhone;
import com.torvofen.SessionController;
import com.torvofen.R;

import iapdata.ProductInfo;
import iapdata.ResponseStatus;
import iaplistener.ProductListListener;

import java.util.ArrayList;

final class ItemListCallback implements ProductListListener {
    final Object[] args;
    final BabyPhone phone;

    ItemListCallback(BabyPhone phone, Object[] args) {
        this.args = args;
        this.phone = phone;
    }

    @Override
    public final void onProductListReceived(ResponseStatus status, ArrayList rawItemList) {
        // A null status, or a success with a null list, posts no message at all.
        if (status != null) {
            int errorCode = status.getErrorCode();
            // Any non-zero code counts as failure.
            if (errorCode != 0) {
                SessionController.postMessage(
                        45,
                        new Object[]{"error"},
                        false
                );

                SessionController.postMessage(
                        38,
                        new String[]{
                                phone.getString(R.string.ALERTDIALOG_Title_Error),
                                phone.getString(R.string.ALERT_BUY_LICENSE_SAMSUNG_IAP_INIT_FAILED) + "\n\nRetrieving Item List Failed"
                        },
                        false
                );

            } else {
                if (rawItemList != null) {
                    ArrayList itemIdList = new ArrayList();

                    // Each product goes on as its JSON (mItemId, mItemPrice, mItemPriceString),
                    // which case 44 parses. Each entry must be a ProductInfo, or the cast throws.
                    for (Object rawItem : rawItemList) {
                        itemIdList.add(((ProductInfo) rawItem).getJson());
                    }

                    SessionController.postMessage(
                            45,
                            new Object[]{"success", args, itemIdList},
                            false
                    );

                }
            }
        }
    }
}

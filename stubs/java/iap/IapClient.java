package iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import iapdata.OwnedProduct;
import iapdata.ProductInfo;
import iapdata.PurchaseResult;
import iapdata.ResponseStatus;
import iaplistener.ConsumeListener;
import iaplistener.OwnedListListener;
import iaplistener.PaymentListener;
import iaplistener.ProductListListener;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Stand-in for the Samsung In-App Purchase SDK's client (Galaxy Store billing), which is not
 * served. It keeps the store's side in memory: the product list and the items this device owns.
 * It answers unpaid: the product list is empty, nothing is owned, and every payment ends
 * cancelled. Only a test's own call (setProducts, setOwnedProducts, setPaymentsAccepted) sets
 * another answer. Results reach the listeners on the main thread, as the SDK's do.
 */
public final class IapClient {
    public static final int ERROR_NONE = 0;
    public static final int ERROR_PAYMENT_CANCELLED = 1;
    public static final int ERROR_NOT_CONNECTED = -1;
    public static final int ERROR_ITEM_UNAVAILABLE = -2;
    public static final int ERROR_ITEM_NOT_OWNED = -3;

    private static IapClient instance;
    private static final ArrayList<ProductInfo> products = new ArrayList<>();
    private static final ArrayList<OwnedProduct> owned = new ArrayList<>();
    private static boolean paymentsAccepted = false;

    private boolean connected = false;

    private IapClient() {
    }

    public static synchronized IapClient getInstance(Context context) {
        if (instance == null) {
            instance = new IapClient();
        }
        return instance;
    }

    /** For tests: the products the store offers. */
    public static synchronized void setProducts(ArrayList<ProductInfo> list) {
        products.clear();
        if (list != null) {
            products.addAll(list);
        }
    }

    /** For tests: the items the store reports as owned. */
    public static synchronized void setOwnedProducts(ArrayList<OwnedProduct> list) {
        owned.clear();
        if (list != null) {
            owned.addAll(list);
        }
    }

    /** For tests: whether a payment goes through (true) or ends cancelled (false, the default). */
    public static synchronized void setPaymentsAccepted(boolean accepted) {
        paymentsAccepted = accepted;
    }

    public void connect() {
        connected = true;
    }

    public void getProductList(final ProductListListener listener) {
        final ResponseStatus status;
        final ArrayList list;
        synchronized (IapClient.class) {
            status = new ResponseStatus(connected ? ERROR_NONE : ERROR_NOT_CONNECTED);
            list = connected ? new ArrayList<>(products) : null;
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onProductListReceived(status, list);
            }
        });
    }

    public void getOwnedList(final OwnedListListener listener) {
        final ResponseStatus status;
        final ArrayList list;
        synchronized (IapClient.class) {
            status = new ResponseStatus(connected ? ERROR_NONE : ERROR_NOT_CONNECTED);
            list = connected ? new ArrayList<>(owned) : null;
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onOwnedListReceived(status, list);
            }
        });
    }

    /** Consumes the owned items with these purchase ids (comma-separated). */
    public void consumeItems(String purchaseIds, final ConsumeListener listener) {
        int code = connected ? ERROR_NONE : ERROR_NOT_CONNECTED;
        if (connected) {
            synchronized (IapClient.class) {
                for (String purchaseId : purchaseIds.split(",")) {
                    OwnedProduct found = null;
                    for (OwnedProduct product : owned) {
                        if (purchaseId.equals(field(product.getJson(), "mPurchaseId"))) {
                            found = product;
                            break;
                        }
                    }
                    if (found != null) {
                        owned.remove(found);
                    } else {
                        code = ERROR_ITEM_NOT_OWNED;
                    }
                }
            }
        }
        final ResponseStatus status = new ResponseStatus(code);
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(status);
            }
        });
    }

    /**
     * Pays for one item. Unless a test accepts payments, the payment ends cancelled. An accepted
     * payment of an offered item becomes an owned item carrying the pass-through param.
     */
    public void startPayment(String itemId, String passThroughParam, final PaymentListener listener) {
        int code = connected ? ERROR_PAYMENT_CANCELLED : ERROR_NOT_CONNECTED;
        PurchaseResult result = null;
        if (connected) {
            synchronized (IapClient.class) {
                if (paymentsAccepted) {
                    code = ERROR_ITEM_UNAVAILABLE;
                    for (ProductInfo product : products) {
                        if (itemId != null && itemId.equals(product.getItemId())) {
                            try {
                                JSONObject purchase = new JSONObject();
                                purchase.put("mItemId", itemId);
                                purchase.put("mType", String.valueOf(field(product.getJson(), "mType")));
                                purchase.put("mConsumableYN", String.valueOf(field(product.getJson(), "mConsumableYN")));
                                purchase.put("mPaymentId", UUID.randomUUID().toString());
                                purchase.put("mPurchaseId", UUID.randomUUID().toString());
                                purchase.put("mPassThroughParam", passThroughParam);
                                owned.add(new OwnedProduct(purchase.toString()));
                                result = new PurchaseResult(purchase.toString());
                                code = ERROR_NONE;
                            } catch (JSONException e) {
                                code = ERROR_ITEM_UNAVAILABLE;
                            }
                            break;
                        }
                    }
                }
            }
        }
        final ResponseStatus status = new ResponseStatus(code);
        final PurchaseResult purchaseResult = result;
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onPaymentFinished(status, purchaseResult);
            }
        });
    }

    private void deliver(Runnable result) {
        new Handler(Looper.getMainLooper()).post(result);
    }

    private static String field(String json, String name) {
        try {
            JSONObject object = new JSONObject(json);
            return object.has(name) ? object.getString(name) : null;
        } catch (JSONException e) {
            return null;
        }
    }
}

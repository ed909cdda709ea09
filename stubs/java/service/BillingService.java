package service;

import android.os.Bundle;

import java.util.ArrayList;

/*
 * Stand-in for the billing SDK's bound billing service (the SDK is not served). getPurchases
 * answers as a store would for this device: status 0 and the purchases it holds, which are none.
 * Only a test's own call (setPurchases) sets another answer.
 */
public class BillingService {
    private static final ArrayList<String> purchases = new ArrayList<>();

    /** For tests: the purchases (one JSON text each) the service reports. */
    public static synchronized void setPurchases(ArrayList<String> list) {
        purchases.clear();
        if (list != null) {
            purchases.addAll(list);
        }
    }

    public Bundle getPurchases(int apiVersion, String packageName, String productType) {
        Bundle bundle = new Bundle();
        bundle.putInt("STATUS_CODE", 0);
        bundle.putString("ERROR_STRING", "");
        synchronized (BillingService.class) {
            bundle.putStringArrayList("RESULT_LIST", new ArrayList<>(purchases));
        }
        return bundle;
    }
}

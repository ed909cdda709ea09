package service;

import android.os.Bundle;

import java.util.ArrayList;

/*
 * Stand-in for the billing SDK's bound billing service (the SDK is not served). getPurchases
 * answers as a store would for an unpaid device: status 0 and no purchases.
 */
public class BillingService {
    public Bundle getPurchases(int apiVersion, String packageName, String productType) {
        Bundle bundle = new Bundle();
        bundle.putInt("STATUS_CODE", 0);
        bundle.putString("ERROR_STRING", "");
        bundle.putStringArrayList("RESULT_LIST", new ArrayList<String>());
        return bundle;
    }
}

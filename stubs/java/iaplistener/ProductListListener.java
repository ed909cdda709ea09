package iaplistener;

import iapdata.ResponseStatus;

import java.util.ArrayList;

/*
 * Stand-in for the Samsung In-App Purchase SDK's product-list listener (the SDK is not served).
 * The list holds iapdata.ProductInfo entries.
 */
public interface ProductListListener {
    void onProductListReceived(ResponseStatus status, ArrayList productList);
}

package iaplistener;

import iapdata.ResponseStatus;

import java.util.ArrayList;

/*
 * Stand-in for the Samsung In-App Purchase SDK's owned-list listener (the SDK is not served).
 * The list holds iapdata.OwnedProduct entries.
 */
public interface OwnedListListener {
    void onOwnedListReceived(ResponseStatus status, ArrayList ownedList);
}

package iaplistener;

import iapdata.ResponseStatus;

/*
 * Stand-in for the Samsung In-App Purchase SDK's consume listener (the SDK is not served).
 */
public interface ConsumeListener {
    void onConsumeFinished(ResponseStatus status);
}

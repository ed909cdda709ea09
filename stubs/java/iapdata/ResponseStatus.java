package iapdata;

/*
 * Stand-in for the Samsung In-App Purchase SDK's result status (the SDK is not served).
 * Error code 0 means success; the other codes are listed in iap.IapClient.
 */
public final class ResponseStatus {
    private final int errorCode;

    public ResponseStatus(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

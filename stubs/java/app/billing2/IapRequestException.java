package app.billing2;

/*
 * Stand-in for the Samsung In-App Purchase SDK's "request already in progress" exception (the SDK
 * is not served); thrown by IapRequestLock.beginRequest.
 */
public class IapRequestException extends Exception {
    public IapRequestException(String message) {
        super(message);
    }
}

package iap;

/*
 * Stand-in for the Samsung In-App Purchase SDK's "open the store's settings" action (the SDK is
 * not served); app.billing2.AppDetailsLauncher implements it.
 */
public interface SettingsAction {
    void openAppDetails();
}

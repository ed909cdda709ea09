/*
 * Opens the system app-details settings screen for one fixed package. The calling activity is
 * finished right after the launch.
 */
package app.billing2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import iap.SettingsAction;

public final class AppDetailsLauncher implements SettingsAction {
    public final Activity activity;

    public AppDetailsLauncher(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void openAppDetails() {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.parse("package:com.sec.android.app.samsungapps"));
        Activity activity = this.activity;
        // The activity finishes right after this call, so it does not stay on the back stack
        // behind the settings screen.
        activity.startActivityForResult(intent, 3);
        activity.finish();
    }
}

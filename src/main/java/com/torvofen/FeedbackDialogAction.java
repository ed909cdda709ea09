/*
 * Dialog click handler whose target is a DialogHelper or a Vector, depending on the action code.
 * Actions 0 and 1 open a chooser for an email to the feature-request address, with the installed
 * version and language appended to the body. Action 2 opens the system request to ignore battery
 * optimizations for this package. Any other action records the clicked index in the Vector.
 */
package com.torvofen;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.Vector;

final class FeedbackDialogAction implements DialogInterface.OnClickListener {
    public final int action;
    /**
     * The target must be a DialogHelper for actions 0 to 2 and a Vector otherwise. A mismatch
     * throws ClassCastException in actions 0 and 1 and in the default branch; in action 2 the
     * exception is caught.
     */
    final Object target;

    public FeedbackDialogAction(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int action2 = action;
        Object owner = target;
        switch (action2) {
            case 0:
                Intent intent2 = new Intent("android.intent.action.SENDTO");
                // This SENDTO intent with a bare mailto URI is set as the selector below, so the
                // chooser offers email apps. The SEND intent carries the address, subject and
                // body.
                intent2.setData(Uri.parse("mailto:"));
                Intent intent = new Intent("android.intent.action.SEND");
                intent.putExtra("android.intent.extra.EMAIL", new String[]{"features@monitor-app.example"});
                DialogHelper hostActivity = (DialogHelper) owner;
                intent.putExtra("android.intent.extra.SUBJECT", hostActivity.getString(R.string.MISC_Feature_Request));
                // After blank lines, the body ends with the installed version label, the version
                // text, a literal false and the language code.
                intent.putExtra("android.intent.extra.TEXT", hostActivity.getString(R.string.MAIL_CAMERA_START_PREVIEW_FAILED_Message) + "\n\n\n\n" + hostActivity.getString(R.string.INSTALLED_VERSION) + " " + AppState.versionDisplay + " " + false + " " + hostActivity.getString(R.string.CURRENT_LANGUAGE_CODE));
                intent.setSelector(intent2);
                hostActivity.startActivity(Intent.createChooser(intent, null));
                return;
            case 1:
                Intent intent3 = new Intent("android.intent.action.SENDTO");
                intent3.setData(Uri.parse("mailto:"));
                Intent intent4 = new Intent("android.intent.action.SEND");
                intent4.putExtra("android.intent.extra.EMAIL", new String[]{"features@monitor-app.example"});
                DialogHelper hostActivity2 = (DialogHelper) owner;
                intent4.putExtra("android.intent.extra.SUBJECT", hostActivity2.getString(R.string.MISC_Feature_Request));
                // Same as action 0 except the body text, which here is a format string filled with
                // the app name.
                intent4.putExtra("android.intent.extra.TEXT", hostActivity2.getString(R.string.MAIL_FEATURE_REQUEST_Message, hostActivity2.getString(R.string.app_name)) + "\n\n\n\n" + hostActivity2.getString(R.string.INSTALLED_VERSION) + " " + AppState.versionDisplay + " " + false + " " + hostActivity2.getString(R.string.CURRENT_LANGUAGE_CODE));
                intent4.setSelector(intent3);
                hostActivity2.startActivity(Intent.createChooser(intent4, null));
                return;
            case 2:
                // Without a known package name there is nothing to request, so the click does
                // nothing.
                if (AppState.packageName != null) {
                    try {
                        Intent intent5 = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                        // Builds a package URI from the package name; any failure to start the
                        // settings screen is ignored.
                        intent5.setData(Uri.fromParts("package", AppState.packageName, (String) null));
                        ((DialogHelper) owner).startActivity(intent5);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                } else {
                    return;
                }
            default:
                Vector vector = (Vector) owner;
                // The vector is cleared first so it holds only the latest choice; for example,
                // clicking item 2 leaves it as [2].
                vector.clear();
                vector.add(Integer.valueOf(which));
                return;
        }
    }
}

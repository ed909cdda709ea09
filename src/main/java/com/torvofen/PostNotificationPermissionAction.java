/*
 * Drawer entry that asks for the POST_NOTIFICATIONS runtime permission; the answer reaches
 * BabyPhone's permission result callback with request code 6.
 */
package com.torvofen;

import androidx.core.app.ActivityCompat;

final class PostNotificationPermissionAction
extends DrawerEntry {
    final BabyPhone phone;

    PostNotificationPermissionAction(NotificationDrawer actionMenu, BabyPhone babyPhone) {
        this.phone = babyPhone;
    }

    @Override
    public final void execute() {
        String[] stringArray = new String[]{"android.permission.POST_NOTIFICATIONS"};
        ActivityCompat.requestPermissions(this.phone, stringArray, 6);
    }
}

/*
 * Drawer entry whose action opens the system screen for the overlay permission, started for a
 * result with request code 4.
 */
package com.torvofen;

import android.content.Intent;

final class OverlayPermissionItem extends DrawerEntry {
    final BabyPhone phone;

    OverlayPermissionItem(NotificationDrawer drawer, BabyPhone phone) { this.phone = phone; }

    @Override
    public final void execute() {
        Intent intent2 = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
        phone.startActivityForResult(intent2, 4);
    }
}

/*
 * Drawer entry that opens the system screen for notification policy (Do Not Disturb) access; the
 * result returns to BabyPhone under request code 3.
 */
package com.torvofen;

import android.content.Intent;

final class NotificationPolicyAction
extends DrawerEntry {
    final BabyPhone phone;

    NotificationPolicyAction(NotificationDrawer actionMenu, BabyPhone babyPhone) {
        this.phone = babyPhone;
    }

    @Override
    public final void execute() {
        Intent i = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
        this.phone.startActivityForResult(i, 3);
    }
}

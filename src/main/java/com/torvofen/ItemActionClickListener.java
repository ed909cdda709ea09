/*
 * Click handler for a drawer entry. It runs the entry's action, marks the entry's index as
 * selected, then hides the drawer for the activity.
 */
package com.torvofen;

import android.view.View;

final class ItemActionClickListener implements View.OnClickListener {
    final DrawerEntry item;
    final BabyPhone phone;

    ItemActionClickListener(DrawerEntry item, BabyPhone phone) {
        this.item = item;
        this.phone = phone;
    }

    @Override
    public final void onClick(View v) {
        item.execute();
        NotificationDrawer.select(item.index);
        NotificationDrawer.hide(phone);
    }
}

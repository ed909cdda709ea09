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
        DrawerEntry sensorEntry = item;
        sensorEntry.execute();
        NotificationDrawer.select(sensorEntry.index);
        NotificationDrawer.hide(phone);
    }
}

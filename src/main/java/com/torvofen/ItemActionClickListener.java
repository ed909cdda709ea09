package com.torvofen;

import android.view.View;

final class ItemActionClickListener implements View.OnClickListener {
    final SensorEntry item;
    final BabyPhone phone;

    ItemActionClickListener(SensorEntry item, BabyPhone phone) {
        this.item = item;
        this.phone = phone;
    }

    @Override
    public final void onClick(View v) {
        SensorEntry sensorEntry = item;
        sensorEntry.execute();
        NotificationDrawer.select(sensorEntry.index);
        NotificationDrawer.hide(phone);
    }
}

package com.torvofen;

import android.view.View;

final class SensorClickListener implements View.OnClickListener {
    final BabyPhone phone;

    SensorClickListener(BabyPhone phone) { this.phone = phone; }

    @Override
    public final void onClick(View v) { NotificationDrawer.hide(phone); }
}

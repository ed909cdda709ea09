/*
 * Click handler that toggles the notification drawer for its activity, hiding it when it is
 * showing and showing it otherwise.
 */
package com.torvofen;

import android.view.View;

final class ToggleClickListener implements View.OnClickListener {
    final BabyPhone phone;

    ToggleClickListener(BabyPhone phone) { this.phone = phone; }

    @Override
    public final void onClick(View v) {
        if (NotificationDrawer.isShowing()) {
            NotificationDrawer.hide(phone);
        } else {
            NotificationDrawer.show(phone);
        }
    }
}

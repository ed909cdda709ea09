/*
 * View click handler that closes the notification drawer of the given BabyPhone screen.
 */
package com.torvofen;

import android.view.View;

final class HideDrawerClickListener implements View.OnClickListener {
    final BabyPhone phone;

    HideDrawerClickListener(BabyPhone phone) { this.phone = phone; }

    @Override
    public final void onClick(View v) { NotificationDrawer.hide(phone); }
}

package com.torvofen;

import androidx.activity.e0_2;

// Back button handling
final class BackPressCallback extends e0_2 {
    final BabyPhone phone;

    BackPressCallback(BabyPhone phone) {
        super(true);
        this.phone = phone;
    }

    /**
     * Every back press is routed to navigateBack of the owning phone.
     */
    @Override
    public final void c() {
        this.phone.navigateBack();
    }
}

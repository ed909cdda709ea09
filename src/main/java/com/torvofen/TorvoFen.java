/*
 * Sets its log tag before running the inherited BabyPhone start-up.
 */
package com.torvofen;

import android.os.Bundle;

public class TorvoFen extends BabyPhone {
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        logTag = "BabyPhone Mobile";
        super.onCreate(savedInstanceState);
    }
}

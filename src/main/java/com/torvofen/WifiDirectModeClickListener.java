/*
 * Handles a dialog click by posting message 76 with "WifiDirect-Use-Alternative-Connection-Mode_"
 * followed by suffix. The button pressed and the value of option do not change what is posted.
 */
package com.torvofen;

import android.content.DialogInterface;

final class WifiDirectModeClickListener implements DialogInterface.OnClickListener {
    public final int option;
    final String suffix;
    public WifiDirectModeClickListener(int option,String suffix){
        this.option=option;
        this.suffix=suffix;
    }
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (option) {
            default:
                SessionController.postMessage(76,"WifiDirect-Use-Alternative-Connection-Mode_"+suffix, false); break;
        }
    }
}

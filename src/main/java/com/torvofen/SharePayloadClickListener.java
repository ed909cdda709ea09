package com.torvofen;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

/**
 * The action picks the meaning of owner and payload. Action 0 needs a BabyPhoneHandler and an
 * AlertDialog; any other value needs a DialogHelper and the String to share. Other types
 * fail the cast on click.
 */
final class SharePayloadClickListener implements View.OnClickListener {
    final Object owner;
    final Object payload;
    public final int action;

    public SharePayloadClickListener(Object owner, Object payload, int action) {
        this.action = action;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    final public void onClick(View v) {
        switch (action) {
        case 0:
            ((AlertDialog) payload).dismiss();
            ((BabyPhoneHandler) owner).phone.openAppStore(null);
            // After rating, the prompt is switched off for good and saved at once.
            AppState.rateAppDontShowAgain = true;
            AppState.savePreferences();
            break;
        default:
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            // Plain-text share through the system chooser, with no chooser title.
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, (String) payload);
            ((DialogHelper) owner).startActivity(Intent.createChooser(sharingIntent, null));
            break;
        }
    }
}

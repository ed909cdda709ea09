/*
 * Shows, rebuilds and handles progress dialogs keyed by a dialog type. showProgressDialog packs
 * type, title, message and cancelable flag into fragment arguments and shows the fragment under
 * the tag "babyPhoneProgress_" plus the type. For types 1000 and above it first dismisses a dialog
 * with that tag. onCreateDialog builds the dialog only from those arguments, so it can be
 * recreated after a configuration change. onCancel stops the controller service for types 1001 and
 * 1004. dismissProgressDialog finds the fragment by the same tag.
 */
package com.torvofen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.concurrent.locks.ReentrantLock;

public class BabyPhoneProgressDialogFragment extends DialogFragment {
	/**
	 * Fair reentrant lock. One thread may hold it several times, and each lock call needs its own
	 * unlock before other threads can enter.
	 */
	static ReentrantLock progressLock = new ReentrantLock(true);

	/**
	 * Does nothing when no fragment with the matching tag is attached.
	 */
	public static void dismissProgressDialog(BabyPhone phone, int dialogType) { 
		Fragment dlg = phone.getSupportFragmentManager().findFragmentByTag("babyPhoneProgress_" + dialogType);
		if(dlg != null) {
			((DialogFragment)dlg).dismiss();
		}
	}

	public static void showProgressDialog(BabyPhone phone, int dialogType, String title, String message, boolean allowCanclation) {
		progressLock.lock();
		// Because the lock is reentrant, this second call returns at once and raises the hold
		// count to two; every lock call here is matched by an unlock below.
		progressLock.lock();

		BabyPhoneProgressDialogFragment progressDialog = new BabyPhoneProgressDialogFragment();
		Bundle dialogArgs = new Bundle();

		dialogArgs.putInt("dialogType", dialogType);
		dialogArgs.putString("title", title);
		dialogArgs.putString("message", message);
		dialogArgs.putBoolean("cancelable", allowCanclation);

		progressDialog.setArguments(dialogArgs);

		progressLock.unlock();
		progressLock.lock();

		if(dialogType == 0)
			dialogType = progressDialog.getArguments().getInt("dialogType");

		// Removing the earlier dialog under the same tag keeps at most one visible dialog per type
		// from 1000 up.
		if(dialogType >= 1000) {
			dismissProgressDialog(phone, dialogType);
		}

		progressDialog.show(phone.getSupportFragmentManager(), "babyPhoneProgress_" + dialogType);
		progressLock.unlock();
		progressLock.unlock();
	}

    // called when the dialog is cancelled
    @Override
    public final void onCancel(DialogInterface dialog) {
        Bundle args = getArguments();
        int dialogType = args.getInt("dialogType");

        // Cancelling the connecting dialogs 1001 and 1004 stops the controller service with
        // argument false and posts message 34. Other types do nothing on cancel.
        if(dialogType == 1001) {
            AppState.stopControllerService(false);
			SessionController.postMessage(34, null, false);
		} else if(dialogType == 1004) {
			AppState.stopControllerService(false);
			SessionController.postMessage(34, null, false);
        }
    }

    @Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int dialogType = args.getInt("dialogType");
        String title = args.getString("title"),
                message = args.getString("message");
        ProgressDialog dlg;
        boolean allowCancelation = args.getBoolean("cancelable");

        // Types 1001–1003 and 1005–1007 give an indeterminate spinner with the given title and
        // message. Type 1004 is formatted specially, and any other type yields an error alert.
        switch(dialogType) {
            case 1001:
			case 1002:
			case 1003:
			case 1005:
			case 1006:
			case 1007:
                dlg = new ProgressDialog(getActivity());
                dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dlg.setIndeterminate(true);
                dlg.setTitle(title);
                dlg.setMessage(message);
                // Cancelability is set on the fragment, which governs whether back or an outside
                // touch cancels and so reaches onCancel.
                setCancelable(allowCancelation);
                return dlg;

			case 1004:
				// For 1004, the message argument carries a boolean as text. Boolean.valueOf gives
				// false for null or anything other than "true", which hides the extra hint and
				// button. The title is formatted into the connecting title and also handed to the
				// button's listener.
				boolean showUseAltConnectivityButton = Boolean.valueOf(message);
				dlg = new ProgressDialog(getActivity());
				dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dlg.setIndeterminate(true);
				dlg.setTitle(getString(R.string.PROGRESS_CONNECTING_TO_XY, title));
				message = getString(R.string.ALERT_WIFIDIRECT_CONFIRM_CONNECTION_REQUEST_ON_SENDER);
				if(showUseAltConnectivityButton) {
					message += "\n\n" + getString(R.string.ALERT_WIFIDIRECT_USE_ALT_CONNECTIVITY_ON_PROBLEMS,
							getString(R.string.ALERT_WIFIDIRECT_BUTTON_USE_ALT_CONNECTIVITY));
				}
				dlg.setMessage(message);
				if(showUseAltConnectivityButton)
					dlg.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ALERT_WIFIDIRECT_BUTTON_USE_ALT_CONNECTIVITY),
							new WifiDirectModeClickListener(1, title));
				setCancelable(allowCancelation);
				return dlg;

            default:
                return new AlertDialog.Builder(getActivity())
                        .setTitle("Error")
                        .setMessage("Please write a bug report with the following content:\n\nUnknown BabyPhoneProgressDialogFragment " + dialogType + "\n\nThanks for your help!")
                        .create();
        }
	}
}

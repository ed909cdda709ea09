/*
 * Builds and shows the app's alert dialogs as one DialogFragment whose behaviour depends on an
 * integer type kept in its arguments bundle. show maps some caller types onto generic ones,
 * newInstance stores type, title and message as arguments, and showDialog attaches the fragment
 * under a tag built from the type, first dismissing an existing fragment with that tag for types
 * from 1000 up. Each time the dialog is created or recreated, onCreateDialog reads the arguments
 * back and builds the matching AlertDialog. onStart then wires neutral buttons that must not close
 * the dialog, onSaveInstanceState keeps the typed license number for type 1013, and onCancel runs
 * per-type side effects. A static fair lock is held while fragments are created and shown.
 */
package com.torvofen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One fragment class for all app alerts. The dialogType argument selects the content in onCreateDialog, extra
 * button wiring in onStart, state saving in onSaveInstanceState and cancel behaviour in onCancel. Types 1 to 5 show the
 * caller's title and message. Most types from 1000 up build their own text and use title or
 * message as data.
 */
public class DialogHelper extends androidx.fragment.app.DialogFragment {
    // Serializes creating and showing the dialogs.
    protected static ReentrantLock dialogLock = new ReentrantLock(true);

    /**
     * Checks the license number with UUID.fromString before anything else, so a badly formatted
     * number never shows progress or starts the controller. A valid number shows a progress text
     * on the host activity, which must be a BabyPhone for the cast to work. It then starts the
     * controller with a command of underscore-joined fields, with the license number last. A parse
     * failure is reported through message 38 instead.
     */
    static void activateLicenseNumber(DialogHelper dialog, String licenseNumber) {
        try {
            // throws IllegalArgumentException if the license number is not a valid UUID
            UUID.fromString(licenseNumber);
            ((BabyPhone) dialog.getActivity()).showProgress(dialog.getString(R.string.PROGRESS_Processing));
            // Fields are joined in a fixed order: device id, tan, build id, then the license
            // number after the literal "_4_" segment; the receiving side splits on these
            // underscores.
            AppState.startController("7_" + AppState.deviceUID + "_" + AppState.tan + "_" + AppState.buildId + "_4_" + licenseNumber);
        } catch (IllegalArgumentException ex) {
            // The error goes out as message 38 with a two-element array of title and text, the
            // same form sendLicenseByMail uses when opening the mail app fails.
            SessionController.postMessage(38, new String[]{dialog.getString(R.string.ALERTDIALOG_Title_Error), dialog.getString(R.string.LMO_LICENSE_NUMBER_Entered_license_number_has_an_invalid_format_Try_again)}, false);
        }
    }

    /**
     * Stores type, title and message in the fragment's arguments rather than in fields; Android
     * restores arguments when it recreates the fragment, so every callback reads them back from
     * there. The lock is reentrant, so show can call this while already holding it: the hold count
     * goes from 1 to 2 and back.
     */
    public static DialogHelper newInstance(int dialogType, String title, String message) {
        dialogLock.lock();
        DialogHelper f = new DialogHelper();
        Bundle args = new Bundle();
        args.putInt("dialogType", dialogType);
        args.putString("title", title);
        args.putString("message", message);
        f.setArguments(args);
        dialogLock.unlock();
        return f;
    }

    /**
     * Chooses the content type and the tag type separately: 1501 to 1503 build a type 1 dialog,
     * 1601 a type 4 and 1701 a type 5, but the caller's original number goes to showDialog. For
     * example, show(ctx, 1601, t, m) builds a type 4 dialog tagged "babyPhoneAlert_1601", and
     * because 1601 is at least 1000 an earlier 1601 dialog is dismissed first. The lock covers
     * both creation and showing and is released in finally.
     */
    public static DialogHelper show(BabyPhone context, int dialogType, String title, String message) {
        dialogLock.lock();
        DialogHelper babyPhoneAlertDialogFragment;
        if (dialogType == 1501 || dialogType == 1502 || dialogType == 1503) {
            babyPhoneAlertDialogFragment = newInstance(1, title, message);
        } else if (dialogType == 1601) {
            babyPhoneAlertDialogFragment = newInstance(4, title, message);
        } else if (dialogType == 1701) {
            babyPhoneAlertDialogFragment = newInstance(5, title, message);
        } else {
            babyPhoneAlertDialogFragment = newInstance(dialogType, title, message);
        }
        try {
            showDialog(context, babyPhoneAlertDialogFragment, dialogType);
        } finally {
            dialogLock.unlock();
        }
        return  babyPhoneAlertDialogFragment;
    }

    /**
     * Passes null title and message, so it only suits types that build all their text from
     * resources and read neither argument.
     */
    public static void show(BabyPhone context, int dialogType) {
        show(context, dialogType, null, null);
    }

    /**
     * Looks up the fragment by the tag that showDialog assigns and returns true only if one was
     * found and dismissed. The cast to DialogFragment relies on that tag being given by
     * showDialog, which only attaches DialogHelper instances.
     */
    public static boolean dismissExisting(BabyPhone context, int dialogType) {
        androidx.fragment.app.Fragment prev = context.getSupportFragmentManager().findFragmentByTag("babyPhoneAlert_" + dialogType);
        if (prev != null) {
            androidx.fragment.app.DialogFragment dialogFragment = (androidx.fragment.app.DialogFragment) prev;
            dialogFragment.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Shows the fragment under the tag "babyPhoneAlert_" plus the type. Passing 0 as the type
     * makes it read the type stored in the fragment's own arguments, so the tag then matches the
     * content type.
     */
    public static void showDialog(BabyPhone context, DialogHelper dialog, int dialogType) {
        dialogLock.lock();
        // Zero acts as the signal to use the stored type; any other value, including a remapped
        // caller number such as 1601, is used as given for the tag.
        if (dialogType == 0) {
            Bundle args = dialog.getArguments();
            dialogType = args.getInt("dialogType");
        }
        try {
            // For types from 1000 up there is at most one dialog per tag, because a new one
            // replaces the old one. Lower types skip this step, so several dialogs with the same
            // tag can be open at once.
            if (dialogType >= 1000) {
                dismissExisting(context, dialogType);
            }
            // The tag format must stay identical to the one in dismissExisting, or existing
            // dialogs are no longer found and replaced.
            dialog.show(context.getSupportFragmentManager(), "babyPhoneAlert_" + dialogType);
        } finally {
            dialogLock.unlock();
        }
    }

    /**
     * Opens a chooser for sending the license number by mail. The ACTION_SEND intent carries the
     * subject and body, and an ACTION_SENDTO selector with a mailto: URI limits the handlers to
     * mail apps. Any exception while building or starting the chooser is reported as message 38
     * with a mail-failure text.
     */
    static void sendLicenseByMail(DialogHelper dialog, String licenseNumber) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            // The selector decides which apps can handle the intent, while the outer ACTION_SEND
            // intent keeps the extras; that is why the extras go on emailIntent and not on the
            // selector.
            Intent emailSelectorIntent = new Intent(Intent.ACTION_SENDTO);
            emailSelectorIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, dialog.getString(R.string.LMO_License_Number));
            // The body is the license number, a blank line, then the localized note about using
            // the number on the user's own devices.
            emailIntent.putExtra(Intent.EXTRA_TEXT, licenseNumber + "\n\n" + dialog.getString(R.string.ALERT_BUY_LICENSE_SHARE_LICENSE_NUMBER_OWN_DEVICES));
            emailIntent.setSelector(emailSelectorIntent);

            // A null chooser title lets the system use its default heading.
            dialog.startActivity(Intent.createChooser(emailIntent, null));
        } catch (Exception ex) {
            SessionController.postMessage(38, new String[]{dialog.getString(R.string.ALERTDIALOG_Title_Error), dialog.getString(R.string.ALERT_OPEN_MAIL_Failed)}, false);
        }
    }

    /**
     * Calls super first so the fragment's own saved state is kept, then adds the text typed into
     * the type 1013 input. The view is looked up as a TextView and cast to EditText to read its
     * text.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle args = getArguments();
        int dialogType = args.getInt("dialogType");
        // onSaveInstanceState saves input only for type 1013, and only when the dialog and its input field exist.
        AlertDialog d = (AlertDialog) getDialog();
        if (dialogType == 1013) {
            if (d != null) {
                TextView licenseInputText = d.findViewById(R.id.BabyPhoneAlertDialogFragment_licenseNumber_newLicenseInputText);
                if (licenseInputText != null) {
                    // The key must match the one read back in onCreateDialog for type 1013. Otherwise the
                    // typed license number is lost when the dialog is recreated.
                    outState.putString("BabyPhoneAlertDialogFragment_licenseNumber_newLicenseInputText", ((EditText) licenseInputText).getText().toString());
                }
            }
        }
    }

    /**
     * Runs after the dialog has been shown. AlertDialog buttons exist only from that point, and
     * getButton returns null earlier. Setting a click listener directly on a button replaces the
     * builder's handler, which would close the dialog. So the mute and share buttons attached here
     * leave the dialog open. Type 1013 restores the scroll position instead.
     */
    @Override
    public final void onStart() {
        super.onStart();
        Bundle args = getArguments();
        int dialogType = args.getInt("dialogType");
        String message = args.getString("message");
        AlertDialog d = (AlertDialog) getDialog();
        // Type 5, which also covers callers that passed 1701, gets its mute listener here;
        // onCreateDialog gave the button a null listener.
        if (dialogType == 5) {
            if (d != null) {
                Button nButton = d.getButton(DialogInterface.BUTTON_NEUTRAL);
                if (nButton != null) {
                    nButton.setOnClickListener(new MuteAlarmClickListener());
                }
            }
        } else if (dialogType == 1013) {
            // The scroll position follows the field content: an empty field scrolls to the top,
            // while text restored from saved state scrolls to the bottom so the input is visible.
            ScrollView view = (ScrollView) d.findViewById(R.id.BabyPhoneAlertDialogFragment_licenseNumber_scrollView);
            TextView text = (EditText) d.findViewById(R.id.BabyPhoneAlertDialogFragment_licenseNumber_newLicenseInputText);
            if (text.getText() == null || text.getText().length() <= 0) {
                view.scrollTo(0, 0);
            } else {
                // post defers the scroll until after layout, when the scroll view knows its
                // content height; scrolling right away could use a height that is not yet
                // measured.
                view.post(new ScrollToBottomTask(view));
            }
        } else if (dialogType == 1010) {
            if (d != null) {
                Button nButton = d.getButton(DialogInterface.BUTTON_NEUTRAL);
                if (nButton != null) {
                    nButton.setOnClickListener(new MuteConnectionAlarmClickListener());
                }
            }
        } else if (dialogType == 1036) {
            if (d != null) {
                Button nButton = d.getButton(DialogInterface.BUTTON_NEUTRAL);
                if (nButton != null) {
                    nButton.setOnClickListener(new SharePayloadClickListener(this, message, 1));
                }
            }
        } else if (dialogType == 1037) {
            if (d != null) {
                Button nButton = d.getButton(DialogInterface.BUTTON_NEUTRAL);
                if (nButton != null) {
                    nButton.setOnClickListener(new SharePayloadClickListener(this, message, 1));
                }
            }
        }
    }

    /**
     * Runs only when the dialog is cancelled, for example by back or a tap outside it, not when a
     * button dismisses it. Types made non-cancelable in onCreateDialog never get here through the
     * user. The type read here is the stored content type, not the caller's tag number.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        Bundle args = getArguments();
        int dialogType = args.getInt("dialogType");
        // getActivity() returns null once the fragment is detached; the empty catch absorbs the
        // resulting exception so the service stop above still stands.
        if (dialogType == 3) {
            AppState.stopControllerService(true);
            try {
                getActivity().finish();
            } catch (Exception e) {
            }
        } else if (dialogType == 1 || dialogType == 2 || dialogType == 4 || dialogType == 5) {
            AppState.cancelAlarmNotification();
        } else if (dialogType == 1001) {
            // Cancelling the agreement counts as declining it: the accepted version is reset to -1
            // and saved before the service stops and the activity closes, so the agreement is
            // asked again next time.
            AppState.firstStartupAlertDialogAcceptedVersion = -1;
            AppState.savePreferences();
            AppState.stopControllerService(false);
            try {
                getActivity().finish();
            } catch (Exception e) {
            }
        } else if (dialogType == 1002) {
            // Cancelling the new-features notice counts as having seen it; the stored version is
            // saved at once so the notice is not shown again.
            AppState.newFeaturesAlertDialogShownVersion = 56;
            AppState.savePreferences();
        } else if (dialogType == 1004 || dialogType == 1005 || dialogType == 1006) {
            // Cancelling any calibration dialog stops the controller service and posts message 34
            // with no payload.
            AppState.stopControllerService(false);
            SessionController.postMessage(34, null, false);
        } else if (dialogType == 1031) {
            try {
                // Cancelling password entry goes back to the type 1030 explanation dialog. Any
                // failure, such as a detached activity, is ignored.
                show((BabyPhone) getActivity(), 1030, null, null);
            } catch (Exception e) {
            }
        } else if (dialogType == 1011) {
            AppState.cancelAlarmNotification();
        } else if (dialogType == 1030) {
            // Type 1030 is cancelable only on the sender when a password already exists (see the
            // cancelable rule in onCreateDialog), so this branch only runs in that case.
            crypto.EncryptionKeys.unsetNewEncryptionPassword();
        }
    }

    /**
     * Builds a new AlertDialog on each creation, including after recreation, from the stored
     * arguments. Each branch returns its own dialog. Type 1028 returns null if its data cannot be
     * parsed, and an unknown type gets a fallback dialog. Where a type must not be cancelable,
     * both the builder and the fragment flag are set, because DialogFragment applies its own
     * cancelable flag to the dialog when it is shown.
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle args = getArguments();
        int dialogType = args.getInt("dialogType");
        String dialogTitle = args.getString("title");
        String dialogMessage = args.getString("message");
        // Types 1 to 5 show the caller's title and message as given; only the buttons and their
        // listeners differ.
        if (dialogType == 1) {
            builder.setTitle(dialogTitle);
            builder.setMessage(dialogMessage);
            builder.setPositiveButton(getString(R.string.ALERTDIALOG_OK), new CancelAlarmClickListener());
            return builder.create();
        } else if (dialogType == 2) {
            builder.setTitle(dialogTitle);
            builder.setMessage(dialogMessage);
            builder.setPositiveButton(getString(R.string.ALERT_UPDATE_REQUIRED_Update_Now), new ActionClickListener(1, this));
            builder.setNeutralButton(getString(R.string.ALERTDIALOG_Close), new AlertClickListener(2));
            return builder.create();
        } else if (dialogType == 3) {
            builder.setTitle(dialogTitle);
            builder.setMessage(dialogMessage);
            // The quit label is a format string that takes the babyphone resource as its argument.
            builder.setPositiveButton(getString(R.string.ALERTDIALOG_Quit_BabyPhone, getString(R.string.babyphone)), new DialogClickListener(2, this));
            return builder.create();
        } else if (dialogType == 4) {
            builder.setTitle(dialogTitle);
            builder.setMessage(dialogMessage);
            // Type 4 also serves callers that passed 1601.
            builder.setPositiveButton(getString(R.string.PSR_License_Manager), new DialogActionListener(3));
            builder.setNeutralButton(getString(R.string.ALERTDIALOG_OK), new DialogDismissListener(3));
            return builder.create();
        } else if (dialogType == 5) {
            builder.setTitle(dialogTitle);
            builder.setMessage(dialogMessage);
            builder.setPositiveButton(getString(R.string.ALERTDIALOG_OK), new DialogActionListener(4));
            // A null listener here. onStart attaches the real one so that muting doesn't close the
            // dialog.
            builder.setNeutralButton(getString(R.string.ALERTDIALOG_Mute_Alarm), null);
            return builder.create();
        } else if (dialogType == 1001) {
            // Title and message both come from resources; the title and message arguments are not
            // used.
            builder.setTitle(getString(R.string.MISC_Agreement));

            builder.setMessage(getString(R.string.ALERT_AGREEMENT_Message));
            builder.setPositiveButton(getString(R.string.ALERT_AGREEMENT_Accept), new DialogActionListener(0));
            builder.setNegativeButton(getString(R.string.ALERT_AGREEMENT_Decline), new AlertDialogAction(this, 0));
            return builder.create();
        } else if (dialogType == 1002) {
            builder.setTitle(getString(R.string.ALERT_NEW_FEATURES_Title));

            // The title is fixed, but the message comes from the caller.
            builder.setMessage(dialogMessage);
            builder.setPositiveButton(getString(R.string.ALERTDIALOG_OK), new DeviceInfoClickListener(0));
            return builder.create();
        } else if (dialogType == 1003) {
            builder.setTitle(getString(R.string.ALERTDIALOG_Title_Error));

            // The body is the resource text followed by a blank line and a mail address for the
            // user to contact.
            builder.setMessage(getString(R.string.ALERT_CAMERA_START_PREVIEW_FAILED_Message) + "\n\nfeatures@monitor-app.example");
            builder.setPositiveButton(getString(R.string.ALERTDIALOG_Send_Mail), new FeedbackDialogAction(0, this));
            // A null listener makes the button just close the dialog with no further action.
            builder.setNeutralButton(getString(R.string.ALERTDIALOG_Cancel), null);
            return builder.create();
        } else if (dialogType == 1004) {
            builder.setTitle(getString(R.string.ALERT_MIC_CAL_Title));

            builder.setMessage(getString(R.string.ALERT_MIC_CAL_Message, getString(R.string.app_name), getString(R.string.babyphone)));
            builder.setPositiveButton(getString(R.string.ALERT_MIC_CAL_Start_Calibration), new LicenseDialogClickListener(this, 0));
            return builder.create();
        } else if (dialogType == 1005 || dialogType == 1006) {
            builder.setTitle(getString(R.string.ALERT_MIC_CAL_Title));

            // 1005 and 1006 share their title and buttons; only the error text differs, with 1006
            // for the case where no sound was detected.
            if (dialogType == 1006) {
                builder.setMessage(getString(R.string.ALERT_MIC_CAL_Error_No_Sound_detected, getString(R.string.app_name)));
            } else {
                builder.setMessage(getString(R.string.ALERT_MIC_CAL_Error, getString(R.string.app_name)));
            }
            builder.setPositiveButton(getString(R.string.ALERT_MIC_CAL_Restart), new RestartOrKeepClickListener(0));
            builder.setNeutralButton(getString(R.string.ALERT_MIC_CAL_Adjust_Sensitivity), new AdjustOrQuitClickListener(0, this));
            return builder.create();
        } else if (dialogType == 1007) {
            builder.setTitle(getString(R.string.ALERT_EXIT_Title));

            builder.setMessage(getString(R.string.ALERT_EXIT_Message, getString(R.string.app_name)));
            builder.setPositiveButton(getString(R.string.ALERT_EXIT_Yes), new ActionClickListener(0, this));
            builder.setNeutralButton(getString(R.string.ALERT_EXIT_Main_Menu), new DialogClickListener(0, this));
            // Cancel has a null listener, so it only closes the dialog; onCancel is not involved
            // because a button click dismisses rather than cancels.
            builder.setNegativeButton(getString(R.string.ALERTDIALOG_Cancel), null);
            return builder.create();
        } else if (dialogType == 1008 || dialogType == 1009) {
            builder.setTitle(getString(R.string.ALERTDIALOG_Title_Warning));

            // 1008 and 1009 share the warning title and the volume button; only the message
            // differs.
            if (dialogType == 1008) {
                builder.setMessage(getString(R.string.ALERT_MAIN_Receiver_Start_Speaker_Low_Volume));
            } else if (dialogType == 1009) {
                builder.setMessage(getString(R.string.ALERT_MAIN_Receiver_Start_Speaker_Off));
            }
            builder.setPositiveButton(getString(R.string.ALERT_MAIN_Receiver_Start_Speaker_Warning_Volume_to_maximum), new AlertClickListener(0));
            builder.setNeutralButton(getString(R.string.ALERTDIALOG_Cancel), null);
            return builder.create();
        } else if (dialogType == 1010) {
            builder.setTitle(dialogTitle);
            builder.setMessage(dialogMessage);
            builder.setPositiveButton(getString(R.string.ALERTDIALOG_Quit_BabyPhone, getString(R.string.babyphone)), new DialogChoiceClickListener(this, 0));
            builder.setNeutralButton(getString(R.string.ALERTDIALOG_Mute_Alarm), null);

            // No cancel path exists for 1010, and onCancel has no branch for it.
            builder.setCancelable(false);
            setCancelable(false);
            return builder.create();
        } else if (dialogType == 1011) {
            builder.setTitle(getString(R.string.ALERT_AUDIOTRANSMISSIONALARM_TRANSMISSION_ACTIVE_Title));

            builder.setMessage(getString(R.string.ALERT_AUDIOTRANSMISSIONALARM_TRANSMISSION_ACTIVE_Message));
            builder.setPositiveButton(getString(R.string.ALERTDIALOG_OK), new DialogDismissListener(1));
            // OK and the neutral button have separate listeners; cancelling instead reaches the
            // 1011 branch of onCancel.
            builder.setNeutralButton(getString(R.string.ALERT_AUDIOTRANSMISSIONALARM_TRANSMISSION_ACTIVE_Button_DISABLE_ALARM), new DialogActionListener(1));
            return builder.create();
        } else if (dialogType == 1014) {
            builder.setTitle(getString(R.string.ALERTDIALOG_Title_Warning));

            // Title and message are fixed; the activate button uses the same
            // LicenseDialogClickListener class as 1004, but with mode 1.
            builder.setMessage(getString(R.string.LMO_LICENSE_NUMBER_Current_license_still_valid_Really_activate_entered_license));
            builder.setPositiveButton(getString(R.string.LMO_LICENSE_NUMBER_Activate_License), new LicenseDialogClickListener(this, 1));
            builder.setNegativeButton(getString(R.string.ALERTDIALOG_Cancel), null);
            return builder.create();
        } else if (dialogType == 1015) {
            builder.setTitle(getString(R.string.ALERT_LMO_SUBSCRIPTION_CANCEL_CONFIRM_Title));

            String messageStr = getString(R.string.ALERT_LMO_SUBSCRIPTION_CANCEL_CONFIRM_Message);
            Context appContext = AppState.appContext;
            builder.setMessage(messageStr);
            builder.setPositiveButton(getString(R.string.ALERTDIALOG_Yes), new DialogChoiceClickListener(this, 1));
            builder.setNeutralButton(getString(R.string.ALERTDIALOG_No_Cancel), null);
            return builder.create();
        } else if (dialogType == 1016) {
            builder.setTitle(getString(R.string.LMO_RISK_FREE_TEST_INFO_ALERT_Title));

            builder.setMessage(getString(R.string.LMO_RISK_FREE_TEST_INFO_ALERT_Message, getString(R.string.app_name)) + "\n\n" + getString(R.string.LMO_RISK_FREE_TEST_REFUND_NOTE_TIME_AND_ONLY_ONCE));
            // The title argument is not shown here; it is passed to the buy listener as data.
            builder.setPositiveButton(getString(R.string.ALERTDIALOG_Buy_Now), new SendCommandClickListener(this, dialogTitle));
            builder.setNegativeButton(getString(R.string.ALERTDIALOG_Cancel), null);
            return builder.create();
        } else if (dialogType == 1017) {
            builder.setTitle(getString(R.string.MISC_Bug_Report));

            builder.setMessage(getString(R.string.ALERT_BUG_REPORT_Message) + "\n\n" + "bugs@monitor-app.example" + "\n\n" + getString(R.string.ALERT_BUG_REPORT_Message_See_also_FAQ));
            builder.setPositiveButton(getString(R.string.ALERTDIALOG_Send_Mail), new AlertDialogAction(this, 1));
            builder.setNeutralButton(getString(R.string.ALERT_BUG_REPORT_Message_FAQ_Button), new DialogClickListener(1, this));
            builder.setNegativeButton(getString(R.string.ALERTDIALOG_Cancel), null);
            return builder.create();
        } else if (dialogType == 1018) {
            builder.setTitle(getString(R.string.MISC_Feature_Request));

            builder.setMessage(getString(R.string.ALERT_FEATURE_REQUEST_Message) + "\n\nfeatures@monitor-app.example");

            builder.setPositiveButton(getString(R.string.ALERTDIALOG_Send_Mail), new FeedbackDialogAction(1, this));
            builder.setNeutralButton(getString(R.string.ALERTDIALOG_Cancel), null);
            return builder.create();
        } else if (dialogType == 1019) {
            builder.setTitle(getString(R.string.MAIN_Adjust_Microphone));

            builder.setMessage(getString(R.string.ALERT_MIC_CAL_Message_Restart));
            builder.setPositiveButton(getString(R.string.ALERT_MIC_CAL_Start_Calibration), new AlertClickListener(1));
            builder.setNeutralButton(getString(R.string.ALERT_MIC_CAL_Adjust_Sensitivity), new DialogChoiceClickListener(this, 2));
            builder.setNegativeButton(getString(R.string.ALERTDIALOG_Cancel), null);
            return builder.create();
        } else if (dialogType == 1020) {
            // Boolean.valueOf is true only for the text "true" in any letter case; null or any
            // other text gives false.
            boolean multipleSnapshots = Boolean.valueOf(dialogTitle);
            builder.setTitle(getString(R.string.ALERT_WAKE_SENDER_Title));
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_wake_sender_for_snapshot_message, null);
            // The not-warn-again checkbox gets its own click listener; the dialog buttons do not
            // read it here.
            view.findViewById(R.id.wakeSenderCheckBoxNotWarnAgain).setOnClickListener(new CheckBoxToggleListener());
            builder.setView(view);
            builder.setPositiveButton(getString(R.string.ALERTDIALOG_Yes), new ControlRequestClickListener(this, multipleSnapshots));
            builder.setNeutralButton(getString(R.string.ALERTDIALOG_No_Cancel), null);
            return builder.create();
        } else if (dialogType == 1021) {
            ArrayList<String> purchaseIds = new ArrayList<>();
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.purchase_history_list_item);
            DateFormat dateFormat = DateFormat.getDateInstance();
            String[] entries = dialogTitle.split("#");
            int durationPurchaseCount = 0;
            // the first entry is passed on to the click listener, the others are purchases
            String headerEntry = null;
            // Loop order matters: the first entry is the header, and refund eligibility depends on
            // how many duration purchases came before.
            for (String entry : entries) {
                if (headerEntry == null) {
                    headerEntry = entry;
                } else {
                    // Missing fields or non-numeric values throw during parsing; there is no catch
                    // around this branch.
                    String[] purchaseFields = entry.split("\u00a7");
                    String purchaseId = purchaseFields[0];
                    String[] productFields = purchaseFields[1].split("%");
                    int purchaseType = Integer.valueOf(productFields[1]);
                    int durationDays = Integer.valueOf(productFields[2]);
                    int riskFreeTest = Integer.valueOf(productFields[5]);
                    long purchaseTime = Long.valueOf(purchaseFields[2]);
                    Date purchaseDate = new Date(purchaseTime);
                    boolean canceled = purchaseFields[3].equals("1");
                    long expiryTime = Long.valueOf(purchaseFields[4]);
                    String itemText;
                    boolean refundable;
                    // Type 0 is a duration purchase: the row shows the date and the number of
                    // days, plus a note if it was canceled.
                    if (purchaseType == 0) {
                        itemText = dateFormat.format(purchaseDate) + ": " + durationDays + " " + getString(R.string.LMO_Days);
                        if (canceled) {
                            itemText += "\n(" + getString(R.string.LMO_Purchase_was_canceled_or_refunded) + ")";
                        }
                        // only the latest risk free test can be refunded, and only while it runs
                        if (riskFreeTest == 1 && durationPurchaseCount == 0 && System.currentTimeMillis() < durationDays * 86400000L + purchaseTime && !canceled) {
                            itemText += "\n\n" + getString(R.string.LMO_Risk_free_test_unsatisfied_click_for_refund) + "\n\n";
                            refundable = true;
                        } else {
                            refundable = false;
                        }
                        // The count goes up for every duration purchase, refundable or not, so
                        // later ones can never be refunded.
                        durationPurchaseCount++;
                    } else {
                        itemText = "";
                        refundable = false;
                    }
                    // Type 1 rows start from the empty text set in the else branch above and show
                    // the subscription start date.
                    if (purchaseType == 1) {
                        itemText += dateFormat.format(purchaseDate) + ": " + getString(R.string.LMO_Subscription_started);
                        if (canceled) {
                            itemText += "\n(" + getString(R.string.LMO_Purchase_was_canceled_or_refunded) + ")";
                        }
                        // An expiry time of 0 or less means no expiry is known, so the expired
                        // line is left out.
                        if (expiryTime > 0L) {
                            itemText += "\n(" + getString(R.string.LMO_Subscription_expired) + ": " + dateFormat.format(new Date(expiryTime)) + ")";
                        }
                    }
                    // Purchases of other types end up with empty text and are skipped. purchaseIds
                    // stays parallel to the adapter rows, so a clicked position maps to its id,
                    // and every row that cannot be refunded gets the "non_refundable" placeholder.
                    if (!itemText.equalsIgnoreCase("")) {
                        adapter.add(itemText);
                        if (refundable) {
                            purchaseIds.add(purchaseId);
                        } else {
                            purchaseIds.add("non_refundable");
                        }
                    }
                }
            }
            // An empty history still shows one placeholder row, with a matching placeholder id to
            // keep both lists the same length.
            if (adapter.getCount() == 0) {
                adapter.add(getString(R.string.LMO_PURCHASE_HISTORY_No_purchases_found));
                purchaseIds.add("non_refundable");
            }
            ListView listView = new ListView(getActivity());
            // The header entry and the id list go to the click listener, which receives list
            // positions.
            listView.setOnItemClickListener(new RefundEmailClickListener(this, purchaseIds, headerEntry));
            listView.setAdapter(adapter);
            builder.setTitle(getString(R.string.LMO_Purchase_History));
            builder.setView(listView);
            builder.setPositiveButton(getString(R.string.ALERTDIALOG_OK), null);
            return builder.create();
        } else if (dialogType == 1022) {
            // The sensitivity controls come from the inflated layout; the OK listener is the only
            // code attached here.
            View view = getActivity().getLayoutInflater().inflate(R.layout.mic_sensitivity_setter, null);
            builder.setTitle(getString(R.string.ALERT_MIC_SENSITIVITY_Title));
            builder.setView(view);
            builder.setPositiveButton(getString(R.string.ALERTDIALOG_OK), new DeviceInfoClickListener(1));
            return builder.create();
        } else if (dialogType == 1028) {
            // The message holds license entries separated by "%", each as
            // number_tempHours_subscriptionHours. The arrays have one extra slot for the final
            // "norestore" choice. For example, "X_50_-2" gives 50 / 24 = 2 days and 50 % 24 = 2
            // hours of temporary license and an active subscription.
            String[] licenseInfos = dialogMessage.split("%");
            final String[] licenseNumbers = new String[licenseInfos.length + 1];
            final String[] licenseInfos2 = new String[licenseInfos.length + 1];
            try {
                for (int i = 0; i < licenseInfos.length; i++) {
                    String[] licenseInfo = licenseInfos[i].split("_");
                    int tempLicenseDuration = Integer.valueOf(licenseInfo[1]);
                    int subscriptionLicenseDuration = Integer.valueOf(licenseInfo[2]);
                    licenseNumbers[i] = licenseInfo[0];
                    licenseInfos2[i] = getString(R.string.LMO_Temporary_License) + "\n";
                    if (tempLicenseDuration == -1) {
                        licenseInfos2[i] += getString(R.string.LMO_License_Status_No_Temporary_License);
                    } else {
                        licenseInfos2[i] += (tempLicenseDuration / 24) + " " + getString(R.string.LMO_License_Status_days) + ", " + (tempLicenseDuration % 24) + " " + getString(R.string.LMO_License_Status_hours);
                    }
                    licenseInfos2[i] += "\n";
                    licenseInfos2[i] += getString(R.string.LMO_Subscription) + "\n";
                    // Subscription values: -1 means none, -2 means active, and any other value is
                    // hours left on a canceled subscription shown in whole days, so 100 hours
                    // shows as 4 days.
                    if (subscriptionLicenseDuration == -1) {
                        licenseInfos2[i] += getString(R.string.LMO_License_Status_No_Subscription_License);
                    } else if (subscriptionLicenseDuration == -2) {
                        licenseInfos2[i] += getString(R.string.LMO_License_Status_Subscription_License_Active);
                    } else {
                        licenseInfos2[i] += getString(R.string.LMO_License_Status_Subscription_License_Canceled_Time_Left) + " " + (subscriptionLicenseDuration / 24) + " " + getString(R.string.LMO_License_Status_days);
                    }
                    licenseInfos2[i] += "\n";
                    // The number is shown through AppState.normalizeId, but licenseNumbers keeps
                    // the raw value for activation.
                    licenseInfos2[i] += getString(R.string.LMO_License_Number) + ": " + AppState.normalizeId(licenseInfo[0]);
                }
                licenseNumbers[licenseInfos.length] = "norestore";
                licenseInfos2[licenseInfos.length] = getString(R.string.ALERT_LMO_CHOOSE_LICENSE_FOR_RESTORE_Do_not_restore);

                builder.setTitle(getString(R.string.ALERT_LMO_CHOOSE_LICENSE_FOR_RESTORE_Title));

                // One Vector holds the selected index and is passed to both the choice listener
                // and the OK listener, so both work on the same value; item 0 starts selected.
                final Vector<Integer> selectedIndex = new Vector<Integer>();
                selectedIndex.add(0);
                builder.setSingleChoiceItems(licenseInfos2, selectedIndex.get(0), new DialogClickListener(5, selectedIndex));
                builder.setPositiveButton(getString(R.string.ALERTDIALOG_OK), new ActivateLicenseClickListener(this, licenseNumbers, selectedIndex, 1));
                // The user must pick an entry or "do not restore"; back and outside taps are
                // disabled.
                builder.setCancelable(false);
                setCancelable(false);
                return builder.create();
            } catch (Exception e) {
                return null;
            }
        } else if ((dialogType == 1023) || (dialogType == 1024) || (dialogType == 1025)) {
            // 1024 picks the temperature unit. Fahrenheit is preselected when SensorHub reports
            // unit 2; any other value selects Celsius.
            if (dialogType == 1024) {
                builder.setTitle(getString(R.string.ALERT_SENSOR_TITLE_Measure_Ambient_Temperature_In));

                final Vector<Integer> selectedIndex = new Vector<Integer>();
                if (SensorHub.getTemperatureUnit() == 2) {
                    selectedIndex.add(1);
                } else {
                    selectedIndex.add(0);
                }
                String[] values = new String[2];
                values[0] = getString(R.string.ALERT_SENSOR_SELECT_MEASURE_UNIT_AMBIENT_TEMPERATURE_Celsius);
                values[1] = getString(R.string.ALERT_SENSOR_SELECT_MEASURE_UNIT_AMBIENT_TEMPERATURE_Fahrenheit);
                builder.setSingleChoiceItems(values, selectedIndex.get(0), new AdjustOrQuitClickListener(2, selectedIndex));
                builder.setPositiveButton(getString(R.string.ALERTDIALOG_OK), new ActionClickListener(2, selectedIndex));
                builder.setCancelable(false);
                setCancelable(false);
            } else {
                // For 1023 and 1025 the message is the sensor type and the title holds mode names
                // joined by ";_:_;", with the initial index as the last part. For example,
                // "A;_:_;B;_:_;1" gives modes [A, B] with B preselected.
                int sensorType = Integer.valueOf(dialogMessage);
                String[] sensors = dialogTitle.split(";_:_;");
                Integer initialChoice = Integer.valueOf(sensors[sensors.length - 1]);
                final String[] modes = new String[sensors.length - 1];
                for (int i = 0; i < sensors.length - 1; i++) {
                    modes[i] = sensors[i];
                }

                if (sensorType == 1) {
                    builder.setTitle(getString(R.string.ALERT_SENSOR_TITLE_Select_Sensor_Ambient_Temperature));
                } else if (sensorType == 2) {
                    builder.setTitle(getString(R.string.ALERT_SENSOR_TITLE_Select_Sensor_Relative_Humidity));
                } else {
                    // Only sensor types 1 and 2 have a title; any other value stops dialog
                    // creation with this exception.
                    throw new RuntimeException("Unknown Sensor Type");
                }

                final Vector<Integer> selectedIndex = new Vector<Integer>();
                selectedIndex.add(initialChoice);
                builder.setSingleChoiceItems(modes, selectedIndex.get(0), new FeedbackDialogAction(3, selectedIndex));
                builder.setPositiveButton(getString(R.string.ALERTDIALOG_OK), new SensorChoiceClickListener(this, sensorType, modes, selectedIndex));

                builder.setCancelable(false);
                setCancelable(false);
            }
            return builder.create();
        } else if (dialogType == 1026) {
            builder.setTitle(getString(R.string.ALERT_WIN_A_SENSOR_Title));
            // A fixed date string is parsed with the German short format and shown in the device's
            // medium date format; on ParseException the message is left unset.
            String dateString = "08.11.2014";
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.GERMAN);
            DateFormat dateFormat2 = DateFormat.getDateInstance(DateFormat.MEDIUM);
            try {
                Date dateNov2014 = dateFormat.parse(dateString);
                // The message ends with a web address built from the CURRENT_LANGUAGE_CODE string
                // resource.
                builder.setMessage(getString(R.string.ALERT_WIN_A_SENSOR_Message, dateFormat2.format(dateNov2014)) + "\n\nhttps://www.monitor-app.example/" + getString(R.string.CURRENT_LANGUAGE_CODE) + "/win-a-sensor");
            } catch (ParseException e) {

            }
            builder.setPositiveButton(getString(R.string.ALERTDIALOG_Open_Web_Page), new AlertDialogAction(this, 2));
            builder.setNeutralButton(getString(R.string.ALERTDIALOG_Close), null);
            return builder.create();
        } else if (dialogType == 1027) {
            builder.setTitle(getString(R.string.ALERT_BUY_LICENSE_PURCHASE_CONFIRMED_Title));

            // The message argument is the license number, placed into the write-it-down format
            // string.
            builder.setMessage(getString(R.string.ALERT_BUY_LICENSE_PURCHASE_CONFIRMED_Message) + "\n\n" + getString(R.string.ALERT_BUY_LICENSE_YOUR_LICENSE_NUMER_PLEASE_WRITE_IT_DOWN, dialogMessage));
            builder.setPositiveButton(getString(R.string.ALERTDIALOG_OK), null);
            // The negative button mails that same number.
            builder.setNegativeButton(getString(R.string.ALERTDIALOG_Send_Mail) + " (" + getString(R.string.LMO_License_Number) + ")", new DialogLinkClickListener(this, dialogMessage));
            return builder.create();
        } else if (dialogType == 1013) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.babyphonealertdialogfragment_licensenumber, null);
            EditText licenseInputText = (EditText) dialogView.findViewById(R.id.BabyPhoneAlertDialogFragment_licenseNumber_newLicenseInputText);
            if (savedInstanceState != null) {
                // Restores text saved by onSaveInstanceState. An empty saved string is not written back, leaving the
                // field as inflated.
                String inputContent = savedInstanceState.getString("BabyPhoneAlertDialogFragment_licenseNumber_newLicenseInputText");
                if (inputContent != null && inputContent.length() > 0) {
                    licenseInputText.setText(inputContent);
                }
            }
            String currentLicenseNumberText = getString(R.string.LMO_LICENSE_NUMBER_Current_License_Number) + "\n";
            String licenseNumber = null;
            // A literal "null" text counts as no license, the same as null or an empty string, so
            // the mail button below is hidden.
            if (dialogMessage != null && !dialogMessage.equalsIgnoreCase("") && !dialogMessage.equalsIgnoreCase("null")) {
                licenseNumber = AppState.normalizeId(dialogMessage);
                currentLicenseNumberText += licenseNumber;
            } else {
                currentLicenseNumberText += getString(R.string.LMO_LICENSE_NUMBER_None);
            }
            builder.setTitle(getString(R.string.LMO_License_Number));

            ((TextView) dialogView.findViewById(R.id.BabyPhoneAlertDialogFragment_licenseNumber_message_curent_number)).setText(currentLicenseNumberText);
            ((TextView) dialogView.findViewById(R.id.BabyPhoneAlertDialogFragment_licenseNumber_message_activate_existing_license)).setText(getString(R.string.LMO_LICENSE_NUMBER_Activate_existing_license_on_this_device_Enter_license_number));
            Button sendCurrentNumberByMailButton = (Button) dialogView.findViewById(R.id.BabyPhoneAlertDialogFragment_licenseNumber_button_send_current_number_by_mail);
            // The mail button is only useful with a known number; otherwise it is removed from the
            // layout with GONE.
            if (licenseNumber != null) {
                sendCurrentNumberByMailButton.setText(getString(R.string.ALERTDIALOG_Send_Mail) + " (" + getString(R.string.LMO_License_Number) + ")");
                sendCurrentNumberByMailButton.setOnClickListener(new ViewLinkClickListener(this, licenseNumber));
            } else {
                sendCurrentNumberByMailButton.setVisibility(View.GONE);
            }
            builder.setView(dialogView);
            // The input field and the title argument go to the activate listener with mode 0.
            builder.setPositiveButton(getString(R.string.LMO_LICENSE_NUMBER_Activate_License), new ActivateLicenseClickListener(this, licenseInputText, dialogTitle, 0));
            builder.setNegativeButton(getString(R.string.ALERTDIALOG_Cancel), null);
            return builder.create();
        } else if (dialogType == 1029) {
            // The message argument decides the hint: the text "true" in any case adds the
            // alternative-connectivity advice and its button.
            boolean showHint = Boolean.valueOf(dialogMessage);
            builder.setTitle(getString(R.string.ALERTDIALOG_Title_Error));

            String messageStr = getString(R.string.ALERT_FAILED_TO_START_IN_WIFI_DIRECT_MODE);
            if (showHint) {
                messageStr += "\n\n" + getString(R.string.ALERT_WIFIDIRECT_USE_ALT_CONNECTIVITY_ON_PROBLEMS, getString(R.string.ALERT_WIFIDIRECT_BUTTON_USE_ALT_CONNECTIVITY));
            }
            builder.setMessage(messageStr);
            builder.setPositiveButton(getString(R.string.ALERTDIALOG_Close), null);
            if (showHint) {
                // The title argument is not shown; it is passed to the neutral button's listener
                // as data.
                builder.setNeutralButton(getString(R.string.ALERT_WIFIDIRECT_BUTTON_USE_ALT_CONNECTIVITY), new WifiDirectModeClickListener(0, dialogTitle));
            }
            return builder.create();
        } else if (dialogType == 1030) {
            builder.setTitle(getString(R.string.ALERT_END_TO_END_ENCRYPTION_Title));
            String messageStr = "";
            String okButtonText = getString(R.string.ALERT_END_TO_END_ENCRYPTION_OK_activate_encryption);
            // The text depends on role and password: a sender with a password is offered a change,
            // a sender without one is advised to activate, and a receiver is told a password is
            // needed, with an extra line when its current one is wrong.
            if (AppState.isSender) {
                if (crypto.EncryptionKeys.hasPassword()) {
                    messageStr += getString(R.string.ALERT_END_TO_END_ENCRYPTION_IS_ACTIVE) + "\n\n";
                    messageStr += getString(R.string.ALERT_END_TO_END_ENCRYPTION_WANT_TO_CHANGE_PASSWORD) + "\n\n";
                    messageStr += "(" + getString(R.string.ALERT_END_TO_END_ENCRYPTION_PRESS_BACK_TO_CANCEL) + ")\n\n";
                    messageStr += getString(R.string.ALERT_END_TO_END_ENCRYPTION_PROMTED_ON_RECEIVER);
                    okButtonText = getString(R.string.ALERT_END_TO_END_ENCRYPTION_Change_password);
                } else {
                    messageStr += getString(R.string.ALERT_END_TO_END_ENCRYPTION_WANT_TO_ACTIVATE) + "\n\n";
                    messageStr += getString(R.string.ALERT_END_TO_END_ENCRYPTION_WILL_ENCRYPT_DATA) + "\n\n";
                    messageStr += getString(R.string.ALERT_END_TO_END_ENCRYPTION_PROMTED_ON_RECEIVER) + "\n\n";
                    messageStr += getString(R.string.ALERT_END_TO_END_ENCRYPTION_SET_NEW_PASSWORD_BY_CLICK_ON_LOCK_ICON) + "\n\n";
                    messageStr += getString(R.string.ALERT_END_TO_END_ENCRYPTION_ADVISE_TO_ACTIVATE_IT) + " " + getString(R.string.ALERT_END_TO_END_ENCRYPTION_NOTE_INCREASED_DATA_VOLUME);
                }
            } else {
                messageStr += getString(R.string.ALERT_END_TO_END_ENCRYPTION_PASSWORD_REQUIRED) + "\n\n";
                if (crypto.EncryptionKeys.hasPassword()) {
                    messageStr += getString(R.string.ALERT_END_TO_END_ENCRYPTION_CURRENT_PASSWORD_WRONG) + "\n\n";
                }
                messageStr += getString(R.string.ALERT_END_TO_END_ENCRYPTION_SAME_PASSWORD_AS_SENDER_REQUIRED) + "\n\n";
                messageStr += getString(R.string.ALERT_END_TO_END_ENCRYPTION_SET_NEW_PASSWORD_BY_CLICK_ON_LOCK_ICON);
            }
            builder.setMessage(messageStr);
            // The OK label is either activate or change password, chosen in the sender branch
            // above.
            builder.setPositiveButton(okButtonText, new DialogChoiceClickListener(this, 3));
            if (AppState.isSender) {
                builder.setNegativeButton(getString(R.string.ALERT_END_TO_END_ENCRYPTION_Do_not_use_encryption), new DialogActionListener(2));
            } else {
                builder.setNegativeButton(getString(R.string.ALERTDIALOG_Quit_BabyPhone, getString(R.string.babyphone)), new AlertDialogAction(this, 3));
            }
            // Only a sender with an existing password can cancel; in every other case the user
            // must choose a button.
            if (!AppState.isSender || !crypto.EncryptionKeys.hasPassword()) {
                builder.setCancelable(false);
                setCancelable(false);
            }
            return builder.create();
        } else if (dialogType == 1031) {
            builder.setTitle(getString(R.string.ALERT_END_TO_END_ENCRYPTION_Title));
            String messageStr = getString(R.string.ALERT_END_TO_END_ENCRYPTION_ENTER_ENCRYPTION_PASSWORD);
            builder.setMessage(messageStr);
            EditText newPasswordInput = new EditText(getActivity());
            // The visible-password variation shows the characters as they are typed.
            newPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            newPasswordInput.setTag("desktop_version_pref_size%200%50");
            builder.setView(newPasswordInput);
            String buttonLabel = getString(R.string.ALERT_END_TO_END_ENCRYPTION_OK_activate_encryption);
            if (AppState.isSender && crypto.EncryptionKeys.hasPassword()) {
                buttonLabel = getString(R.string.ALERT_END_TO_END_ENCRYPTION_Change_password);
            }
            builder.setPositiveButton(buttonLabel, new EncryptionPasswordClickListener(this, newPasswordInput));
            // The keep-current-password option appears only when a sender is changing an existing
            // password.
            if (AppState.isSender && crypto.EncryptionKeys.hasPassword()) {
                builder.setNeutralButton(getString(R.string.ALERT_END_TO_END_ENCRYPTION_Keep_current_password), new RestartOrKeepClickListener(1));
            }
            if (!AppState.isSender) {
                // Only receivers get a quit button here, matching the quit option in type 1030.
                builder.setNegativeButton(getString(R.string.ALERTDIALOG_Quit_BabyPhone, getString(R.string.babyphone)), new AdjustOrQuitClickListener(1, this));
            }
            // The dialog is created first because the editor action listener needs the AlertDialog
            // instance.
            AlertDialog d = builder.create();
            newPasswordInput.setOnEditorActionListener(new EditorDoneListener(d));
            return d;
        } else if (dialogType == 1034) {
            builder.setTitle(getString(R.string.ALERTDIALOG_Title_Information));
            String messageStr = getString(R.string.ALERT_DOZE_DISABLE_Message);
            builder.setMessage(messageStr);
            builder.setPositiveButton(getString(R.string.ALERTDIALOG_OK), new FeedbackDialogAction(2, this));
            builder.setNegativeButton(getString(R.string.ALERTDIALOG_Cancel), null);
            // Three outcomes: OK uses FeedbackDialogAction mode 2, Cancel just closes, and the
            // neutral button uses AlertClickListener mode 3.
            builder.setNeutralButton(getString(R.string.ALERT_RATE_APP_DIALOG_Do_not_show_again), new AlertClickListener(3));
            return builder.create();
        } else if (dialogType == 1033) {
            builder.setTitle(getString(R.string.ALERT_FULL_VERSION_ADDITIONAL_FEATURES_Title));
            String messageStr = getString(R.string.ALERT_FULL_VERSION_ADDITIONAL_FEATURES_Message);
            builder.setMessage(messageStr);
            builder.setPositiveButton(getString(R.string.Open_App_Store), new DialogClickListener(3, this));
            builder.setNeutralButton(getString(R.string.ALERTDIALOG_Close), null);
            return builder.create();
        } else if (dialogType == 1032) {
            builder.setTitle(getString(R.string.ALERT_END_TO_END_ENCRYPTION_Title));
            String messageStr = getString(R.string.ALERT_END_TO_END_ENCRYPTION_PASSWORD_TOO_SHORT) + "\n\n";
            messageStr += getString(R.string.ALERT_END_TO_END_ENCRYPTION_SET_LONGER_PASSWORD_TRY_AGAIN);
            builder.setMessage(messageStr);
            builder.setPositiveButton(getString(R.string.ALERTDIALOG_OK), new AlertDialogAction(this, 4));
            // The too-short notice must be confirmed with OK; it cannot be cancelled.
            builder.setCancelable(false);
            setCancelable(false);
            return builder.create();
        } else if (dialogType == 1035) {
            builder.setTitle(getString(R.string.ALERT_VERSION_MISMATCH_Title));
            // The message ends with a web address with more information on causes and fixes.
            final String messageStr = getString(R.string.ALERT_VERSION_MISMATCH_Message, getString(R.string.app_name)) + "\n\n" + getString(R.string.ALERT_VERSION_MISMATCH_Message_note_causes_solutions_website) + "\n" + "https://www.monitor-app.example/auto/version-mismatch";
            builder.setMessage(messageStr);
            builder.setPositiveButton(getString(R.string.ALERT_UPDATE_REQUIRED_Update_Now), new AlertDialogAction(this, 5));
            builder.setNegativeButton(getString(R.string.ALERTDIALOG_Open_Web_Page), new DialogClickListener(4, this));
            builder.setNeutralButton(getString(R.string.ALERTDIALOG_Close), new DialogDismissListener(0));
            return builder.create();
        } else if (dialogType == 1036) {
            builder.setTitle(getString(R.string.ALERT_VERIFY_CODE_RECEIVER_Title));
            // The verification code in the message argument is appended directly after the
            // resource text, with no separator.
            builder.setMessage(getString(R.string.ALERT_VERIFY_CODE_RECEIVER_Message) + dialogMessage);
            builder.setPositiveButton(getString(R.string.ALERTDIALOG_OK), new RestartOrKeepClickListener(2));
            // The share button gets its listener in onStart so the dialog stays open after sharing.
            builder.setNeutralButton(getString(R.string.ALERTDIALOG_Share), null);
            return builder.create();
        } else if (dialogType == 1037) {
            // The title argument is split on "%": index 0 is the title and index 1 the message, so
            // the message part must not contain "%".
            final String[] titleMsgArray = dialogTitle.split("%");
            builder.setTitle(titleMsgArray[0]);
            builder.setMessage(titleMsgArray[1]);
            builder.setPositiveButton(getString(R.string.ALERTDIALOG_OK), new DialogDismissListener(2));
            builder.setNeutralButton(getString(R.string.ALERTDIALOG_Share), null);
            return builder.create();
        } else {
            // Any type without a branch gets a fixed English error dialog that names the type
            // number.
            return builder.setTitle("Error").setMessage("Please write a bug report with the following content:\n\nUnknown BabyPhoneAlertDialogFragment " + dialogType + "\n\nThanks for your help!").create();
        }
    }

}

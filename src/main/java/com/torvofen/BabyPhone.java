/*
 * Runs every screen of the app inside one activity by swapping layouts. navigateTo reads
 * AppState.currentViewName, inflates the matching layout, wires click listeners and focus, styles
 * the toolbar, and may queue the new-features and agreement dialogs. onClick either moves to
 * another screen through navigateTo or starts a session: it stores the chosen configuration in
 * AppState, shows a progress message and passes an underscore-joined token to
 * AppState.startController. The lifecycle callbacks keep AppState in step: onResume reloads
 * preferences, registers the activity and rebuilds the current screen, and onPause saves
 * preferences and releases the camera and wake lock. UI messages go out as numeric codes through
 * SessionController.postMessage, and commands through AppState.enqueueCommand.
 */
package com.torvofen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.billing.BillingManager;
import crypto.EncryptionKeys;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The activity is its own touch and click listener. setClickListener, and the talkback button's
 * touch registration in navigateTo, route view events to onTouch and onClick, which pick the
 * action by view id.
 */
public class BabyPhone extends AppCompatActivity
        implements View.OnTouchListener, View.OnClickListener {

    /**
     * Rotation of the display, in degrees, as found in onCreate
     */
    public static int naturalRotation = 0;


    /**
     * For error reporting, etc
     */
    protected String logTag = "BabyPhone";


    /**
     *  Bundle that we remember, but from an onResume perspective
     */
    protected Bundle savedInstanceState = null;


    /**
     * Built with this activity at construction; onDestroy sets it to null.
     */
    protected BabyPhoneHandler activityHelper = new BabyPhoneHandler(this);
    /*
     * Talkback worker thread
     */
    AudioTransmitterMonitor talkBackTask = null;


    /**
     * The small dialog box with spinning progress wheel
     */
    ProgressDialog progressDialog;


    /**
     * WakeLock object
     */
    PowerManager.WakeLock wakeLock;


    /**
     * Subscription buying object!
     */
    BillingManager connectivityMonitor;


    /**
     * Set to "1" by both add-receiver buttons in onClick right before the token is built, where it
     * is the third token field.
     */
    String addFlag = "";

    /**
     * "1" for the permanent add-receiver button and "0" for the temporary one; it becomes the
     * fourth token field.
     */
    String permanentFlag = "";

    /**
     * Registered for ACTION_SHUTDOWN in onCreate. onDestroy unregisters it and sets the field to
     * null, so the unregister call runs only once.
     */
    ActionShutdownReceiver shutdownReceiver = null;


    /**
     * Runs before onCreate, so snapshotController is already set when onResume and onClick use it.
     */
    public BabyPhone() {

        getRequestedOrientation();

        snapshotController = new SnapshotController(this);
    }



    /**
     * Which SessionConfig Identifier of selected user-radio button group
     * (Sender/Receiver) should be used to start the session on quick-start?
     *
     * @return Either a valid SessionConfig Identifier or null
     */
    protected static String getQuickStartConfig () {

        // Stays null when there was no earlier session or the stored name has neither prefix;
        // callers take null as "no quick start".
        String sessionType = null;

        // Any sender configuration, such as "bpm_sender_AddTrustedReceiverTemporarily", becomes
        // the trusted-receiver-only start. Any receiver configuration, including
        // "bpm_receiver_ConnectToSenderByEnteredPassword", becomes connect-to-latest-sender. Quick
        // start therefore never repeats the add-receiver or password step.
        if (AppState.startConfigurationLastSession != null) {

            if (AppState.startConfigurationLastSession.startsWith("bpm_sender"))
                sessionType = "bpm_sender_AllowTrustedReceiverOnly";

            if (AppState.startConfigurationLastSession.startsWith("bpm_receiver"))
                sessionType = "bpm_receiver_ConnectToLatestSender";

        }

        return sessionType;
    }


    /**
     * Use this helper to check if we've previously paired a sender/receiver
     * pair?
     *
     * @return True if we can pass this check
     */
    private static boolean hasPairedDevice () {

        // All three must hold: this device has a UID, a last sender UID is stored, and a tan is
        // stored. navigateTo uses it to enable the receiver quick start and the connect-to-latest
        // button, and startSession uses it to refuse a receiver quick start.
        return (!AppState.deviceUID.equals("")
                && (AppState.lastSenderDeviceUID != null)
                && !AppState.tan.equals(""));
    }


    /**
     * Only the sender reports its torch. torchState -1, 0 and 1 map to the DISABLED, OFF and ON
     * control commands; any other value, such as the 2 a receiver sets while it waits for a reply,
     * sends nothing.
     */
    static void sendTorchState () {

        if (AppState.isSender) {

            if (AppState.torchState == -1)
                AppState.enqueueCommand("sendControlMessageSenderTorchDISABLED", null);
            else if (AppState.torchState == 0)
                AppState.enqueueCommand("sendControlMessageSenderTorchOFF", null);
            else if (AppState.torchState == 1)
                AppState.enqueueCommand("sendControlMessageSenderTorchON", null);

        }
    }



    /**  Color the actionBar, etc. */
    protected static void styleToolbar(View tb, AppCompatActivity ctx, int title) {

        // A null view makes the whole call do nothing; a non-null view must be a Toolbar or the
        // cast throws.
        if (tb != null) {

            Toolbar toolbar = (Toolbar) tb;
            ViewParent parent = toolbar.getParent();

            // The toolbar's parent is painted black. If it has exactly two children, the second
            // one gets the window background color; with any other child count only the black is
            // applied.
            if (parent instanceof ViewGroup) {

                ViewGroup tbContainer = (ViewGroup) parent;
                tbContainer.setBackgroundColor(Color.BLACK);

                if (tbContainer.getChildCount() == 2)
                    tbContainer.getChildAt(1).setBackgroundColor(
                            ContextCompat.getColor(ctx, R.color.fensterhintergrund));

                if (AppState.isTelevision()) {

                    // On TV, pad the toolbar container by 5% of the screen size
                    DisplayMetrics metrics = new DisplayMetrics();
                    ctx.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int breite = metrics.widthPixels;
                    int hoehe = metrics.heightPixels;
                    // Example: a 1920 by 1080 screen gives 96 pixels left and right and 54 top and
                    // bottom; the int cast drops any fraction.
                    int i = (int)(0.05 * breite);
                    int j = (int)(0.05 * hoehe);
                    tbContainer.setPadding(i, j, i, j);
                }

            }

            // Gewünschte Aktionsleisten-Optik inkl. Icon setzen
            toolbar.setLogo(ContextCompat.getDrawable(toolbar.getContext(),
                    R.drawable.ic_launcher_babyphone));

            // The title is always the app name. A subtitle is set only for a positive resource id,
            // so navigateTo passes 0 to skip it.
            toolbar.setTitle(toolbar.getContext().getText(R.string.app_name));

            if (title > 0)
                toolbar.setSubtitle(toolbar.getContext().getText(title));

        }
    }


    /**
     * message needs at least two entries, title first and text second. A type of 0 is replaced by
     * 1, so the callers here that pass 0 all post type 1 with message code 61.
     */
    protected static void showErrorAlert(String[] message, int type) {

        if (type == 0) {
            type = 1;
        }

        SessionController.postMessage(61, new Object[] {type, message[0], message[1]}, false);
    }


    /**
     * Same message code 61 as showErrorAlert, with the fixed type 4.
     */
    static void showInfoAlert(String[] message) {

        SessionController.postMessage(61, new Object[] {4, message[0], message[1]}, false);
    }


    /**
     * Same message code 61, with the fixed type 1701.
     */
    protected static void showWarningAlert(String[] message) {

        SessionController.postMessage(61, new Object[] {1701, message[0], message[1]}, false);
    }



    /**
     * Because navigateTo always overwrites startFilter, this also clears any filter left from the
     * previous navigation.
     */
    protected final void showScreen(String newScreen) {

        navigateTo(newScreen, null);
    }


    /**
     * Builds the requested screen; null keeps the current one.
     */
    protected final void navigateTo(String newScreen,
                                    String startFilter) {

        // Posts code 60 with the id 1001 before any layout is built; 1001 is the same id that
        // showProgress sends with code 59.
        SessionController.postMessage(60, 1001, false);

        // Cleared on every navigation and set back to true only near the end of the "main" branch,
        // so every other screen leaves the flag false while it is built.
        AppState.setInMainSession(false);


        if (newScreen != null) {

            AppState.currentViewName = newScreen;

        }

        // Written even when null, so the "NoQuickStartSelectStartMode" filter lasts only until the
        // next navigation that does not pass it again.
        AppState.startFilter = startFilter;

        String str;
        // Entering the picker screen ends whatever came before: camera pause, remote battery
        // level, torch state and calibration flag are reset, the camera is released, open session
        // dialogs are dismissed, encryption keys are reset and talkback is stopped.
        if (AppState.currentViewName == "pick_sender_receiver") {
            /* Verschiedene Sachen rücksetzen */
            AppState.isCameraPaused = false;
            AppState.remoteBatteryLevel = -1.0F;
            AppState.torchState = -1;
            AppState.micCalibrationPending = false;
            // releaseCamera leaves cameraHolder null, so the next build of the "main" screen opens
            // the camera afresh.
            this.releaseCamera();

            DialogHelper.dismissExisting(this, 1036);
            DialogHelper.dismissExisting(this, 1037);
            DialogHelper.dismissExisting(this, 1503);
            DialogHelper.dismissExisting(this, 1004);
            DialogHelper.dismissExisting(this, 1005);
            DialogHelper.dismissExisting(this, 1006);

            EncryptionKeys.reset();
            this.stopTalkBack();
            SessionController.postMessage(64, null, false);
            AppState.lastTemperatureText = "NULL";
            AppState.lastHumidityText = "NULL";


            DialogHelper.dismissExisting(this, 1010);
            DialogHelper.dismissExisting(this, 1601);

            if (AppState.isTelevision()) {
                AppState.cancelTvNotification();
            }
            setContentView(R.layout.pick_sender_receiver);
            // Quick-start text is shown only when it can work. A sender configuration needs a
            // device UID and an earlier successful sender run; a receiver configuration needs
            // hasPairedDevice. In every other case str ends up null.
            String quickStartConfig = getQuickStartConfig();
            if (quickStartConfig != null) {
                if (!quickStartConfig.equals("bpm_receiver_ConnectToLatestSender")) {
                    if (quickStartConfig.equals("bpm_sender_AllowTrustedReceiverOnly")) {
                        if (!AppState.deviceUID.equals("") && AppState.wasSuccessfulSenderInPast) {
                            str = getString(R.string.PSR_Sender_with_Baby);
                        } else {
                            str = null;
                        }
                    } else {
                        str = null;
                    }
                } else {
                    if (hasPairedDevice()) {
                        str = getString(R.string.PSR_Receiver_with_Parents);
                    } else {
                        str = null;
                    }
                }
            } else {
                str = null;
            }
            boolean flag;
            // Example: a paired receiver whose last session started with "bpm_receiver" sees only
            // the quick-start layout. Pressing the select-start-mode button calls navigateTo(null,
            // "NoQuickStartSelectStartMode"), the rebuild computes flag false, and the mode
            // buttons appear instead.
            if ((str != null) && (!("NoQuickStartSelectStartMode"
                    .equals(startFilter))))
            {
                flag = true;
            } else
                {
                flag = false;
            }
            // Exactly one of the two layouts is removed, so the picker shows either the
            // quick-start block or the start-mode block.
            if (flag) {
                this.setViewVisibility(R.id.layoutStartBabyPhoneAs, View.GONE);
                View child = this.findViewById(R.id.textQuickStartAnnotation);
                if (child != null) {
                    ((AutoResizeTextView) child).setText(str);
                }
            } else {
                this.setViewVisibility(R.id.layoutQuickStart, View.GONE);
            }
            // On a television the sender and license buttons are disabled and get no click
            // listener. The license note is made INVISIBLE, so it keeps its space in the layout.
            if (AppState.isTelevision()) {
                View child1 = this.findViewById(R.id.buttonStartAsSender);
                if (child1 != null) {
                    child1.setEnabled(false);
                }
                View child2 = this.findViewById(R.id.buttonLicenseManager);
                if (child2 != null) {
                    child2.setEnabled(false);
                }
                this.setViewVisibility(R.id.PSR_License_required, View.INVISIBLE);
            } else {
                this.setClickListener(R.id.buttonStartAsSender);
                this.setClickListener(R.id.buttonLicenseManager);
            }
            this.setClickListener(R.id.buttonQuickStart);
            this.setClickListener(R.id.buttonNoQuickStartSelectStartMode);
            this.setClickListener(R.id.buttonStartAsReceiver);
            this.setClickListener(R.id.buttonMiscellaneous);
            // Focus goes to quick start when it is shown; otherwise to the receiver button on a
            // television, where the sender button is disabled, and to the sender button elsewhere.
            if (flag) {
                this.requestFocusOn(R.id.buttonQuickStart);
            } else if (AppState.isTelevision()) {
                this.requestFocusOn(R.id.buttonStartAsReceiver);
            } else {
                this.requestFocusOn(R.id.buttonStartAsSender);
            }
            // The heading and the select-start-mode button get the same formatted text, with the
            // babyphone name filled into PSR_Start_BabyPhone_as.
            View child21 = this.findViewById(R.id.PSR_Start_BabyPhone_as);
            if (child21 != null) {
                ((AutoResizeTextView) child21)
                        .setText(
                                this.getString(
                                        R.string.PSR_Start_BabyPhone_as,
                                        this.getString(R.string.babyphone)));
            }
            View child22 = this.findViewById(R.id.buttonNoQuickStartSelectStartMode);
            if (child22 != null) {
                ((AutoResizeTextView) child22)
                        .setText(
                                this.getString(
                                        R.string.PSR_Start_BabyPhone_as,
                                        this.getString(R.string.babyphone)));
            }
        } else if (AppState.currentViewName == "start_as_sender") {
            setContentView(R.layout.start_as_sender);
            this.setClickListener(R.id.buttonStartAddNewTrustedReceiver);
            // Trusted-receiver-only start is allowed only with a device UID and an earlier
            // successful sender run. Otherwise the button is disabled, gets no listener, and focus
            // moves to adding a new receiver.
            if (!AppState.deviceUID.equals("") && AppState.wasSuccessfulSenderInPast) {
                this.setClickListener(R.id.buttonStartAllowTrustedReceiverOnly);
                this.requestFocusOn(R.id.buttonStartAllowTrustedReceiverOnly);
            } else {
                View child = this.findViewById(R.id.buttonStartAllowTrustedReceiverOnly);
                if (child != null) {
                    child.setEnabled(false);
                }
                this.requestFocusOn(R.id.buttonStartAddNewTrustedReceiver);
            }
        } else if (AppState.currentViewName == "start_as_receiver") {
            setContentView(R.layout.start_as_receiver);
            this.setClickListener(R.id.buttonStartEnterSenderPassword);
            // Connect-to-latest is allowed only after pairing. Otherwise it is disabled and focus
            // goes to password entry.
            if (hasPairedDevice()) {
                this.setClickListener(R.id.buttonStartConnectToLatestSender);
                this.requestFocusOn(R.id.buttonStartConnectToLatestSender);
            } else {
                View child1 = this.findViewById(R.id.buttonStartConnectToLatestSender);
                if (child1 != null) {
                    child1.setEnabled(false);
                }
                this.requestFocusOn(R.id.buttonStartEnterSenderPassword);
            }
        } else if (AppState.currentViewName == "start_as_sender_add_receiver") {
            setContentView(R.layout.start_as_sender_add_receiver);
            this.setClickListener(R.id.buttonStartAddTrustedReceiverPermanently);
            this.setClickListener(R.id.buttonStartAddTrustedReceiverTemporarily);
            // Focus starts on the permanent option; both buttons lead to the same session start in
            // onClick, which differs only in permanentFlag.
            this.requestFocusOn(R.id.buttonStartAddTrustedReceiverPermanently);
        } else if (AppState.currentViewName == "start_as_receiver_enter_password") {
            setContentView(R.layout.start_as_receiver_enter_password);
            this.setClickListener(R.id.buttonStartConnectToSenderByEnteredPassword);
            EditText child9 = this.findViewById(R.id.editTextSenderPassword);
            // The password typed before a recreation is restored once, from the key
            // onSaveInstanceState writes.
            if (savedInstanceState != null) {
                String string = savedInstanceState
                        .getString("start_as_receiver_enter_password_editTextSenderPassword");
                if (string != null) {
                    child9.setText(string);
                }
                savedInstanceState = null;
            }
            // The text watcher and the editor-action listener are attached after any restore.
            child9.addTextChangedListener(new AutoShrinkTextWatcher(child9));
            child9
                    .setOnEditorActionListener(new PasswordEditorActionListener(
                            this));
            // The soft keyboard is opened automatically only in portrait; in landscape the field
            // is not focused here.
            int orientation = this.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                child9.requestFocus();
                ((InputMethodManager) this
                        .getSystemService("input_method"))
                        .showSoftInput(child9, 0);
            }
        } else if (AppState.currentViewName == "license_manager_overview") {
            // Redrawn unless this is a plain rebuild (newScreen null) while a billing manager
            // exists. Example: onResume on this screen with billing present skips both the layout
            // and the status request, so the shown content stays. An explicit navigation, or a
            // television where the manager is null, rebuilds the screen and asks again.
            if (!((newScreen == null) && (this.connectivityMonitor != null))) {
                setContentView(R.layout.license_manager_overview);
                this.setClickListener(R.id.buttonLicenseManagerPurchaseHistory);
                this.setClickListener(R.id.buttonLicenseManagerLicenseNumber);
                showProgress(getString(R.string.LMO_Retrieve_License_Status));
                // Token fields joined by underscores: "6", device UID, tan, build id, "1".
                AppState.startController("6_" + AppState.deviceUID + "_" + AppState.tan + "_" + AppState.buildId + "_1");
            }
        } else if (AppState.currentViewName == "miscellaneous") {
            this.setContentView(R.layout.miscellaneous);
            // Removing trusted devices needs a device UID and either a stored last sender or an
            // earlier successful sender run; otherwise the button is disabled and focus goes to
            // the bug report button.
            if (!AppState.deviceUID.equals("") && (AppState.lastSenderDeviceUID != null || AppState.wasSuccessfulSenderInPast)) {
                this.setClickListener(R.id.buttonRemoveTrustedSenderAndReceiver);
                this.requestFocusOn(R.id.buttonRemoveTrustedSenderAndReceiver);
            } else {
                View child8 = this.findViewById(R.id.buttonRemoveTrustedSenderAndReceiver);
                if (child8 != null)
                    child8.setEnabled(false);

                this.requestFocusOn(R.id.buttonBugReport);
            }

            this.setClickListener(R.id.buttonBugReport);
            this.setClickListener(R.id.buttonFeatureRequest);
            this.setClickListener(R.id.buttonAgreement);
            this.setClickListener(R.id.buttonPrivacyPolicy);
            this.setClickListener(R.id.buttonAbout);
        } else if (AppState.currentViewName == "main") {
            // The sender always uses the plain main layout. A receiver picks a layout by
            // mainViewType, and any value other than the two named ones gets the plain layout.
            if (AppState.isSender) {
                this.setContentView(R.layout.main);
            } else if ("large_video_image".equals(AppState.mainViewType)) {
                this.setContentView(R.layout.main_large_video_image);
            } else if ("hide_video_elements".equals(AppState.mainViewType)) {
                this.setContentView(R.layout.main_hide_video_elements);
            } else {
                this.setContentView(R.layout.main);
            }

            AppState.setMainReady(false);
            this.snapshotTimeText = this.findViewById(R.id.textTimeSnapshotTaken);

            // The image view is assigned and wired in one step, so the field is null on layouts
            // that lack it.
            if ((this.receiverImageView = this.findViewById(R.id.videoReceiverImageView)) != null) {
                this.setClickListener(R.id.videoReceiverImageView);
            }

            // Only the receiver watches the image view's layout; the observer is handed over so
            // VideoLayoutListener can work with it.
            if (!AppState.isSender && this.receiverImageView != null) {
                ViewTreeObserver observer = this.receiverImageView.getViewTreeObserver();
                observer.addOnGlobalLayoutListener(new VideoLayoutListener(this, observer));
            }

            this.receiverProgressBar = this.findViewById(R.id.videoReceiverImageViewProgressBar);
            this.receiverMultiProgressBar = this.findViewById(R.id.videoReceiverImageViewProgressBarMultipleSnapshots);

            if ((this.stretchButton = this.findViewById(R.id.videoButtonStretch)) != null)
                this.setClickListener(R.id.videoButtonStretch);

            this.setClickListener(R.id.buttonExit);

            this.previewPlaceHolder = this.findViewById(R.id.videoSenderPreviewPlaceHolder);

            // The camera is opened only when no holder exists, so a rebuild after a layout change
            // reuses the open camera. isCameraReleased is set false even when openCamera returns
            // null.
            if (AppState.isSender && this.cameraHolder == null) {
                CameraThread openedCamera = CameraThread.openCamera(this, AppState.preferredCameraId);
                this.cameraHolder = openedCamera;
                AppState.isCameraReleased = false;

                if (openedCamera != null) {
                    // cameraRotation was worked out in onCreate from the display rotation.
                    int rotation = this.cameraRotation;
                    Camera camera = openedCamera.camera;

                    if (camera != null)
                        camera.setDisplayOrientation(rotation);

                }

            }

            if (AppState.isSender) {

                if (this.previewPlaceHolder != null) {

                    // A preview view from an earlier build loses its camera reference and is
                    // removed, so only the new preview is tied to the holder.
                    if (this.cameraPreview != null) {
                        this.cameraPreview.cameraHolder = null;
                        this.previewPlaceHolder.removeAllViews();
                    }

                    this.cameraPreview = new CameraPreviewView(this, this);
                    this.previewPlaceHolder.addView(this.cameraPreview, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    // With a camera, the surface view is added and the supported preview sizes are
                    // read; if the parameters cannot be read, supportedSizes is null. Without a
                    // camera, the no-camera text is shown in the preview instead.
                    if ((this.cameraPreview.cameraHolder = this.cameraHolder) != null) {
                        this.cameraPreview.addView(this.cameraPreview.surfaceView);
                        Camera camera = this.cameraPreview.cameraHolder.camera;
                        Camera.Parameters parameters = null;

                        if (camera != null)
                            parameters = camera.getParameters();

                        if (parameters != null) {
                            this.cameraPreview.supportedSizes = parameters.getSupportedPreviewSizes();
                        } else {
                            this.cameraPreview.supportedSizes = null;
                        }

                        this.cameraPreview.requestLayout();
                    } else {
                        this.cameraPreview.addView(this.cameraPreview.noCameraText);
                        this.cameraPreview.requestLayout();
                    }
                }

                this.setViewVisibility(R.id.videoReceiverPlaceHolder, View.GONE);

                if (this.findViewById(R.id.textRecordedNoise) != null)
                    ((AutoResizeTextView) this.findViewById(R.id.textRecordedNoise)).setText(this.getString(R.string.MAIN_Recorded_Noise));

                this.setViewVisibility(R.id.viewRemoteDeviceBatteryLevel, View.GONE);
                this.setClickListener(R.id.viewEndToEndEncryptionStatus);
                View encryptionStatusView = this.findViewById(R.id.viewEndToEndEncryptionStatus);

                if (encryptionStatusView != null) {

                    // The locked icon appears only for status 1; every other status shows the
                    // unlocked icon.
                    if (EncryptionKeys.getStatus() == 1) {
                        ((ImageView) encryptionStatusView).setImageDrawable(this.getResources().getDrawable(R.drawable.lock_locked));
                    } else
                        ((ImageView) encryptionStatusView).setImageDrawable(this.getResources().getDrawable(R.drawable.lock_unlocked));
                }

                this.setViewVisibility(R.id.videoButtonTakeSnapshot2, View.GONE);
                this.setViewVisibility(R.id.videoButtonCameraNightMode, View.GONE);
                this.setViewVisibility(R.id.videoButtonRotateRight, View.GONE);
                this.setViewVisibility(R.id.videoButtonRotateLeft, View.GONE);

                // The switch button is wired only when there is more than one camera; otherwise it
                // is INVISIBLE and keeps its space. This also keeps onClick's modulo from dividing
                // by zero.
                if (CameraThread.getNumberOfCameras() > 1)
                    this.setClickListener(R.id.videoButtonSwitchCamera);
                else
                    this.setViewVisibility(R.id.videoButtonSwitchCamera, View.INVISIBLE);

                this.setClickListener(R.id.videoButtonCameraFlashTorch);
                this.setClickListener(R.id.videoButtonPreviewStandbyOnOff);

                if (this.findViewById(R.id.videoButtonPreviewStandbyOnOff) != null) {
                    ((ViewCameraPreviewStandbyOnOff) this.findViewById(R.id.videoButtonPreviewStandbyOnOff)).text = this.getString(R.string.MAIN_Camera_Standby);
                }

                // Without the camera permission, the prompt text is shown, made clickable and
                // focused; clicking it requests the permission with PERMISSION_REQUEST_CAMERA, and
                // onRequestPermissionsResult handles the answer.
                if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                    this.setViewVisibility(R.id.videoSenderTextPermissionRequestCamera, View.VISIBLE);
                    this.setClickListener(R.id.videoSenderTextPermissionRequestCamera);
                    this.requestFocusOn(R.id.videoSenderTextPermissionRequestCamera);
                } else {
                    this.setViewVisibility(R.id.videoSenderTextPermissionRequestCamera, View.GONE);
                    this.requestFocusOn(R.id.buttonAudioRestartMicCalibration);
                }

                this.setViewVisibility(R.id.buttonMuteTemporarily, View.GONE);
                this.setViewVisibility(R.id.buttonPush2Listen, View.GONE);
                this.setViewVisibility(R.id.layoutSpeakerVolume, View.GONE);
                this.setClickListener(R.id.buttonAudioRestartMicCalibration);
                this.setClickListener(R.id.layoutBoxSensorAmbientTemperature);
                this.setClickListener(R.id.layoutBoxSensorRelativeHumidity);
                // Sensor measurements are started for the sender session.
                AppState.enqueueCommand("addSensorMeasurementListener", null);
            } else {

                // Receiver branch: the sender-only preview and encryption status are hidden, and
                // the snapshot, night mode, torch and rotate controls are wired.
                this.setViewVisibility(R.id.videoSenderPlaceHolder, View.GONE);

                if (this.findViewById(R.id.textRecordedNoise) != null)
                    ((AutoResizeTextView) this.findViewById(R.id.textRecordedNoise)).setText(this.getString(R.string.MAIN_Recorded_Noise_Sensitivity));

                this.setViewVisibility(R.id.layoutEndToEndEncryptionStatus, View.GONE);
                this.setClickListener(R.id.mainViewMaximize);
                this.setClickListener(R.id.mainViewMinimize);

                this.setClickListener(R.id.videoButtonTakeSnapshot);
                this.setClickListener(R.id.videoButtonTakeSnapshot2);
                this.setClickListener(R.id.videoButtonCameraNightMode);
                this.setClickListener(R.id.videoButtonCameraFlashTorch);
                this.setClickListener(R.id.videoButtonRotateRight);
                this.setClickListener(R.id.videoButtonRotateLeft);
                this.requestFocusOn(R.id.videoButtonTakeSnapshot);

                View snapshotButton = this.findViewById(R.id.videoButtonTakeSnapshot);

                if (snapshotButton != null) {
                    ((ViewMeasuredFocusable) snapshotButton).showFill = false;
                }

                this.setViewVisibility(R.id.videoButtonSwitchCamera, View.GONE);

                // The standby text is only ever made visible here; when the camera is not paused,
                // the new layout keeps its own default.
                if (AppState.isCameraPaused && this.findViewById(R.id.cameraInStandbyText) != null) {
                    this.setViewVisibility(R.id.cameraInStandbyText, View.VISIBLE);
                }

                this.setClickListener(R.id.buttonPush2Listen);

                // On a television the volume, mute and talkback buttons are made INVISIBLE.
                // Elsewhere the talkback button gets both listeners: onTouch handles press and
                // release, and onClick has no branch for it.
                if (AppState.isTelevision()) {
                    this.setViewVisibility(R.id.buttonMuteTemporarily, View.INVISIBLE);
                    this.setViewVisibility(R.id.audioButtonRaiseVolume, View.INVISIBLE);
                    this.setViewVisibility(R.id.audioButtonLowerVolume, View.INVISIBLE);
                    this.setViewVisibility(R.id.buttonReceiverTalkBack, View.INVISIBLE);
                } else {
                    this.setClickListener(R.id.buttonMuteTemporarily);
                    this.setClickListener(R.id.audioButtonRaiseVolume);
                    this.setClickListener(R.id.audioButtonLowerVolume);

                    if (this.findViewById(R.id.buttonReceiverTalkBack) != null) {
                        this.findViewById(R.id.buttonReceiverTalkBack).setOnTouchListener(this);
                    }

                    this.setClickListener(R.id.buttonReceiverTalkBack);
                }

                this.setViewVisibility(R.id.layoutMicCalibrationButton, View.GONE);
                // The receiver asks the sender for its audio transmission mode each time the main
                // screen is built.
                AppState.enqueueCommand("sendControlMessageAudioRequestTransmissionMode", null);
            }

            // Codes 24 and 25 are posted with "RESTORE_LAST_KNOWN_VALUE" on every main build, for
            // both roles.
            SessionController.postMessage(24, "RESTORE_LAST_KNOWN_VALUE", false);
            SessionController.postMessage(25, "RESTORE_LAST_KNOWN_VALUE", false);

            if (AppState.isSender) {
                this.setViewVisibility(R.id.timerLayoutReceiver, View.GONE);
                this.setViewVisibility(R.id.timerLayoutReceiver2, View.GONE);
                View senderTimerText = this.findViewById(R.id.timerLayoutSenderTextLocal);

                if (senderTimerText != null) {
                    ((ViewTimerText) senderTimerText).setTimerText(this.getString(R.string.MAIN_Baby));
                }
            } else {
                this.setViewVisibility(R.id.timerLayoutSender, View.GONE);
                View localTimerText = this.findViewById(R.id.timerLayoutReceiverTextLocal);

                if (localTimerText != null) {
                    ((ViewTimerText) localTimerText).setTimerText(this.getString(R.string.MAIN_Parents));
                }

                View remoteTimerText = this.findViewById(R.id.timerLayoutReceiverTextRemote);

                if (remoteTimerText != null) {
                    ((ViewTimerText) remoteTimerText).setTimerText(this.getString(R.string.MAIN_Baby));
                }
            }

            // Video and audio status views start hidden; only the control status view is asked to
            // show control state.
            this.setViewVisibility(R.id.videoTransmitterStatusView, View.INVISIBLE);
            this.setViewVisibility(R.id.audioTransmitterStatusView, View.INVISIBLE);
            View controlStatusView = this.findViewById(R.id.controlTransmitterStatusView);

            if (controlStatusView != null) {
                ((TransmitterStatusView) controlStatusView).requestControl();
            }

            AppState.setInMainSession(true);

            // Dialog 1034 is shown at most once while batteryPromptShown stays true, only on
            // Android 6 and later, and only if the user has not chosen not to see it again.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!AppState.batteryPromptShown)
                    && (!AppState.dozeDialogDoNotShowAgain)) {
                boolean powerOptimizationsAvailable = false;

                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (AppState.appContext != null)
                        && (AppState.packageName != null)) {
                    // isIgnoringBatteryOptimizations is negated, so true here means the app is
                    // still subject to battery optimizations and the prompt is worth showing.
                    powerOptimizationsAvailable = !((PowerManager) AppState.appContext
                            .getSystemService("power"))
                            .isIgnoringBatteryOptimizations(AppState.packageName);
                }

                if (powerOptimizationsAvailable) {
                    DialogHelper.show(this, 1034, null, null);
                    AppState.batteryPromptShown = true;
                }
            }

            // A new thread runs DelayedInitRunnable on every build of the main screen, including
            // rebuilds from onResume.
            Thread initThread = new Thread(new DelayedInitRunnable());
            initThread.start();
        }

        // Runs on every navigation, for every screen, while the stored version differs from 56.
        if (AppState.newFeaturesAlertDialogShownVersion != 56) {
            String message = this.getString(R.string.ALERT_NEW_FEATURES_Message_Intro);
            // Entry dates are parsed as short German dates (day.month.year) and shown in the
            // default locale's medium date format.
            DateFormat inputFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.GERMAN);
            DateFormat outputFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            // Release date followed by feature numbers, optionally with "#argument"
            String[] entries = new String[]{"28.10.2025_42#15_42#16", "01.11.2024_19", "15.09.2024_42#14_43#5.0_19",
                    "02.11.2023_42#13", "10.02.2022_42#10_42#12", "28.12.2019_37_38_39_40_41_42#8_42#9_43#4.1_44", "21.02.2018_19", "12.11.2017_35", "30.07.2017_34_33_32_31", "31.10.2016_30",
                    "14.08.2016_27_29_28_26", "31.03.2016_25", "02.02.2016_24",
                    "16.12.2015_19", "04.11.2015_23_19", "26.09.2015_20",
                    "12.09.2015_21_22",
                    "24.07.2015_20", "07.07.2015_19",
                    "13.12.2014_17_18_15", "25.07.2014_12_13_14",
                    "24.05.2014_8_9_10_11",
                    "15.03.2014_7", "04.02.2014_5",
                    "27.01.2014_3_4",
                    "13.12.2013_1_2"};

            for (String entry : entries) {
                // parts[0] is the date and every later part is one feature. An entry with only a
                // date fails the length check and adds nothing.
                String[] parts = entry.split("_");

                if (parts.length >= 2) {

                    try {
                        Date releaseDate = inputFormat.parse(parts[0]);
                        String formattedDate = outputFormat.format(releaseDate);
                        message = message + "\n\n" + formattedDate;
                        int index = 1;

                        // Example "15.09.2024_42#14_43#5.0_19": three features, numbered "1.) " to
                        // "3.) ". "42#14" loads ALERT_NEW_FEATURES_Message_42 and formats it with
                        // "14", and "19" is used as is. A one-feature entry like "01.11.2024_19"
                        // gets no number because parts.length is 2.
                        while (true) {
                            if (index >= parts.length)
                                break;

                            message = message + "\n";

                            if (parts.length > 2) {
                                message = message + index + ".) ";
                            }

                            String[] feature = parts[index].split("#");
                            int identifier = this.getResources()
                                    .getIdentifier(
                                            "ALERT_NEW_FEATURES_Message_"
                                                    + feature[0],
                                            "string",
                                            this.getPackageName());

                            // A line break and any number are added before the lookup, so a
                            // feature whose resource is missing (identifier 0) leaves an empty
                            // numbered line.
                            if (identifier != 0) {
                                if (feature.length == 1) {
                                    message = message
                                            + this.getString(identifier);
                                } else if (feature.length == 2) {
                                    message = message
                                            + this.getString(identifier,
                                            feature[1]);
                                } else {
                                    // A feature with more than one '#' gets this fixed text
                                    // instead of a resource.
                                    message = message
                                            + "ERROR! PLEASE REPORT THIS TO OUR SUPPORT TEAM! THANKS!";
                                }
                            }

                            ++index;
                        }
                    } catch (ParseException e) {
                    }
                }
            }

            // Dialog 1002 receives the assembled message plus the closing text.
            DialogHelper.show(this, 1002, null,
                    message + "\n\n"
                            + this.getString(R.string.ALERT_NEW_FEATURES_Message_End));
        }

        // The agreement dialog 1001 appears on every navigation until the accepted version is 1.
        if (AppState.firstStartupAlertDialogAcceptedVersion != 1) {
            DialogHelper.show(this, 1001, null, null);
        }

        if (AppState.currentViewName == "main") {
            HashMap<String, String> encryptionInfo = new HashMap<>();

            if (EncryptionKeys.getStatus() == 1) {
                encryptionInfo.put("encryption", "enabled");
            } else if (EncryptionKeys.getStatus() == 0) {
                encryptionInfo.put("encryption", "disabled");
            } else {
                encryptionInfo.put("encryption", "unknown");
            }
        }

        // The toolbar is styled without a subtitle before its menu is inflated.
        Toolbar toolbar = this.findViewById(R.id.Toolbar);
        BabyPhone.styleToolbar(toolbar, this, 0);

        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(new MainMenuItemListener(this));
            toolbar.inflateMenu(R.menu.general_preferences_menu);
            android.view.Menu menu = toolbar.getMenu();

            if (menu != null) {
                MenuItem menuItem = menu
                        .findItem(
                                R.id.general_preferences_menu_select_sensors);

                if (menuItem != null) {
                    // The sensor menu item is visible only for a sender in the main session;
                    // setInMainSession(true) has already run by this point on the main screen.
                    menuItem.setVisible((AppState.isInMainSession) && (AppState.isSender));
                }

                menuItem = menu
                        .findItem(R.id.general_preferences_menu_wifi_ads_show_privacy_options);

                if (menuItem != null) {
                    // The privacy options item is always hidden.
                    menuItem.setVisible(false);
                }

                menuItem = menu.findItem(R.id.general_preferences_add_quickstart_shortcut_to_launcher);

                if (menuItem != null) {
                    // The quick-start shortcut item appears only when the launcher supports pinned
                    // shortcuts.
                    menuItem.setVisible(ShortcutManagerCompat.isRequestPinShortcutSupported(this));
                }

            }
        }

        NotificationDrawer.attach(this, toolbar);

        // onCreate turns off system-window fitting on these versions, so the content view gets a
        // PaddingInsetsListener and an immediate insets request on every navigation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {

            View v = findViewById(android.R.id.content);

            if (v != null) {
                androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(v, new PaddingInsetsListener(v));

                androidx.core.view.ViewCompat.requestApplyInsets(v);
            }

        }

    }



    /**  Nur für BabyPhone	 */
    final ProgressDialog createTalkBackProgress() {
        // A spinner that the user cannot dismiss by touch or Back. Key events while it shows go to
        // TalkBackKeyListener with the talkback button view, which is null on layouts without that
        // button.
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.setTitle(getString(R.string.PROGRESS_RECEIVERTALKBACK_Title));
        dialog.setMessage(getString(R.string.PROGRESS_Please_Wait));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        View v = this.findViewById(R.id.buttonReceiverTalkBack);
        dialog.setOnKeyListener(new TalkBackKeyListener(v));
        return dialog;
    }


    /**  Nur für BabyPhone */
    final ProgressDialog createTalkBackSpeakDialog() {

        // Built like createTalkBackProgress, but with the talkback drawable as the spinner and the
        // speak-now message.
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.talkback_weissbg));
        dialog.setTitle(getString(R.string.PROGRESS_RECEIVERTALKBACK_Title));
        dialog.setMessage(getString(R.string.PROGRESS_RECEIVERTALKBACK_Speak_now));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        View v = this.findViewById(R.id.buttonReceiverTalkBack);
        dialog.setOnKeyListener(new TalkBackKeyListener(v));
        return dialog;
    }

    /**  Software-Back-Button bzw. Zurücktaste */
    protected final void navigateBack() {

        // Checks run in order. An open drawer is closed first; on the main screen confirm dialog
        // 1007 is shown instead of leaving; sub-screens go one level up. The picker in
        // select-start-mode returns to the plain picker, where quick start shows again. Anything
        // else finishes the activity.
        if (NotificationDrawer.isShowing()) {

            NotificationDrawer.hide(this);

        } else if ("main".equals(AppState.currentViewName)) {

            DialogHelper.show(this, 1007, null, null);

        } else if ("license_manager_overview".equals(AppState.currentViewName)) {

            navigateTo("pick_sender_receiver", null);

        } else if ("start_as_sender".equals(AppState.currentViewName)) {

            navigateTo("pick_sender_receiver", null);

        } else if ("start_as_sender_add_receiver".equals(AppState.currentViewName)) {

            navigateTo("start_as_sender", null);

        } else if ("start_as_receiver".equals(AppState.currentViewName)) {

            navigateTo("pick_sender_receiver", null);

        } else if ("start_as_receiver_enter_password".equals(AppState.currentViewName)) {

            navigateTo("start_as_receiver", null);

        } else if ("miscellaneous".equals(AppState.currentViewName)) {

            navigateTo("pick_sender_receiver", null);

        } else if ("pick_sender_receiver".equals(AppState.currentViewName)
                && "NoQuickStartSelectStartMode".equals(AppState.startFilter)) {

            navigateTo("pick_sender_receiver", null);

        } else {

            finish();
        }
    }



    public final void openAppStore(String AppID) {

        // A null id opens the page for this app's own package.
        if (AppID == null)
            AppID = getPackageName();

        // Any exception, such as no app handling the store scheme, turns into an error alert
        // instead of a crash.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("samsungapps://ProductDetail/" + AppID)));

        } catch (Exception e) {
            BabyPhone.showErrorAlert(new String[]{getString(R.string.ALERTDIALOG_Title_Error), getString(R.string.ALERT_UPDATE_REQUIRED_Failed_open_app_store)}, 0);
        }
    }


    final void sendBugReport() {

        try {
            // The SENDTO intent with a bare mailto: URI is set as the selector, which narrows the
            // chooser for the ACTION_SEND intent to email apps. The body ends with the version
            // text and the current language code.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"bugs@monitor-app.example"});
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.MISC_Bug_Report));
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.MAIL_BUG_REPORT_Message) + "\n\n\n\n" + getString(R.string.INSTALLED_VERSION) + " " + AppState.versionDisplay + " false " + getString(R.string.CURRENT_LANGUAGE_CODE));
            shareIntent.setSelector(emailIntent);
            startActivity(Intent.createChooser(shareIntent, null));
        } catch (Exception activitynotfound) {
            BabyPhone.showErrorAlert(new String[]{getString(R.string.ALERTDIALOG_Title_Error), getString(R.string.ALERT_OPEN_MAIL_Failed)}, 0);
        }
    }


    public final void openUrl(String url) {

        try {
            // On a television the URL opens in ActivityWebView through the "url" extra; elsewhere
            // it goes to ACTION_VIEW. A failure from either shows an error alert naming the URL.
            if (AppState.isTelevision()) {
                Intent intent = new Intent(this, ActivityWebView.class);
                intent.putExtra("url", url);
                startActivity(intent);
            } else
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            BabyPhone.showErrorAlert(new String[]{getString(R.string.ALERTDIALOG_Title_Error), getString(R.string.ALERT_Open_Browser_Failed, url)}, 0);
        }
    }



    /* Kamera freigeben */
    final void releaseCamera() {

        // The preview is detached from the holder first, then the release flag is set and the
        // preview callback and preview are stopped. Only after that, under the holder's lock, is
        // running cleared and the camera released and nulled, so code holding the same lock never
        // sees a released camera still marked running.
        if (cameraHolder != null) {

            if (cameraPreview != null)
                cameraPreview.cameraHolder = null;

            AppState.isCameraReleased = true;
            cameraHolder.setPreviewCallbackSafe(null);
            cameraHolder.stopPreviewSafe(true);
            CameraThread holder = cameraHolder;
            ReentrantLock lock = holder.lock;
            lock.lock();
            holder.running = false;
            Camera camera = holder.camera;
            if (camera != null)
                camera.release();
            holder.camera = null;
            lock.unlock();
            cameraHolder = null;
        }

        // On the sender, the preview view is removed even when no camera was held, so no stale
        // preview survives.
        if (AppState.isSender) {

            if (previewPlaceHolder != null) {

                previewPlaceHolder.removeAllViews();
                cameraPreview = null;

            }
        }

    } // End releaseCamera


    final void stopTalkBack() {

        // The worker is only signalled through its running flag.
        if (talkBackTask != null) {
            talkBackTask.running = false;
            talkBackTask = null;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

    }


    /**
     * Missing ids are ignored, like in setClickListener and setViewVisibility, so navigateTo can
     * name views that some layouts lack.
     */
    protected final void requestFocusOn(int id) {

        View view = this.findViewById(id);
        if (view != null) {
            view.requestFocus();
        }

    }


    /**  The sender window is shown over the lock screen */
    protected final void applyShowWhenLocked() {

        // Called right after isSender changes in every session start, so the window flag matches
        // the role before the session begins.
        if (AppState.isSender)
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        else
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

    }


    protected final void setClickListener(int id) {

        View child = this.findViewById(id);
        if (child != null) {
            child.setOnClickListener(this);
        }
    }


    protected final void setViewVisibility(int id, int visibility) {

        View child = this.findViewById(id);
        if (child != null) {
            child.setVisibility(visibility);
        }

    }


    /**
     * A null message becomes the "Starting" text. The title is always "please wait", and code 59
     * carries id 1001, the title, the message and TRUE.
     */
    protected final void showProgress(String message) {

        if (message == null) {
            message = getString(R.string.PROGRESS_Starting);
        }

        String title = getString(R.string.PROGRESS_Please_Wait);
        SessionController.postMessage(59, new Object[]{1001, title, message, Boolean.TRUE}, false);
    }


    @Override
    public final void finish() {

        // Queued messages are cleared before the activity finishes, so none are dispatched
        // afterwards. On a television the notification is also cancelled.
        AppState.messageQueue.removeAllElements();

        if (AppState.isTelevision())
            AppState.cancelTvNotification();

        super.finish();
    }


    /**
     * The length comes first and the text second, the reverse of Toast.makeText.
     */
    final void showToast(int length, String msg) {

        Toast.makeText(this, msg, length).show();
    }


    protected final void startSession(String sessionConfig) {

        // "AS_PREVIOUS_SESSION" is resolved through getQuickStartConfig. Only the two quick-start
        // configurations are handled; any other name, or null, does nothing.
        if ("AS_PREVIOUS_SESSION".equals(sessionConfig))
            sessionConfig = getQuickStartConfig();

        if (sessionConfig != null) {

            if (!sessionConfig.equals("bpm_receiver_ConnectToLatestSender")) {

                // Same steps as the trusted-receiver-only button in onClick: store the
                // configuration, become sender, apply the lock-screen flag, show progress, start
                // the controller.
                if (sessionConfig.equals("bpm_sender_AllowTrustedReceiverOnly")) {
                    AppState.startConfigurationLastSession = "bpm_sender_AllowTrustedReceiverOnly";
                    AppState.savePreferences();
                    AppState.isSender = true;
                    AppState.savePreferences();
                    applyShowWhenLocked();
                    showProgress(null);
                    AppState.startController(AppState.buildDeviceTag());
                }

            } else {

                // The receiver quick start additionally needs pairing; without it only a toast
                // appears. The password is cleared because this path connects to the stored
                // sender.
                if (hasPairedDevice()) {
                    AppState.startConfigurationLastSession = "bpm_receiver_ConnectToLatestSender";
                    AppState.savePreferences();
                    AppState.isSender = false;
                    AppState.savePreferences();
                    applyShowWhenLocked();
                    AppState.senderPassword = null;
                    showProgress(null);
                    AppState.startController(AppState.buildSessionTag());
                } else {
                    // User does not have paired any devices

                    showToast(Toast.LENGTH_LONG, getString(R.string.TOAST_COULD_NOT_CONNECT_TO_LATEST_SENDER));
                }

            }

        }

    }


    final void onTalkBackReleased(MotionEvent event) {

        if (event != null) {

            // Example: down at 1000 ms and up at 1500 ms gives 500, under 800, so the
            // hold-to-speak hint is posted with code 32. Audio mode 4 is queued in every case,
            // including a null event.
            if (event.getEventTime() - event.getDownTime() < 800L) {

                SessionController.postMessage(32, this.getString(R.string.PROGRESS_RECEIVERTALKBACK_Hold_to_speak), false);

            }

        }

        AppState.queueAudioMode(4);
    }


    /**
     * This view and the others down to stretchButton are looked up on each build of the main
     * screen and are null when the current layout lacks them.
     */
    View receiverProgressBar;

    ImageView receiverImageView;

    /**
     * Source image for applyRotation; both it and the rotate buttons do nothing while it is null.
     */
    Bitmap lastBitmap;

    View receiverMultiProgressBar;

    AutoResizeTextView snapshotTimeText;

    View stretchButton;


    /**
     * The main camera.
     */
    CameraThread cameraHolder;

    /**
     * Points at the current preview view; releaseCamera and onDestroy set it to null.
     */
    CameraPreviewView cameraPreview;

    /**
     * The area where the camera preview is shown.
     */
    ViewGroup previewPlaceHolder;

    final void setTorch(boolean desiredState) {

        // Only the sender switches its own torch. If there is no camera, or the switch fails,
        // torchState becomes -1, which sendTorchState reports as DISABLED.
        if (AppState.isSender) {

            if (cameraHolder != null) {

                boolean changeSuccessful = cameraHolder.setTorch(desiredState);

                if (changeSuccessful == false)
                    AppState.setTorchState(-1);

            } else
                AppState.setTorchState(-1);

        }

    }


    /**
     * Starts at 90 and is recomputed in onCreate from the display rotation; navigateTo applies it
     * to each newly opened camera.
     */
    public int cameraRotation = 90;


    /**  Applies the recorded rotation, etc. */
    final void applyRotation() {

        // Each call builds a new bitmap from lastBitmap with the full current rotation, so
        // repeated turns do not stack. Mirroring is applied after the rotation. Example:
        // videoRotation 90 on a 640 by 480 bitmap gives 480 by 640.
        if ((receiverImageView != null) && (lastBitmap != null)) {
            Matrix matrix = new Matrix();
            matrix.setRotate(AppState.videoRotation);

            if (AppState.videoMirrorCapturedSnapshotHorizontally)
                matrix.postScale(-1.0F, 1.0F);

            receiverImageView.setImageBitmap(
                    Bitmap.createBitmap(lastBitmap, 0, 0, lastBitmap.getWidth(), lastBitmap.getHeight(), matrix, true));

        } else
            return;
    }



    @Override
    @SuppressWarnings("deprecation")
    @SuppressLint("InlinedApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {

            // The app draws behind the system bars on these versions; navigateTo applies the
            // insets itself.
            androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        }


        // Small screens are kept in portrait orientation
        try {
            // Example: 1080 by 1920 pixels at an average 440 dpi gives about 2.45 by 4.36 inches
            // and a 5.0 inch diagonal, below 5.2, so the screen is locked to portrait. Any
            // exception leaves the orientation as it was.
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            float width = dm.widthPixels;
            float dpi = (dm.xdpi + dm.ydpi) / 2f;

            double widthInches = width / dpi;
            double heightInches = dm.heightPixels / dpi;

            double screenSize = Math.sqrt(heightInches * heightInches + widthInches * widthInches);

            if (screenSize < 5.2)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }


        } catch (Exception e) {
        }


        this.savedInstanceState = savedInstanceState;

        PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);

        // The lock is only created here; onResume and onPause decide when it is held.
        this.wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "VendorApp");


        // AppState is initialized before any of its fields are read below.
        AppState.initialize(getApplicationContext());

        // If our state was saved, and it was saved no longer than 5 seconds ago, restore state
        if (savedInstanceState != null && (System.currentTimeMillis() < savedInstanceState.getLong("timeActivityClosed") + (5L * 1000L))) {

            if (AppState.currentViewName == null) {
                AppState.currentViewName = "pick_sender_receiver";
            }

        } else {

            if (AppState.isInMainSession) {

                if (AppState.currentViewName == null || !AppState.currentViewName.equals("main"))
                    AppState.currentViewName = "pick_sender_receiver";

            } else
                AppState.currentViewName = "pick_sender_receiver";

        }


        try {
            AppState.versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String[] splitter = AppState.versionName.split("\\.");
            // Build id is the first two dot-separated parts of the version name, for example
            // "3.7.12" gives "3.7".
            AppState.buildId = splitter[0] + "." + splitter[1];

            AppState.versionDisplay = AppState.versionName;

            AppState.versionDisplay = AppState.versionDisplay + " (Full/Pro)";

            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

            AppState.packageName = getPackageName();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            showToast(Toast.LENGTH_LONG, "Startup Error!\n\nFatal Error retrieving version information.\n\nSend Bug report, please!");
            finish();
        }

        AppState.loadTrustStore(getApplicationContext());


        if (!AppState.isTelevision())
            connectivityMonitor = new BillingManager(this);


        // Debuggable builds are closed
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            finish();


        int configOrientation = this.getResources().getConfiguration().orientation;
        int displayOrientation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();


        // Default mapping: ROTATION_0, _90, _180 and _270 give camera rotations 90, 0, 270 and
        // 180.
        if (displayOrientation == Surface.ROTATION_0)
            cameraRotation = 90;
        else if (displayOrientation == Surface.ROTATION_90)
            cameraRotation = 0;
        else if (displayOrientation == Surface.ROTATION_180)
            cameraRotation = 270;
        else if (displayOrientation == Surface.ROTATION_270)
            cameraRotation = 180;


        // Display rotation that does not match the configured orientation
        if  (((displayOrientation == Surface.ROTATION_0) || (displayOrientation == Surface.ROTATION_180)) && (configOrientation == Configuration.ORIENTATION_LANDSCAPE) ||
                ((displayOrientation == Surface.ROTATION_90) || (displayOrientation == Surface.ROTATION_270)) && (configOrientation == Configuration.ORIENTATION_PORTRAIT))
        {
            // When the display rotation and the configured orientation disagree, a second mapping
            // replaces the first. Example: ROTATION_0 with a landscape configuration gives
            // cameraRotation 0 instead of 90.
            if (displayOrientation == Surface.ROTATION_0)
                cameraRotation = 0;

            else if (displayOrientation == Surface.ROTATION_90)
                cameraRotation = 270;

            else if (displayOrientation == Surface.ROTATION_180)
                cameraRotation = 180;

            else if (displayOrientation == Surface.ROTATION_270)
                cameraRotation = 90;
        }



        if (displayOrientation == Surface.ROTATION_0)
            naturalRotation = 0;
        else if (displayOrientation == Surface.ROTATION_90)
            naturalRotation = 90;
        else if (displayOrientation == Surface.ROTATION_180)
            naturalRotation = 180;
        else if (displayOrientation == Surface.ROTATION_270)
            naturalRotation = 270;


        shutdownReceiver = new ActionShutdownReceiver();
        // From Android 13 the receiver is registered as not exported; older versions use the plain
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN), Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
        }


        // Back presses go to BackPressCallback, bound to this activity.
        getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(this));


    }



    @Override
    protected final void onDestroy() {
        // The queued messages are dispatched, the billing manager is released, and the shutdown
        // receiver is unregistered, each at most once because the fields are set to null.
        super.onDestroy();

        if (cameraPreview != null) {
            cameraPreview = null;
        }

        if (activityHelper != null) {
            activityHelper = null;
        }

        AppState.dispatchMessageQueue();

        if (connectivityMonitor != null) {
            connectivityMonitor.release();
            connectivityMonitor = null;
        }

        if (shutdownReceiver != null) {
            unregisterReceiver(shutdownReceiver);
            shutdownReceiver = null;
        }

    }



    @Override
    @SuppressLint("InlinedApi")
    public final boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys are consumed so the app's own volume handling replaces the system one.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            VolumeHelper.adjustVolume();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Lowers the volume by a tenth of the maximum as a fraction: at 7 of 10 it asks for
            // 0.6. Any temporary mute is also stopped.
            RingerController.setVolume(1.0 * RingerController.getCurrentVolume() / RingerController.maxVolume - 0.1, true, true);
            SilenceController.stop();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key opens the toolbar's overflow menu when a toolbar exists, and the key is
            // consumed either way.
            View contextView = this.findViewById(R.id.Toolbar);

            if (contextView != null) {
                Toolbar toolbar = (Toolbar) contextView;
                toolbar.showOverflowMenu();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }



    @Override
    protected final void onNewIntent(Intent intent) {

        // Storing the intent lets onResume read the shortcut extra and the quit flag from the
        // newest intent.
        setIntent(intent);
    }



    @SuppressWarnings("deprecation")
    @Override
    @SuppressLint("InlinedApi")
    protected final void onPause() {
        // The background flag is set before super.onPause runs.
        AppState.isAppInBackground = true;
        super.onPause();

        final boolean isMultiWindow = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? this.isInMultiWindowMode() : false);
        // A different command is sent when the activity pauses in multi-window mode.
        AppState.enqueueCommand(isMultiWindow ? "babyphone_onpause_multi-window-mode" : "babyphone_onpause", null);

        // On the receiver, a talkback in progress ends with audio mode 4, the same mode a button
        // release queues.
        if (!AppState.isSender && ((progressDialog != null) || (talkBackTask != null))) {
            AppState.queueAudioMode(4);
        }


        ReentrantLock dialogLock = BabyPhoneProgressDialogFragment.progressLock;
        // Cancels the progress dialog fragment tagged with id 1001, the id that showProgress uses.
        Fragment fragment = this.getSupportFragmentManager().findFragmentByTag("babyPhoneProgress_1001");

        if (fragment != null) {
            Dialog dialog = ((DialogFragment) fragment).getDialog();
            if (dialog != null)
                dialog.cancel();
        }

        // Preferences are saved and the camera released on every pause; the next onResume rebuilds
        // the screen and reopens the camera for a sender.
        AppState.savePreferences();
        this.releaseCamera();


        if (this.wakeLock.isHeld())
            this.wakeLock.release();

    }



    /**
     * @param requestCode  The request code passed in requestPermissions(android.app.Activity, String[], int)
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // An empty grantResults array, as after a cancelled request, counts as a denial. Without
        // the record permission the controller service is stopped, code 34 is posted, and an
        // information dialog is posted with code 38.
        if (requestCode == PERMISSION_REQUEST_RECORD_AUDIO) {

            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                // Do nothing, user is happy!
            } else {

                // Record permission was NOT granted - revert back to non-recording state
                AppState.stopControllerService(false);
                SessionController.postMessage(34, null, false);
                SessionController.postMessage(38, new String[]{getString(R.string.ALERTDIALOG_Title_Information), getString(R.string.PERMISSION_RECORD_AUDIO_RATIONALE_REQUIRED_FOR_SENDER)}, false);

            }

        } else if (requestCode == PERMISSION_REQUEST_RECORD_TALKBACK_AUDIO) {

            // A talkback denial only posts the explanation; the session keeps running.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                // Do nothing, user is happy!
            } else {

                // TalkBack record permission was NOT granted
                SessionController.postMessage(38, new String[]{getString(R.string.ALERTDIALOG_Title_Information), getString(R.string.PERMISSION_RECORD_AUDIO_RATIONALE_REQUIRED_FOR_TALKBACK_RECEIVER)}, false);

            }

        } else if (requestCode == PERMISSION_REQUEST_CAMERA) {

            // Granting the camera posts code 35; a denial posts the camera explanation.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                SessionController.postMessage(35, null, false);
            } else {

                // User denied permission

                SessionController.postMessage(38, new String[]{getString(R.string.ALERTDIALOG_Title_Information), getString(R.string.PERMISSION_CAMERA_RATIONALE)}, false);
            }

        } else if (requestCode == 6) {

            // Request code 6 is used for the notification permission, outside the three named
            // constants.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                showToast(Toast.LENGTH_LONG, getString(R.string.MAIN_NOTIFICATION_POLICY_ACCESS_REQUEST_TOAST_Permission_granted_successfully));
            } else {

                // User denied permission
                SessionController.postMessage(38, new String[]{getString(R.string.ALERTDIALOG_Title_Information), getString(R.string.MAIN_NOTIFICATION_REQUEST_PERMISSION_POST_NOTIFICATIONS_text_alertdialog_after_refuse, getString(R.string.PERMISSION_Notifications), getString(R.string.app_name))}, false);
            }

        }

    }



    @SuppressWarnings("deprecation")
    @Override
    @SuppressLint("InlinedApi")
    protected final void onResume() {

        // The background flag is cleared before super.onResume runs.
        AppState.isAppInBackground = false;
        super.onResume();

        // The preferences screen writes the shared preferences directly. They are read back
        // before anything here saves, so the next save keeps the user's edits.
        AppState.loadPreferences();

        // Any alarm notification is cancelled as soon as the app is in front.
        AppState.cancelAlarmNotification();


        if (AppState.keepScreenOn) {
            // Keep device awake while app is running
            wakeLock.acquire();
        }

        // AppState holds this activity from here until onStop clears it.
        AppState.setBabyPhone(this);

        boolean multiSnapshotVisible = false;

        // Whether a multi-snapshot run is showing is read before navigateTo replaces the layout,
        // and its time display is restored afterwards.
        if ((this.receiverMultiProgressBar != null) && (this.receiverMultiProgressBar.getVisibility() == View.VISIBLE)) {
            multiSnapshotVisible = true;
        }

        // Rebuilds whatever screen is current, with no start filter.
        this.navigateTo(null, null);

        if (multiSnapshotVisible)
            this.snapshotController.updateTimeDisplay(true);

        RingerController.restoreVolume();


        AppState.enqueueCommand("babyphone_onresume", null);

        AppState.dispatchMessageQueue();


        ReentrantLock dialogLock = DialogHelper.dialogLock;
        FragmentManager fragmentManager = this.getSupportFragmentManager();

        // If any of the three alert fragments is still attached, a pending-messages notification
        // is shown.
        if ((fragmentManager.findFragmentByTag("babyPhoneAlert_1011") != null)
                || (fragmentManager.findFragmentByTag("babyPhoneAlert_1501") != null)
                || (fragmentManager.findFragmentByTag("babyPhoneAlert_1701") != null))
            AppState.showPendingMessagesNotification();


        AppState.flushCommands();

        // Purchases are queried only outside a main session, and only where a billing manager
        // exists.
        if (!AppState.isInMainSession) {
            if (connectivityMonitor != null) {
                connectivityMonitor.queryPurchases();
            }
        }


        // A receiver in a session sends its video settings again after returning.
        if (!AppState.isSender && AppState.isInMainSession) {
            AppState.enqueueCommand("sendVideoSettings", null);
        }

        Intent intent = this.getIntent();

        if (intent != null) {

            String action = intent.getStringExtra("com.torvofen.shortcut.start_configuration");

            if (action != null) {

                // The shortcut extra is removed and the intent stored again, so a later resume
                // does not start a second session. During a main session the shortcut is refused
                // with a toast.
                intent.removeExtra("com.torvofen.shortcut.start_configuration");
                this.setIntent(intent);

                if (!AppState.isInMainSession) {

                    this.startSession(action);

                } else {
                    showToast(Toast.LENGTH_LONG, getString(R.string.TOAST_ALREADY_ACTIVE_SESSION_SHORTCUT_ACTION_CANCELLED));
                }

            }

        }

        // Did we get requested to quit?
        if (intent != null) {

            Bundle extras = intent.getExtras();

            if (extras != null) {

                // A quit extra stops the controller service when a session runs and then finishes.
                // The extra stays in the intent.
                if (extras.containsKey("quit")) {

                    if (AppState.isInMainSession) {
                        AppState.stopControllerService(true);
                    }

                    finish();

                }

            }

        }


    }



    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The timestamp feeds onCreate's five-second rule for keeping the current screen.
        outState.putLong("timeActivityClosed", System.currentTimeMillis());

        // Only the password screen saves extra state, which navigateTo restores once.
        if (AppState.currentViewName == "start_as_receiver_enter_password") {
            View passwordView = this.findViewById(R.id.editTextSenderPassword);
            if (passwordView != null) {
                outState.putString("start_as_receiver_enter_password_editTextSenderPassword",
                        ((EditText) passwordView).getText().toString());
            }
        }

    }



    @Override
    protected final void onStart() {

        super.onStart();

        // A new thread runs DelayedLanguageApply on every start.
        new Thread(new DelayedLanguageApply()).start();

    }



    @Override
    protected final void onStop() {

        super.onStop();
        // AppState stops holding this activity before the stop command is queued.
        AppState.setBabyPhone(null);
        AppState.enqueueCommand("babyphone_onstop", null);

    }



    @Override
    @SuppressLint("ClickableViewAccessibility")
    public final boolean onTouch(View src, MotionEvent event) {

        int id = src.getId();

        // Press: any previous talkback is stopped, a fresh progress dialog is shown, audio mode 3
        // is queued, and the record permission is requested. Release: onTalkBackReleased. Other
        // actions, such as move or cancel, are ignored.
        if (id == R.id.buttonReceiverTalkBack) {
            int action = event.getAction();

            if (action != MotionEvent.ACTION_DOWN) {
                if (action == MotionEvent.ACTION_UP) {
                    onTalkBackReleased(event);
                }
            } else {
                stopTalkBack();
                (progressDialog = createTalkBackProgress()).show();
                AppState.queueAudioMode(3);
                AppState.requestRecordAudioPermission(PERMISSION_REQUEST_RECORD_TALKBACK_AUDIO);
            }
        }

        // Returning false lets the view continue its own handling of the event.
        return false;
    }



    /**  Only BabyPhone	 */
    @Override
    public final void onClick(View src) {

        int id = src.getId();

        // The preview check and the toggle happen under the camera lock. A failed start is only
        // printed, and standbyRequested is still cleared.
        if (id == R.id.videoButtonPreviewStandbyOnOff) {

            // Nothing happens when no camera is open.
            if (cameraHolder != null) {
                ReentrantLock lock = cameraHolder.lock;
                lock.lock();
                if (cameraHolder.previewing) {
                    cameraHolder.stopPreviewSafe(false);
                    cameraHolder.standbyRequested = true;
                } else {
                    try {
                        cameraHolder.startPreviewSafe(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    cameraHolder.standbyRequested = false;
                }

                lock.unlock();
            }
        } else if (id == R.id.videoSenderTextPermissionRequestCamera) {

            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.CAMERA},
                    BabyPhone.PERMISSION_REQUEST_CAMERA);


        } else if (id == R.id.videoButtonSwitchCamera) {

            this.releaseCamera();

            // A stored -1 is first turned into 0, so the switch moves to camera 1. Example with
            // two cameras: -1 becomes 0 then 1, and 1 goes back to 0. navigateTo then reopens the
            // camera with the new id, because releaseCamera cleared the holder.
            if (AppState.preferredCameraId == -1) {
                AppState.preferredCameraId = 0;
                AppState.savePreferences();
            }


            AppState.preferredCameraId = (AppState.preferredCameraId + 1) % CameraThread.getNumberOfCameras();

            AppState.savePreferences();
            navigateTo(null, null);



        } else if (id == R.id.videoButtonCameraNightMode) {
            // The toggle is sent to the sender and the button redrawn. A single snapshot follows
            // unless a multi-snapshot run is showing.
            AppState.videoReceiverNightMode = !AppState.videoReceiverNightMode;
            src.invalidate();
            AppState.enqueueCommand("sendVideoSettings", null);

            if ((this.receiverMultiProgressBar == null) || (this.receiverMultiProgressBar.getVisibility() != View.VISIBLE)) {
                snapshotController.takeSnapshot(false, false);
            }

        } else if ((id == R.id.videoButtonTakeSnapshot) || (id == R.id.videoButtonTakeSnapshot2) || (id == R.id.videoReceiverImageView)) {
            // A second click within 800 ms requests a snapshot series
            if (System.currentTimeMillis() - snapshotController.lastSnapshotTime < 800L) {
                snapshotController.takeSnapshot(true, false);
            } else {
                snapshotController.takeSnapshot(false, false);
                new DoubleClickToastThread(snapshotController).start();
            }
            // The time is recorded after every click, so each further click within 800 ms of the
            // previous one also asks for a series.
            snapshotController.lastSnapshotTime = System.currentTimeMillis();
        } else if (id == R.id.videoButtonCameraFlashTorch) {

            // Clicks count only while the torch state is 0 or 1; -1 and 2 are ignored. A sender
            // switches its own torch. A receiver sends the command and sets state 2 until the
            // reply arrives, then takes a snapshot after switching on always, after switching off
            // only when that option is set, and never during a multi-snapshot run.
            if ((AppState.torchState == 1) || (AppState.torchState == 0)) {

                if (AppState.isSender) {

                    if (AppState.torchState == 1)
                        setTorch(false);
                    else if (AppState.torchState == 0)
                        setTorch(true);

                } else {

                    String str = "none";

                    if (AppState.torchState == 1) {
                        AppState.enqueueCommand("sendControlMessageSenderTorchOFF", null);
                        AppState.setTorchState(2);
                        str = "switchOFF";

                    } else if (AppState.torchState == 0) {
                        AppState.enqueueCommand("sendControlMessageSenderTorchON", null);
                        AppState.setTorchState(2);
                        str = "switchON";
                    }

                    if (AppState.torchState == 2)
                         if ((str.equalsIgnoreCase("switchON")) || ((str.equalsIgnoreCase("switchOFF")) && (AppState.videoTakeSnapshotAfterSwitchTorchOff))) {

                            if (((this.receiverMultiProgressBar == null) || (this.receiverMultiProgressBar.getVisibility() != View.VISIBLE))) {
                                snapshotController.takeSnapshot(false, false);
                            }
                        }

                }

            }

        } else if (id == R.id.videoButtonStretch) {
            // Toggles between CENTER_INSIDE and FIT_CENTER; any other scale type becomes
            // CENTER_INSIDE.
            if (this.receiverImageView.getScaleType() == android.widget.ImageView.ScaleType.CENTER_INSIDE)
                this.receiverImageView.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
            else
                this.receiverImageView.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
        } else if (id == R.id.videoButtonRotateRight) {
            // Turns by 90 degrees either way and redraws from lastBitmap; without an image or a
            // bitmap the click is ignored.
            if ((this.receiverImageView != null) && (this.lastBitmap != null)) {
                AppState.adjustVideoRotation(90);
                applyRotation();
            } else {
                return;
            }
        } else if (id == R.id.videoButtonRotateLeft) {
            if ((this.receiverImageView != null) && (this.lastBitmap != null)) {
                AppState.adjustVideoRotation(-90);
                applyRotation();
            } else {
                return;
            }
        } else if (id == R.id.buttonExit) {
            navigateBack();
        } else if (id == R.id.buttonStartAllowTrustedReceiverOnly) {
            // Same steps as the sender path of startSession.
            AppState.startConfigurationLastSession = "bpm_sender_AllowTrustedReceiverOnly";
            AppState.savePreferences();
            AppState.isSender = true;
            AppState.savePreferences();
            applyShowWhenLocked();
            showProgress(null);
            AppState.startController(AppState.buildDeviceTag());
        } else if (id == R.id.buttonStartAddTrustedReceiverPermanently ||
                id == R.id.buttonStartAddTrustedReceiverTemporarily) {

            if (id == R.id.buttonStartAddTrustedReceiverPermanently) {
                AppState.startConfigurationLastSession = "bpm_sender_AddTrustedReceiverPermanently";
                AppState.savePreferences();
                addFlag = "1";
                permanentFlag = "1";
            } else {
                AppState.startConfigurationLastSession = "bpm_sender_AddTrustedReceiverTemporarily";
                AppState.savePreferences();
                addFlag = "1";
                permanentFlag = "0";
            }

            AppState.isSender = true;
            AppState.savePreferences();
            applyShowWhenLocked();
            showProgress(null);
            // Example for the temporary button: "0_", device UID, "_1_0_", tan, "_", build id.
            String token = "0_" + AppState.deviceUID + "_" + addFlag + "_" + permanentFlag + "_" + AppState.tan + "_" + AppState.buildId;
            AppState.startController(token);
        } else if (id == R.id.buttonStartConnectToLatestSender) {

            AppState.startConfigurationLastSession = "bpm_receiver_ConnectToLatestSender";
            AppState.savePreferences();
            AppState.isSender = false;
            AppState.savePreferences();
            applyShowWhenLocked();
            AppState.senderPassword = null;
            showProgress(null);
            // Same steps as the receiver path of startSession, but without the pairing check,
            // since the button is only wired when hasPairedDevice holds.
            String token = AppState.buildSessionTag();
            AppState.startController(token);
        } else if (id == R.id.buttonStartEnterSenderPassword) {
            navigateTo("start_as_receiver_enter_password", null);
        } else if (id == R.id.buttonStartConnectToSenderByEnteredPassword) {
            EditText editText = findViewById(R.id.editTextSenderPassword);
            // An empty password shows an error alert and starts nothing. Otherwise the keyboard is
            // hidden and the token "1_", device UID, "_", password, "_", build id starts the
            // controller.
            AppState.senderPassword = editText.getText().toString();

            if (!AppState.senderPassword.equals("")) {
                AppState.startConfigurationLastSession = "bpm_receiver_ConnectToSenderByEnteredPassword";
                AppState.savePreferences();
                AppState.isSender = false;
                AppState.savePreferences();
                applyShowWhenLocked();
                ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(findViewById(R.id.buttonStartConnectToSenderByEnteredPassword).getWindowToken(), 0);
                showProgress(null);
                String token = 1 + "_" + AppState.deviceUID + "_" + AppState.senderPassword + "_" + AppState.buildId;

                AppState.startController(token);
            } else
                showErrorAlert(new String[]{getString(R.string.ALERTDIALOG_Title_Error), getString(R.string.ALERT_ENTER_VERIFY_CODE_Message)}, 0);
        } else if (id == R.id.buttonRemoveTrustedSenderAndReceiver) {
            showProgress(getString(R.string.PROGRESS_Removing_trusted_devices));
            // Token "5_", device UID, "_", tan, "_", build id, with its own progress text.
            String token = "5_" + AppState.deviceUID + "_" + AppState.tan + "_" + AppState.buildId;
            AppState.startController(token);
        } else if (id == R.id.buttonStartAddNewTrustedReceiver) {
            navigateTo("start_as_sender_add_receiver", null);
        } else if (id == R.id.buttonQuickStart) {
            startSession("AS_PREVIOUS_SESSION");
        } else if (id == R.id.buttonNoQuickStartSelectStartMode) {
            // Rebuilds the picker with the filter, so the start-mode buttons replace quick start.
            navigateTo(null, "NoQuickStartSelectStartMode");
        } else if (id == R.id.buttonStartAsSender) {
            // Record permission is requested before the sender options appear; a denial is handled
            // in onRequestPermissionsResult.
            AppState.requestRecordAudioPermission(PERMISSION_REQUEST_RECORD_AUDIO);
            navigateTo("start_as_sender", null);
        } else if (id == R.id.buttonStartAsReceiver) {
            navigateTo("start_as_receiver", null);
        } else if (id == R.id.buttonLicenseManager) {
            navigateTo("license_manager_overview", null);
        } else if ((id == R.id.buttonLicenseManagerBuyOption1) ||
                (id == R.id.buttonLicenseManagerBuyOption2) ||
                (id == R.id.buttonLicenseManagerBuyOption3)) {

            // The button's tag must be a non-null String. "cancel_subscription" opens dialog 1015.
            // A tag starting with "flagShowRiskFreeTestAlert" opens dialog 1016 with the rest of
            // the tag. Any other tag becomes the last field of a "7_" token with mode "0".
            String str = (String) src.getTag();

            if (str.equals("cancel_subscription")) {

                DialogHelper.show(this, 1015, null, null);
            } else if (str.startsWith("flagShowRiskFreeTestAlert")) {

                DialogHelper.show(this, 1016, str.replace("flagShowRiskFreeTestAlert", ""), null);
            } else {
                showProgress(getString(R.string.PROGRESS_Processing));
                String token = "7_" + AppState.deviceUID + "_" + AppState.tan + "_" + AppState.buildId + "_0_" + str;
                AppState.startController(token);
            }
        } else if (id == R.id.buttonLicenseManagerPurchaseHistory) {
            showProgress(getString(R.string.PROGRESS_Processing));
            // Same "7_" token with mode "2"; the license number button below uses mode "3".
            AppState.startController("7_" + AppState.deviceUID + "_" + AppState.tan + "_" + AppState.buildId + "_2");
        } else if (id == R.id.buttonLicenseManagerLicenseNumber) {
            showProgress(getString(R.string.PROGRESS_Processing));
            AppState.startController("7_" + AppState.deviceUID + "_" + AppState.tan + "_" + AppState.buildId + "_3");
        } else if (id == R.id.buttonMiscellaneous) {
            navigateTo("miscellaneous", null);
        } else if (id == R.id.buttonBugReport) {
            DialogHelper.show(this, 1017, null, null);
        } else if (id == R.id.buttonFeatureRequest) {
            DialogHelper.show(this, 1018, null, null);
        } else if (id == R.id.buttonAgreement) {
            DialogHelper.show(this, 1001, null, null);
        } else if (id == R.id.buttonPrivacyPolicy) {
            this.openUrl("https://www.vendor.example/auto/privacy-policy");
        } else if (id == R.id.buttonAbout) {
            // About is shown through showErrorAlert with type 0, which becomes type 1.
            showErrorAlert(new String[]{getString(R.string.MISC_About), getString(R.string.ALERT_ABOUT_Message, getString(R.string.app_name)) + "\n\n" + getString(R.string.INSTALLED_VERSION) + " " + AppState.versionDisplay}, 0);
        } else if (id == R.id.audioButtonLowerVolume) {
            // Same volume step as the volume-down key.
            RingerController.setVolume(1.0 * RingerController.getCurrentVolume() / RingerController.maxVolume - 0.1, true, true);
            SilenceController.stop();
        } else if (id == R.id.audioButtonRaiseVolume) {
            VolumeHelper.adjustVolume();
        } else if (id == R.id.buttonAudioRestartMicCalibration) {
            DialogHelper.show(this, 1019, null, null);
        } else if (id == R.id.buttonMuteTemporarily) {
            // Toggles the temporary mute; the setting is in seconds, so 60 gives 60000 ms.
            if (!SilenceController.isActive())
                SilenceController.start(AppState.timeToMuteTemporarilySeconds * 1000);
            else
                SilenceController.stop();

        } else if (id == R.id.buttonPush2Listen) {
            ViewPush2Listen view = findViewById(R.id.buttonPush2Listen);

            if (view != null) {
                // A blinking button queues audio mode 1. At zero volume a hint is posted instead;
                // otherwise audio mode 2 is queued.
                if (view.blinking)
                    AppState.queueAudioMode(1);
                else if (RingerController.getCurrentVolume() == 0)
                    SessionController.postMessage(32, AppState.getStringResource(R.string.TOAST_PUSH2LISTEN_AUDIO_MUST_BE_ACTIVATED), false);
                else
                    AppState.queueAudioMode(2);
            }
        } else if (id == R.id.layoutBoxSensorAmbientTemperature) {
            // Sensor boxes refresh only while visible: 1 for temperature, 2 for humidity.
            if (src.getVisibility() == View.VISIBLE)
                SensorRegistry.startSensorRefresh(1, this, true);
        } else if (id == R.id.layoutBoxSensorRelativeHumidity) {
            if (src.getVisibility() == View.VISIBLE)
                SensorRegistry.startSensorRefresh(2, this, true);
        } else if (id == R.id.viewEndToEndEncryptionStatus) {

            EncryptionKeys.showEncryptionDialog();

            return;
        } else if (id == R.id.mainViewMaximize) {
            // The multi-snapshot state is read before the rebuild, the view type is saved, and the
            // screen rebuilt. Then either the time display is restored or a single snapshot is
            // taken. Minimize below does the same with "default".
            boolean multiSnapshotVisible = (this.receiverMultiProgressBar != null) && (this.receiverMultiProgressBar.getVisibility() == View.VISIBLE);
            AppState.mainViewType = "large_video_image";
            AppState.savePreferences();
            this.navigateTo(null, null);

            if (multiSnapshotVisible)
                this.snapshotController.updateTimeDisplay(true);
            else
                snapshotController.takeSnapshot(false, false);
        } else if (id == R.id.mainViewMinimize) {
            boolean multiSnapshotVisible =
                    (this.receiverMultiProgressBar != null)
                            && (this.receiverMultiProgressBar.getVisibility() == View.VISIBLE);
            AppState.mainViewType = "default";
            AppState.savePreferences();
            this.navigateTo(null, null);
            if (multiSnapshotVisible)
                this.snapshotController.updateTimeDisplay(true);
            else
                snapshotController.takeSnapshot(false, false);
        }

    }



    /**
     * These three codes select the branches of onRequestPermissionsResult, together with the
     * literal 6 used for notifications.
     */
    protected static final int PERMISSION_REQUEST_RECORD_AUDIO = 1;

    protected static final int PERMISSION_REQUEST_RECORD_TALKBACK_AUDIO = 2;

    protected static final int PERMISSION_REQUEST_CAMERA = 3;




    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes 3 and 4 here belong to activity results and are handled apart from the
        // permission codes of the same value.
        Log.d(logTag, "onActivityResult " + requestCode + " " + resultCode + " " + data);

        // Notification policy access: if granted, the ringer is restored; otherwise a hint, code
        // 62 and the drawer are shown.
        if (requestCode == 3
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (AppState.notificationManager != null) {
                if (AppState.notificationManager.isNotificationPolicyAccessGranted()) {
                    showToast(Toast.LENGTH_LONG, getString(R.string.MAIN_NOTIFICATION_POLICY_ACCESS_REQUEST_TOAST_Permission_granted_successfully));
                    RingerController.restoreRinger();
                } else {
                    showToast(Toast.LENGTH_LONG, getString(R.string.MAIN_NOTIFICATION_POLICY_ACCESS_REQUEST_TOAST_Enable_slider_next_to_app_name));
                    SessionController.postMessage(62, null, false);
                    NotificationDrawer.show(this);
                }
            }
        }

        // Overlay permission: if it is still missing, a hint, code 66 and the drawer are shown.
        if (requestCode == 4
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                showToast(Toast.LENGTH_LONG, getString(R.string.MAIN_NOTIFICATION_POLICY_ACCESS_REQUEST_TOAST_Permission_granted_successfully));
            } else {
                showToast(Toast.LENGTH_LONG, getString(R.string.MAIN_NOTIFICATION_POLICY_ACCESS_REQUEST_TOAST_Enable_slider_next_to_app_name));
                SessionController.postMessage(66, null, false);
                NotificationDrawer.show(this);
            }
        }
    }


    /**
     * Created in the constructor and used by onResume and the snapshot-related clicks.
     */
    SnapshotController snapshotController;






}

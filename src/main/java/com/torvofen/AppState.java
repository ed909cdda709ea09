package com.torvofen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.tv.TvContract;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.billing.BillingManager;
import crypto.EncryptionKeys;
import media.WatchNextProgramBuilder;

/**
 * Central application state, preferences, and shared resources.
 */
public final class AppState {

    /** Cached SSL socket factory built from the bundled trust store. */
    static SSLSocketFactory sslSocketFactory;

    /** Set to {@code true} when the next {@link #cancelAlarmNotification()} call must be skipped. */
    static boolean skipNextCancel;

    static String lastHumidityText = "NULL";
    static String lastTemperatureText = "NULL";

    public static ConnectivityManager connectivityManager;

    /** Layout inflater obtained from the application context. */
    public static LayoutInflater layoutInflater;

    public static WindowManager windowManager;

    /** PackageManager cached at startup. */
    static PackageManager packageManager;

    /** Application context, set once by {@link #initialize(Context)}. */
    public static Context appContext;

    /** Set when the device is detected as a television device. */
    private static boolean television;

    /** Most recent audio level and the time it was captured. */
    private static double recentLevel = -1.0;
    private static long   recentLevelTime;

    public static String clientId;

    /** Persisted device UID and TAN. */
    public static String deviceUID = "";
    static String tan;

    public static String udpInetAddress;

    /** Queue of messages waiting to be forwarded to the UI. */
    static Vector messageQueue = new Vector<>();

    /** Threshold for audio onset detection. */
    public static double audioOnsetThreshold = -1.0;

    /** Stored as {@code Prefs.getFloat("audioMicBoostMultiplier", -1.0f)}. */
    static double audioMicBoostMultiplier;

    static int receiverViewWidth = -1;

    static boolean isCameraPaused;

    static boolean connectionAlarmMuted;

    static int receiverViewHeight = -1;

    /** Queue of commands waiting to be sent to the background service. */
    static Vector controllerCommandQueue = new Vector<>();

    /** Background service instance used to send commands. */
    static ControllerService controllerService = null;

    /** Service connection that binds to the background controller. */
    private static ServiceConnection controllerConnection = new BabyPhoneServiceConnection();

    /**
     * Controls access to the alarm sound and vibration.
     * Acquire before starting or stopping alarm audio or vibration.
     */
    static ReentrantLock vibratorLock = new ReentrantLock(true);

    /** Active ringtone player instance, guarded by {@link #vibratorLock}. */
    static MediaPlayer ringtonePlayer = null;

    /** Active vibrator instance, guarded by {@link #vibratorLock}. */
    static Vibrator vibrator = null;

    static HashMap linkStatus;

    /** Lock for the television alarm path. */
    static ReentrantLock alarmLock = new ReentrantLock(true);

    /** Active MediaPlayer for the television alarm path, guarded by {@link #alarmLock}. */
    static MediaPlayer alarmPlayer = null;

    /** Lowercase OS name used for platform detection. */
    static String osNameLowercase = System.getProperty("os.name").toLowerCase();

    /** System {@link NotificationManager} instance retrieved once. */
    static NotificationManager notificationManager;

    static long lastNotifyTime = 0L;

    static boolean micCalibrationPending;

    /** Whether the current session is a sender. */
    public static boolean isSender;

    public static String lastOutputFile;

    /** Currently active BabyPhone activity. */
    private static BabyPhone activeBabyPhone;

    /** Name of the currently visible view. */
    public static String currentViewName;

    static String sensorPreferredAmbientTemperature;
    static String sensorPreferredRelativeHumidity;

    static long lastAudioPlayedTime;

    static String versionName;

    /** Version text for About and mails: the version name with the edition. */
    public static String versionDisplay;

    /** Filter of the pick screen ("NoQuickStartSelectStartMode"), or null. Not persisted. */
    static String startFilter;

    /** Password typed on the receiver's password screen; it travels only in the "1_" token. Not persisted. */
    static String senderPassword;

    /** Whether the battery-optimisation dialog was offered in this process. */
    static boolean batteryPromptShown;

    /** Whether the main screen has finished its set-up. */
    static boolean mainReady;

    /** Server host that replaces every relay host name when set (preference "serverHost"). */
    static String serverHost;

    static boolean wasSuccessfulSenderInPast;

    // -------------------------------------------------------------------------
    // Persistent preferences saved to SharedPreferences
    // -------------------------------------------------------------------------

    public static int timeToMuteTemporarilySeconds;
    public static String lastSenderDeviceUID;
    public static String notifyAlarmTypeString = "sound_vibration";
    public static boolean showWarningBeforeWakingSenderForCameraSnapshot, audioTransmissionAlarm, alarmOnRemoteQuit, desktopNativeCameraPreview, checkConnectivityOnStartup;
    public static boolean videoMirrorCapturedSnapshotHorizontally, videoTakeSnapshotAfterSwitchTorchOff;

    public static boolean isTorchOn;

    public static String packageName;
    static boolean isAppInBackground;
    public static String desktopWebcamCaptureSystem = "webcam_capture_driver_native";
    static boolean micCalibrationRequested, rateAppDontShowAgain;
    public static boolean muteSenderOnStartMainView;
    public static String samsungAppsIapPaymentsMemory, googlePlayIabPaymentsMemory, amazonIapPaymentsMemory;
    public static boolean isFrontCamera;
    static boolean isCameraAvailable = true;

    public static int cameraOrientation;
    static int videoRotation, preferredCameraId;
    static int firstStartupAlertDialogAcceptedVersion, newFeaturesAlertDialogShownVersion;
    /**
     * 60 matches the default used by loadPreferences.
     */
    public static int videoSenderStandbySeconds = 60;

    public static boolean checkForUpdatesOnStartup, desktopShowAoAcNote;
    public static boolean keepScreenOn;

    public static boolean alwaysOnTop;

    public static boolean dozeDialogDoNotShowAgain;

    public static boolean isCameraReleased = true;

    public static String startConfigurationLastSession;

    // -------------------------------------------------------------------------
    // Camera and video transmission
    // -------------------------------------------------------------------------

    /** Maximum video transmission resolution. Stored as {@code Prefs.getString("videoTransmissionMaxResolution", "default")}. */
    public static String videoTransmissionMaxResolution = "default";

    /** Whether night mode is active on the receiver. */
    public static boolean videoReceiverNightMode;

    /** Duration for periodic snapshots in milliseconds. */
    public static long videoReceiverSnapshotDurationMs = 15000L;

    // -------------------------------------------------------------------------
    // Alarm and connection timeouts
    // -------------------------------------------------------------------------

    /** Extra time for the broken connection alarm in seconds. */
    public static int brokenConnectionExtraTimeSeconds;

    /** Timestamp (epoch ms) of the last counted session start. */
    static long rateAppTimeLastSessionStarted;

    /** Number of counted session starts. */
    static int rateAppNumberSessionStarts;

    // -------------------------------------------------------------------------
    // Main view configuration
    // -------------------------------------------------------------------------

    /** Type of the main view. Stored as {@code Prefs.getString("mainViewType", "default")}. */
    public static String mainViewType = "default";

    /** Frame send interval in milliseconds for the video transmission mode. */
    public static long videoReceiverFrameIntervalMs = 200L;

    /** Whether the main session is running. Persisted as "isInMainSession". */
    public static boolean isInMainSession;

    public static int torchState = -1;

    public static float remoteBatteryLevel = -1.0F;

    /** Identifier appended to the session tags. */
    public static String buildId;

    // -------------------------------------------------------------------------
    // Public / static accessors
    // -------------------------------------------------------------------------

    /**
     * Returns the most recent audio level if it is not older than 7 seconds,
     * otherwise returns {@code 0.0}.
     */
    static double getRecentLevel() {
        // At exactly recentLevelTime + 7000 the level counts as stale. Before any setRecentLevel,
        // recentLevelTime is 0, so 0.0 is returned.
        if (System.currentTimeMillis() < recentLevelTime + 7000L) {
            return recentLevel;
        }
        return 0.0;
    }

    /**
     * Writes all persistent values to the default SharedPreferences.
     */
    public static synchronized void savePreferences() {
        if (appContext == null) {
            return;
        }
        // The Windows override is applied before writing, so the forced capture system is what
        // gets persisted.
        applyWindowsDefaultCapture();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("deviceUID", deviceUID);
        editor.putString("TAN", tan);
        editor.putString("startConfigurationLastSession", startConfigurationLastSession);
        editor.putString("lastSenderDeviceUID", lastSenderDeviceUID);
        editor.putBoolean("wasSuccessfulSenderInPast", wasSuccessfulSenderInPast);
        editor.putFloat("audioViewCurAudioOnsetThreshold", (float) audioOnsetThreshold);
        editor.putInt("streamMusicCurVolume", RingerController.getLastVolume());
        editor.putFloat("audioMicBoostMultiplier", (float) audioMicBoostMultiplier);
        editor.putInt("videoRotation", videoRotation);
        editor.putInt("firstStartupAlertDialogAcceptedVersion", firstStartupAlertDialogAcceptedVersion);
        editor.putInt("newFeaturesAlertDialogShownVersion", newFeaturesAlertDialogShownVersion);
        editor.putBoolean("keepScreenOn", keepScreenOn);
        editor.putBoolean("alwaysOnTop", alwaysOnTop);
        editor.putBoolean("checkForUpdatesOnStartup", checkForUpdatesOnStartup);
        editor.putInt("preferredCameraID", preferredCameraId);
        editor.putBoolean("videoReceiverNightMode", videoReceiverNightMode);
        // Numeric settings are stored as strings. loadPreferences parses them back with parseLong
        // or parseInt.
        editor.putString("videoReceiverTimeBetweenSendingVideoFramesInMilliSecondsString",
                String.valueOf(videoReceiverFrameIntervalMs));
        editor.putString("videoReceiverDurationSendMultipleSnapshotsInMilliSecondsString",
                String.valueOf(videoReceiverSnapshotDurationMs));
        editor.putString("notifyAlarmTypeString", notifyAlarmTypeString);
        editor.putString("brokenConnectionNotificationExtraTimeInSecondsString",
                String.valueOf(brokenConnectionExtraTimeSeconds));
        editor.putBoolean("audioTransmissionAlarm", audioTransmissionAlarm);
        editor.putBoolean("checkConnectivityOnStartup", checkConnectivityOnStartup);
        editor.putBoolean("muteSenderOnStartMainView", muteSenderOnStartMainView);
        editor.putString("videoSenderPreviewStandbyAfterTimeInSecondsString",
                String.valueOf(videoSenderStandbySeconds));
        editor.putString("timeToMuteTemporarilyInSecondsString",
                String.valueOf(timeToMuteTemporarilySeconds));
        editor.putBoolean("isInMainSession", isInMainSession);
        editor.putBoolean("isSender", isSender);
        editor.putLong("rateAppTimeLastSessionStarted", rateAppTimeLastSessionStarted);
        editor.putInt("rateAppNumberSessionStarts", rateAppNumberSessionStarts);
        editor.putBoolean("rateAppDontShowAgain", rateAppDontShowAgain);

        editor.putString("samsungAppsIapPaymentsMemory", samsungAppsIapPaymentsMemory);
        editor.putString("googlePlayIabPaymentsMemory", googlePlayIabPaymentsMemory);

        // Amazon IAP pending state
        editor.putString("amazonIapPaymentsMemory", amazonIapPaymentsMemory);

        editor.putInt("sensorPreferredAmbientTemperatureMeasureUnit", SensorHub.getTemperatureUnit());
        editor.putString("sensorPreferredAmbientTemperature", sensorPreferredAmbientTemperature);
        editor.putString("sensorPreferredRelativeHumidity", sensorPreferredRelativeHumidity);
        editor.putString("mainViewType", mainViewType);
        editor.putString("videoTransmissionMaxResolution", videoTransmissionMaxResolution);
        editor.putString("keyTransmitterEncryption", EncryptionKeys.getTransmitterKey());
        editor.putBoolean("showWarningBeforeWakingSenderForCameraSnapshot",
                showWarningBeforeWakingSenderForCameraSnapshot);
        editor.putBoolean("alarmOnRemoteQuit", alarmOnRemoteQuit);
        editor.putBoolean("videoMirrorCapturedSnapshotHorizontally", videoMirrorCapturedSnapshotHorizontally);
        editor.putBoolean("videoTakeSnapshotAfterSwitchTorchOFF", videoTakeSnapshotAfterSwitchTorchOff);
        editor.putBoolean("desktopVersionEnableNativeCameraPreview", desktopNativeCameraPreview);
        editor.putString("desktopWebcamCaptureSystem", desktopWebcamCaptureSystem);
        editor.putBoolean("desktopShowAoAcNote", desktopShowAoAcNote);
        editor.putBoolean("dozeDialogDoNotShowAgain", dozeDialogDoNotShowAgain);

        // commit writes synchronously, and its result is not checked. savePreferences and
        // loadPreferences share the class monitor, so a save cannot interleave with a load.
        editor.commit();
    }

    /**
     * On the receiver, replaces any queued "aS_" message with the current
     * audio onset threshold, or "aS_9" when the current volume is 0.
     *
     * @param backToMonitorOnly when {@code true} also queues "aTM_1"
     */
    public static void queueNoiseThreshold(boolean backToMonitorOnly) {
        if (!isSender) {
            // Any queued "aS_" message is removed first, so only the latest value is sent. For
            // example, a threshold of 0.3 is sent as "aS_0.3", or as "aS_9" when the volume is 0.
            // Nothing is queued on the sender.
            enqueueCommand("removeFromMessageQueue_clearByStartsWith", "aS_");

            if (RingerController.getCurrentVolume() == 0) {
                enqueueCommand("sendString", "aS_9");
            } else {
                enqueueCommand("sendString", "aS_" + audioOnsetThreshold);
            }
            if (backToMonitorOnly) {
                queueAudioMode(1);
            }
        }

    }

    /**
     * Adds a command request to the {@link #controllerCommandQueue} and
     * immediately flushes when possible.
     */
    public static void enqueueCommand(String cmd, String arg) {
        KeyValueHolder holder = new KeyValueHolder();
        holder.key = cmd;
        holder.value = arg;
        // Vector methods lock the vector itself, so this add uses the same monitor as the
        // synchronized blocks in flushCommands and clearCommandQueue.
        controllerCommandQueue.add(holder);
        // While controllerService is null, the command stays queued and is sent later in FIFO
        // order by a later flush.
        flushCommands();
    }

    /**
     * Stores the given audio level and the current timestamp.
     *
     * @param value current audio level
     */
    static void setRecentLevel(double value) {
        recentLevel = value;
        recentLevelTime = System.currentTimeMillis();
    }

    /**
     * Stores the currently active BabyPhone activity.
     *
     * @param phone activity instance, or {@code null}
     */
    static void setBabyPhone(BabyPhone phone) {
        activeBabyPhone = phone;
    }

    static void setMainReady(boolean ready) {
        mainReady = ready;
    }

    // -------------------------------------------------------------------------
    // Public helpers
    // -------------------------------------------------------------------------

    /**
     * Stores the device UID. When it changes, clears the last sender UID and
     * marks all stored Samsung payments as not yet processed on the server.
     *
     * @param uid device UID
     */
    static void setDeviceUid(String uid) {
        boolean changed = false;
        // deviceUID is never null: it starts as "", and loadPreferences keeps "" as its default.
        // A changed UID drops the remembered sender and the past-sender flag.
        if (!AppState.deviceUID.equals(uid)) {
            lastSenderDeviceUID = null;
            wasSuccessfulSenderInPast = false;
            changed = true;
        }
        AppState.deviceUID = uid;
        savePreferences();
        if (changed && appContext != null) {
            synchronized (samsungAppsIapPaymentsMemory) {
                try {
                    // Every stored Samsung payment entry gets "successfullyProcessedOnServer" set
                    // to false before sendPendingToServer runs. If the stored JSON cannot be
                    // parsed, the memory string is left unchanged.
                    JSONObject ps = new JSONObject(samsungAppsIapPaymentsMemory);
                    JSONArray arr = ps.names();
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject cc = ps.getJSONObject(arr.getString(i));
                            cc.put("successfullyProcessedOnServer", false);
                            ps.put(arr.getString(i), cc);
                        }
                    }
                    samsungAppsIapPaymentsMemory = ps.toString();
                } catch (JSONException e) {
                }
            }
            // Saving again persists the rewritten payment memory. The first save only stored the
            // new UID.
            savePreferences();
            BillingManager.sendPendingToServer(appContext);
        }
    }

    /**
     * Sets the "in main session" flag and counts session starts at most
     * every 12 hours on the receiver.
     *
     * @param inMainSession {@code true} to mark the main session active
     */
    static void setInMainSession(boolean inMainSession) {
        isInMainSession = inMainSession;
        // A session start is counted only on the receiver, only while the rating dialog is not
        // suppressed, and at most once per 43,200,000 ms (12 hours). The time is stored before the
        // counter is raised. From the third counted start on, every further counted start launches
        // a new IdleWatchdogThread.
        if (isInMainSession && !rateAppDontShowAgain && !isSender && System.currentTimeMillis() > rateAppTimeLastSessionStarted + 43200000L) {
            rateAppTimeLastSessionStarted = System.currentTimeMillis();
            savePreferences();
            rateAppNumberSessionStarts++;
            savePreferences();
            if (rateAppNumberSessionStarts >= 3) {
                // Third counted session start or later
                IdleWatchdogThread t = new IdleWatchdogThread();
                t.start();
            }
        }
        savePreferences();
    }

    /**
     * Stores the TAN string.
     *
     * @param tan new TAN value
     */
    static void setTan(String tan) {
        AppState.tan = tan;
        savePreferences();
    }

    /**
     * Sets the torch state and re-posts message 11.
     *
     * @param state new torch state
     */
    static void setTorchState(int state) {
        torchState = state;
        // Queued type-11 messages are removed before the new one is posted, so at most one is
        // waiting.
        removeMessagesOfType(11);
        SessionController.postMessage(11, null, false);
        if (isSender) {
            BabyPhone.sendTorchState();
        }
    }

    /**
     * Returns the session tag combining device UID, last sender device UID,
     * TAN and the build identifier.
     *
     * @return session tag string
     */
    static String buildSessionTag() {
        // The format is "2_" + UID + "_" + sender UID + "_" + TAN + "_" + buildId. A null sender
        // UID appears as the text "null".
        return "2_" + deviceUID + "_" + lastSenderDeviceUID + "_" + tan + "_" + buildId;
    }

    /**
     * Returns a tag string without a sender device UID.
     *
     * @return device tag string
     */
    public static String buildDeviceTag() {
        // This tag has six fields, with two literal zeros: "0_<uid>_0_0_<tan>_<buildId>".
        return "0_" + deviceUID + "_" + 0 + "_" + 0 + "_" + tan + "_" + buildId;
    }

    // -------------------------------------------------------------------------
    // Helper methods
    // -------------------------------------------------------------------------

    /**
     * Starts the background controller.
     *
     * @param extraData optional data stored in the intent extra
     */
    public static void startController(final String extraData) {
        loadTrustStore(appContext);
        EncryptionKeys.initialize();

        // Without an available network, messages 34 and 38 are posted and the service is not
        // started. EncryptionKeys.initialize has still run at this point.
        if (checkConnectivityOnStartup) {
            ConnectivityManager cm = AppState.connectivityManager;
            NetworkInfo networkInfo = (cm != null) ? cm.getActiveNetworkInfo() : null;
            if (networkInfo == null || !networkInfo.isAvailable()) {
                SessionController.postMessage(34, null, false);
                String title = getStringResource(R.string.ALERT_INTERNET_REQUIRED_Title);
                String msg = getFormattedStringResource(
                        R.string.ALERT_INTERNET_REQUIRED_Message,
                        getStringResource(R.string.babyphone));
                SessionController.postMessage(38, new String[]{title, msg}, true);
                return;
            }
        }

        // Clear stale state before starting a new session
        clearCommandQueue();

        // The command queue was emptied just above, so commands from an earlier session cannot
        // reach the new service.
        final Intent mServiceIntent = new Intent(appContext, ControllerService.class);
        mServiceIntent.setAction("startController");
        if (extraData != null) {
            mServiceIntent.putExtra("extraData", extraData);
        }
        // bindService completes asynchronously. Until controllerService is set, commands wait in
        // controllerCommandQueue.
        ContextCompat.startForegroundService(appContext, mServiceIntent);
        appContext.bindService(new Intent(appContext, ControllerService.class), controllerConnection,
                Context.BIND_IMPORTANT);
    }

    // Shows the pending messages alarm as a notification, or plays it in the app on television devices
    static void showPendingMessagesNotification() {
        // The alarm is raised only on the receiver, only once notificationManager and appContext
        // are set, and only while SilenceController is not active.
        if (!isSender && notificationManager != null && AppState.appContext != null && !SilenceController.isActive()) {
            final String title = getStringResource(R.string.NOTIFICATION_PENDING_MESSAGES_Title);
            String text = getFormattedStringResource(R.string.NOTIFICATION_PENDING_MESSAGES_Message, getStringResource(R.string.app_name));

            // The alarm type is matched by substring. The default "sound_vibration" enables both,
            // and "vibration" alone enables only vibration. notifyAlarmTypeString starts as that
            // default, so it is set even when loadPreferences loaded nothing.
            final boolean useSound = notifyAlarmTypeString.contains("sound");
            final boolean useVibration = notifyAlarmTypeString.contains("vibration");
            RingerController.restoreVolume();

            if (!television) {
                Notification notification;
                // On API 26+ a notification posted to a channel ID that was never created is not
                // shown. These IDs must therefore match the channels registered in initialize.
                String notificationChannelID = "com.torvofen.notificationchannels.silent_alarm";
                if (useSound && useVibration) {
                    notificationChannelID = "com.torvofen.notificationchannels.sound_vibration_alarm";
                } else if (useSound) {
                    notificationChannelID = "com.torvofen.notificationchannels.sound_alarm";
                } else if (useVibration) {
                    notificationChannelID = "com.torvofen.notificationchannels.vibration_alarm";
                }
                // The fallback channel overrides the sound, vibration and silent choices. On that
                // path sound and vibration are not set on the builder; they are played by hand
                // below.
                if (needsFallbackChannel()) {
                    notificationChannelID = "com.torvofen.notificationchannels.fallback_alarm";
                }

                NotificationCompat.Builder notificationHelper = new NotificationCompat.Builder(AppState.appContext, notificationChannelID);
                notificationHelper.setSmallIcon(R.drawable.ic_status_bar);
                notificationHelper.setTicker(AppState.getStringResource(R.string.NOTIFICATION_PENDING_MESSAGES_Ticker));
                notificationHelper.setPriority(NotificationCompat.PRIORITY_MAX);
                if (!AppState.needsFallbackChannel()) {
                    if (useSound) {
                        notificationHelper.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    }
                    if (useVibration) {
                        // The Android pattern {1000, 1000} means a 1000 ms pause, then 1000 ms of
                        // vibration.
                        notificationHelper.setVibrate(new long[]{1000, 1000});
                    }
                }
                notificationHelper.setAutoCancel(true);
                notificationHelper.setContentTitle(title);
                notificationHelper.setContentText(text);
                Context applicationContext = AppState.appContext;
                // A mutability flag is required for PendingIntents on API 31+.
                notificationHelper.setContentIntent(PendingIntent.getActivity(applicationContext, 0, AppState.getLaunchIntent(applicationContext),
                        PendingIntent.FLAG_IMMUTABLE));

                notification = notificationHelper.build();

                if (!AppState.needsFallbackChannel()) {
                    // repeat the alert sound until the notification is handled
                    notification.flags |= Notification.FLAG_INSISTENT;
                }
                // Notification id 2 is the same id that cancelAlarmNotification cancels.
                notificationManager.notify(2, notification);

                // manually add sound and vibration if fallback channel
                if (AppState.needsFallbackChannel()) {
                    // vibratorLock is held across stopping the old sound and starting the new one.
                    // This means a concurrent stopAlarmSounds cannot run between the two steps.
                    // stopAlarmSounds locks the same ReentrantLock again, which the same thread
                    // may do.
                    ReentrantLock lock = AppState.vibratorLock;
                    lock.lock();
                    stopAlarmSounds();

                    try {
                        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        if (ringtoneUri != null) {
                            Context ctx = AppState.appContext;
                            if (ctx != null && useSound) {
                                try {
                                    AppState.ringtonePlayer = MediaPlayer.create(ctx, ringtoneUri);
                                    AppState.ringtonePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                    // The ringtone loops until stopAlarmSounds or
                                    // cancelAlarmNotification stops it.
                                    AppState.ringtonePlayer.setLooping(true);
                                    AppState.ringtonePlayer.start();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                        if (AppState.vibrator != null && useVibration) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                // Repeat index 0 loops the whole pattern until stopAlarmSounds
                                // calls cancel.
                                AppState.vibrator.vibrate(new long[]{1000, 1000}, 0);
                            } else {
                                VibrationEffect vibrationEffect = NotificationHelper.createVibrationWaveform(new long[]{1000, 1000});
                                AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build();
                                AppState.vibrator.vibrate(vibrationEffect, audioAttributes);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    // Both the outer and inner catch blocks catch Exception, so a failure to start
                    // sound or vibration still reaches this unlock.
                    lock.unlock();
                }
            } else {
                // On a television the alarm is not posted as a notification. In the background a
                // toast task shows it; in the foreground the bundled sound loops through
                // alarmPlayer.
                if (isAppInBackground) {
                    new ShowToastTask(title, text, useSound).execute();

                } else {
                    final ReentrantLock alarmLock = AppState.alarmLock;
                    alarmLock.lock();

                    alarmLock.lock();
                    // A previous alarmPlayer is stopped and released first, so that only one
                    // looping player exists.
                    if (AppState.alarmPlayer != null) {
                        try {
                            AppState.alarmPlayer.stop();
                            AppState.alarmPlayer.release();
                            AppState.alarmPlayer = null;
                        } catch (Exception exception) {
                        }
                    }
                    alarmLock.unlock();

                    // sound
                    try {
                        Context ctx = AppState.appContext;
                        if (ctx != null && useSound) {
                            // MediaPlayer.create returns null when it fails. The following call
                            // then throws, the catch swallows it, and no sound plays.
                            AppState.alarmPlayer = MediaPlayer.create(ctx, R.raw.notification);
                            AppState.alarmPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            AppState.alarmPlayer.setLooping(true);
                            AppState.alarmPlayer.start();
                        }
                    } catch (Exception ignored) {
                    }
                    alarmLock.unlock();
                }
            }
        }
    }

    public static void stopController() {
        stopControllerService(false);
    }

    static void stopControllerService(boolean doWaitLongTimeToDeliverMessages) {
        // Holding the queue monitor keeps flushCommands from handing commands to the service while
        // it is being stopped.
        synchronized (AppState.controllerCommandQueue) {
            if (AppState.controllerService != null) {
                KeyValueHolder mKVH = new KeyValueHolder();
                mKVH.key = "stopController";
                mKVH.waitLong = doWaitLongTimeToDeliverMessages;
                // When bound, the service is unbound and then told to stop directly. Its reference
                // and all queued commands are discarded afterwards, so nothing reaches a stopped
                // service.
                AppState.appContext.unbindService(AppState.controllerConnection);
                AppState.controllerService.handleMessage(mKVH);
                controllerService = null;
                AppState.clearCommandQueue();

            } else {
                // When no service is bound, the stop request is sent as an intent instead.
                unbindAndStopController(doWaitLongTimeToDeliverMessages);
            }
        }
    }

    static void cancelAlarmNotification() {
        // skipNextCancel is a one-shot flag. The first call after it is set only clears it and
        // cancels nothing. initialize sets it when it leaves a main session that is not shown.
        if (skipNextCancel) {
            skipNextCancel = false;
            return;
        }
        // This mirrors showPendingMessagesNotification. On a television the in-app player is
        // stopped. Elsewhere notification id 2 is cancelled, and on the fallback channel the sound
        // and vibration started by hand are also stopped.
        if (AppState.television) {
            final ReentrantLock alarmLock = AppState.alarmLock;
            alarmLock.lock();
            if (AppState.alarmPlayer != null) {
                try {
                    AppState.alarmPlayer.stop();
                    AppState.alarmPlayer.release();
                    AppState.alarmPlayer = null;
                } catch (Exception exception) {
                }
            }
            alarmLock.unlock();
        } else {
            if (AppState.notificationManager != null) {
                AppState.notificationManager.cancel(2);
            }
            if (AppState.needsFallbackChannel()) {
                stopAlarmSounds(); // manually remove sound and vibration if fallback channel
            }
        }
    }

    static void cancelTvNotification() {
        // Below API 26 the television entry is notification id 3. From API 26 it is a
        // content-provider row, whose Uri is kept in notificationUri so it can be deleted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (AppState.notificationManager != null) {
                AppState.notificationManager.cancel(3);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (AppState.notificationUri != null && AppState.appContext != null) {
                AppState.appContext.getContentResolver().delete(AppState.notificationUri, null, null);
            }
        }
    }

    private static Bitmap largeIconBitmap = null;
    private static Uri notificationUri = null;

    static void showTvNotification() {
        if (AppState.appContext != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (AppState.notificationManager != null) {
                    // The banner bitmap is decoded once and reused.
                    if (largeIconBitmap == null) {
                        largeIconBitmap = BitmapFactory.decodeResource(AppState.appContext.getResources(), R.drawable.tv_launcher_banner);
                    }
                    NotificationCompat.Builder notificationHelper = new NotificationCompat.Builder(AppState.appContext, (String) null);
                    notificationHelper.setContentTitle(getStringResource(R.string.app_name));
                    notificationHelper.setLocalOnly(true);
                    notificationHelper.setOngoing(true);
                    notificationHelper.setPriority(NotificationCompat.PRIORITY_MAX);
                    notificationHelper.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);
                    notificationHelper.setLargeIcon(largeIconBitmap);
                    notificationHelper.setSmallIcon(R.drawable.ic_status_bar);
                    Context applicationContext = AppState.appContext;
                    notificationHelper.setContentIntent(PendingIntent.getActivity(applicationContext, 0, AppState.getLaunchIntent(applicationContext),
                            PendingIntent.FLAG_IMMUTABLE));

                    NotificationCompat.Style style = new NotificationCompat.BigPictureStyle();
                    style.setBuilder(notificationHelper);
                    Notification notification = style.build();

                    AppState.notificationManager.notify(3, notification);
                }

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The previous row is deleted before a new one is inserted, so at most one entry
                // exists.
                cancelTvNotification();

                // Build the URI
                Uri imageUri = new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                        .authority(AppState.appContext.getResources().getResourcePackageName(R.drawable.tv_launcher_banner))
                        .appendPath(AppState.appContext.getResources().getResourceTypeName(R.drawable.tv_launcher_banner))
                        .appendPath(AppState.appContext.getResources().getResourceEntryName(R.drawable.tv_launcher_banner)).build();

                WatchNextProgramBuilder builder = new WatchNextProgramBuilder();
                builder.setTypeClip();
                builder.setWatchNextTypeContinue();
                builder.setTimestamp(System.currentTimeMillis());
                builder.setTitle(getStringResource(R.string.app_name));
                builder.setImageUri(imageUri);
                builder.setIntent(AppState.getLaunchIntent(AppState.appContext));

                AppState.notificationUri = AppState.appContext.getContentResolver().insert(TvContract.WatchNextPrograms.CONTENT_URI, builder.build().toContentValues());
            }
        }
    }

    public static boolean needsFallbackChannel() {
        // The non-short-circuit | evaluates both sides. The result is true on QNX devices from RIM
        // or on API 31 (S) and above.
        return AppState.isQnxRim() | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S);
    }

    static void adjustVideoRotation(int degrees) {
        // Steps outside -360..360 are ignored without saving. If videoRotation was already in [0,
        // 360), the two corrections keep it there. For example, 270 + 180 = 450 becomes 90, and 0
        // - 90 = -90 becomes 270.
        if (degrees >= -360 && degrees <= 360) {
            videoRotation += degrees;
            if (videoRotation >= 360) {
                videoRotation -= 360;
            }
            if (videoRotation < 0) {
                videoRotation += 360;
            }
            savePreferences();
        }
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    static void initialize(Context appContext) {
        // Setup runs only on the first call. The main-session check below runs on every call.
        if (AppState.appContext == null) {
            AppState.appContext = appContext;

            AppState.notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            RingerController.init((AudioManager) AppState.appContext.getSystemService(Context.AUDIO_SERVICE), notificationManager);

            AppState.connectivityManager = (ConnectivityManager) AppState.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            WifiManager wm = (WifiManager) AppState.appContext.getSystemService(Context.WIFI_SERVICE);
            AppState.layoutInflater = (LayoutInflater) AppState.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            AppState.windowManager = (WindowManager) AppState.appContext.getSystemService(Context.WINDOW_SERVICE);
            AppState.packageManager = AppState.appContext.getPackageManager();

            // The vibrator is obtained only for the fallback channel. Otherwise it stays null, and
            // both the manual vibration and stopAlarmSounds skip it.
            if (AppState.needsFallbackChannel()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    AppState.vibrator = (Vibrator) AppState.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                } else {
                    VibratorManager vibratorManager = (VibratorManager) AppState.appContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                    if (vibratorManager != null) {
                        AppState.vibrator = vibratorManager.getDefaultVibrator();
                    }
                }
            }

            // Channels exist only on API 26+. Creating a channel whose ID already exists does not
            // change its sound or vibration, so later edits here do not reach existing installs.
            if (AppState.notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                Uri soundNotification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                AudioAttributes soundNotificationAudioAttributes = new AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .build();

                NotificationChannel mChannel = new NotificationChannel("com.torvofen.notificationchannels.sound_vibration_alarm",
                        getStringResource(R.string.PREF_GEN_NOTIFYALARMTYPE_Title) + ": " + getStringResource(R.string.ARRAYS_NOTIFYALARMTYPE_SOUND_VIBRATION), NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.enableLights(true);
                mChannel.enableVibration(false);
                mChannel.setSound(soundNotification, soundNotificationAudioAttributes);
                mChannel.setVibrationPattern(new long[]{1000, 1000});
                AppState.notificationManager.createNotificationChannel(mChannel);

                mChannel = new NotificationChannel("com.torvofen.notificationchannels.sound_alarm",
                        getStringResource(R.string.PREF_GEN_NOTIFYALARMTYPE_Title) + ": " + getStringResource(R.string.ARRAYS_NOTIFYALARMTYPE_SOUND), NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.enableLights(true);
                mChannel.enableVibration(false);
                mChannel.setSound(soundNotification, soundNotificationAudioAttributes);
                AppState.notificationManager.createNotificationChannel(mChannel);

                mChannel = NotificationChannelFactory.createVibrationChannel(
                        getStringResource(R.string.PREF_GEN_NOTIFYALARMTYPE_Title) + ": " + getStringResource(R.string.ARRAYS_NOTIFYALARMTYPE_VIBRATION).split("\n")[0]);
                mChannel.enableLights(true);
                mChannel.enableVibration(false);
                mChannel.setSound(null, null);
                mChannel.setVibrationPattern(new long[]{1000, 1000});
                AppState.notificationManager.createNotificationChannel(mChannel);

                mChannel = NotificationHelper.createSilentAlarmChannel(
                        getStringResource(R.string.PREF_GEN_NOTIFYALARMTYPE_Title) + ": " + getStringResource(R.string.ARRAYS_NOTIFYALARMTYPE_SILENT));
                mChannel.enableLights(true);
                mChannel.enableVibration(false);
                mChannel.setSound(null, null);
                AppState.notificationManager.createNotificationChannel(mChannel);

                if (AppState.needsFallbackChannel()) { // sound and vibration are played manually
                        mChannel = new NotificationChannel("com.torvofen.notificationchannels.fallback_alarm",
                            getStringResource(R.string.PREF_GEN_NOTIFYALARMTYPE_Title) + ": Android 12+", NotificationManager.IMPORTANCE_DEFAULT);
                    mChannel.enableLights(true);
                    mChannel.enableVibration(false);
                    mChannel.setSound(null, null);
                    AppState.notificationManager.createNotificationChannel(mChannel);
                }
            }

            // get OS mode via UiModeManager.getCurrentModeType
            UiModeManager uiModeManager = (UiModeManager) AppState.appContext.getSystemService(Context.UI_MODE_SERVICE);
            int modeType = uiModeManager.getCurrentModeType();
            if (modeType == Configuration.UI_MODE_TYPE_TELEVISION) {
                AppState.television = true;
            }

            // Preferences are loaded last because loadPreferences calls RingerController, which is
            // initialised above.
            loadPreferences();
        }

    // Leave a main session that is not shown in the main view
    if (isInMainSession && (currentViewName == null || !currentViewName.equals("main"))) {

      // skip the next cancel of the alarm notification
      skipNextCancel = true;

      SessionController.postMessage(34, null, false);
      SessionController.postMessage(26, "E_C_001", true);
      // setInMainSession(false) already saves. The save below also persists the cleared
      // camera-preview flag.
      setInMainSession(false);
      AppState.desktopNativeCameraPreview = false;
      AppState.savePreferences();
    }
  }

  /** Clears all pending controller requests from the queue. */
  static void clearCommandQueue() {
    synchronized (controllerCommandQueue) {
      controllerCommandQueue.removeAllElements();
    }
  }

  /**
   * Forwards the queued messages to the activity handler if it is ready,
   * otherwise posts a pending message notification when a queued message
   * is marked as pending.
   */
  static void dispatchMessageQueue() {
    // Without an activity handler, messages stay queued. A single pending-messages alarm is raised
    // if any queued message is marked pending.
    if (activeBabyPhone == null || activeBabyPhone.activityHelper == null) {
      synchronized (messageQueue) {
        for (PendingMessage envelope : (Vector<PendingMessage>) messageQueue) {
          if (envelope.pending) {
            showPendingMessagesNotification();
            break;
          }
        }
      }
    } else {
      // Forward only one message at a time with an explicit recursive call
      PendingMessage env = null;
      // The lock is released before sendMessage. The recursion depth grows with the queue length.
      synchronized (messageQueue) {
        if (messageQueue.size() > 0) {
          env = (PendingMessage) messageQueue.remove(0);
        }
      }
      if (env != null) {
        activeBabyPhone.activityHelper.sendMessage(env.message);
        dispatchMessageQueue();
      }
    }
  }

  /**
   * Uses the "sarxos_default" capture system on Windows versions below 6.1.
   */
  static synchronized void applyWindowsDefaultCapture() {
    boolean osIsWindows = AppState.osNameLowercase.indexOf("win") >= 0;
    if (osIsWindows) {
      // A non-numeric "os.version" makes Double.valueOf throw. For example, "6.0" selects
      // "sarxos_default", while "6.1" or "10.0" keeps the stored choice.
      if (!(AppState.osNameLowercase.indexOf("win") >= 0 && Double.valueOf(System.getProperty("os.version")).doubleValue() >= 6.1)) {
        AppState.desktopWebcamCaptureSystem = "sarxos_default";
      }
    }
  }

  /**
   * Unbinds the background controller and sends it a stop intent.
   *
   * @param waitForLongMessages when {@code true} the service waits longer
   *                            for pending messages to be delivered
   */
  static void unbindAndStopController(boolean waitForLongMessages) {
    try {
      AppState.appContext.unbindService(controllerConnection);
    } catch (Exception exception) {
      // Not bound
    }

    Intent mServiceIntent = new Intent(AppState.appContext, ControllerService.class);
    mServiceIntent.setAction("stopController");
    mServiceIntent.putExtra("doWaitLongTimeToDeliverMessages", waitForLongMessages);
    try {
      // startService can throw when the app may not start services, for example from the
      // background on API 26+. The failure is ignored.
      AppState.appContext.startService(mServiceIntent);
    } catch (Exception exception) {
    }
  }

  /**
   * Stops playback of the ringtone and vibration.
   */
  static void stopAlarmSounds() {
    ReentrantLock lock = AppState.vibratorLock;
    lock.lock();
    if (AppState.ringtonePlayer != null) {
      try {
        AppState.ringtonePlayer.stop();
        AppState.ringtonePlayer.release();
        AppState.ringtonePlayer = null;
      } catch (Exception exception) {
        // ignore
      }
    }
    if (AppState.vibrator != null) {
      AppState.vibrator.cancel();
    }
    lock.unlock();
  }

  /**
   * Replaces dashes with "x" and converts the string to lowercase.
   *
   * @param id identifier string
   * @return normalized identifier string
   */
  public static String normalizeId(String id) {
    // Locale.US keeps lowercase conversion independent of the device locale. For example, "AB-CD"
    // becomes "abxcd".
    return id.replaceAll("-", "x").toLowerCase(java.util.Locale.US);
  }

  /**
   * Returns the launch intent of this app.
   *
   * @param context context to use for the intent lookup
   * @return launch intent
   */
  static Intent getLaunchIntent(Context context) {
    // getLaunchIntentForPackage returns null when the package has no launcher activity.
    return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
  }

  /**
   * Builds a server host name from the two-digit server number; returns an
   * empty string for the sentinel value {@code 99999}.
   *
   * @param serverNumber number of the server
   * @return hostname string, or empty string for the sentinel value
   */
  static String buildServerHost(int serverNumber) {
    // 99999 is the only value that yields "". Other values are padded to at least two digits: 7
    // gives "bpsrv07.example", and 123 gives "bpsrv123.example". A set serverHost replaces the
    // name for every server number; the port stays.
    if (serverNumber == 99999) {
      return "";
    }
    if (serverHost != null && serverHost.length() > 0) {
      return serverHost;
    }
    return "bpsrv" + new DecimalFormat("00").format(serverNumber) + ".example";
  }

  public static String getStringResource(int resource) {
    // Without appContext, "error" is returned instead of throwing.
    return appContext != null ? appContext.getString(resource) : "error";
  }

  public static String getFormattedStringResource(int resource, String arg1) {
    return appContext != null ? appContext.getString(resource, arg1) : "error";
  }

  /**
   * Loads the bundled TLS trust store from the app resources and builds a
   * reusable SSL socket factory.
   *
   * @param context context to use for resource loading
   */
  static void loadTrustStore(Context context) {
    // The factory is built once. If any listed exception occurs, it stays null and the next call
    // tries again.
    if (sslSocketFactory == null) {
      try {
        InputStream inputStream = context.getResources().openRawResource(R.raw.truststore);
        KeyStore keyStore = KeyStore.getInstance("BKS");
        keyStore.load(inputStream, "TRUSTSTORE_PASSWORD".toCharArray());
        inputStream.close();

        // Initialize a TrustManagerFactory with the BKS key store
        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagers, new SecureRandom());
        sslSocketFactory = sslContext.getSocketFactory();
      } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException |
               KeyManagementException exception) {
      }
    }
  }

  static boolean isProgressDialogShown() {
    return ((activeBabyPhone != null) && (activeBabyPhone.progressDialog != null));
  }

  /** Test BlackBerry PlayBook or BlackBerry 10. */

  public static boolean isQnxRim() {
    // Both the OS name and Build.MANUFACTURER must match, ignoring case.
    return "qnx".equalsIgnoreCase(AppState.osNameLowercase) && "RIM".equalsIgnoreCase(Build.MANUFACTURER);
  }

  /** Test TV from the cached startup check. */

  public static boolean isTelevision() {
    return AppState.television;
  }

  /** Requests the record-audio permission if it is not granted. */

  public static void requestRecordAudioPermission(int requestCode) {
    if (activeBabyPhone != null) {
      if (ContextCompat.checkSelfPermission(activeBabyPhone, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(activeBabyPhone, new String[]{"android.permission.RECORD_AUDIO"}, requestCode); // request callback "onRequestPermissionsResult"
      }
    }
  }

  /**
   * Hands the queued commands to the controller service in order, as long
   * as the service is available.
   */
  static void flushCommands() {
    synchronized (controllerCommandQueue) {
      while (controllerCommandQueue.size() > 0) {
        // The head is only peeked. It is removed only when a service is present, so a command is
        // never dropped while the service is missing.
        KeyValueHolder mKVH = (KeyValueHolder) controllerCommandQueue.firstElement();
        if (controllerService != null) {
          controllerCommandQueue.removeElementAt(0);
          controllerService.handleMessage(mKVH);
        } else {
          break;
        }
      }
    }
  }

  /**
   * Clears the preview callback on the activity camera holder.
   *
   * @return {@code true} if a camera holder was present
   */
  static boolean stopCameraPreview() {
    boolean wasStreaming = false;
    if (activeBabyPhone != null) {
      CameraThread cameraHolder = activeBabyPhone.cameraHolder;
      if (cameraHolder != null) {
        // true means a camera holder existed, not that frames were being delivered.
        cameraHolder.setPreviewCallbackSafe(null);
        wasStreaming = true;
      }
    }
    return wasStreaming;
  }

  /** Removes all pending messages of the given type from the queue and the Handler.
   *
   * @param itemCode the message item code to remove
   */
  public static void removeMessagesOfType(int itemCode) {
    synchronized (messageQueue) {
      // Iterating over a clone lets elements be removed from messageQueue without breaking the
      // loop.
      for (PendingMessage envelope : (Vector<PendingMessage>) messageQueue.clone()) {
        if (envelope.message.what == MessageCodes.ordinal(itemCode)) {
          messageQueue.removeElementAt(messageQueue.indexOf(envelope));
        }
      }
    }
    // The Handler is cleared with the same mapped code as the queue.
    if ((activeBabyPhone != null) && (activeBabyPhone.activityHelper != null)) {
      activeBabyPhone.activityHelper.removeMessages(MessageCodes.ordinal(itemCode));
    }
  }

  /** Replaces any queued "aTM_" message with the given value.
   *
   * @param mode value appended to "aTM_"
   */
  static void queueAudioMode(int mode) {
    // Remove-then-send keeps a single "aTM_" message queued. For example, 1 is sent as "aTM_1".
    enqueueCommand("removeFromMessageQueue_clearByStartsWith", "aTM_");
    enqueueCommand("sendString", "aTM_" + mode);
  }

  // -------------------------------------------------------------------------
  // Load preferences
  // -------------------------------------------------------------------------

  /**
   * Reads all persistent preferences from SharedPreferences and reads the
   * legacy {@code prefs} store when needed.
   */
  static synchronized void loadPreferences() {
    if (appContext != null) {
      // When audio is unavailable nothing is loaded, and all fields keep their initial values.
      if (!RingerController.isAudioUnavailable()) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        // The "" default keeps deviceUID non-null for setDeviceUid.
        AppState.deviceUID = prefs.getString("deviceUID", "");
        AppState.tan = prefs.getString("TAN", "");
        AppState.startConfigurationLastSession = prefs.getString("startConfigurationLastSession", null);
        AppState.lastSenderDeviceUID = prefs.getString("lastSenderDeviceUID", null);
        AppState.wasSuccessfulSenderInPast = prefs.getBoolean("wasSuccessfulSenderInPast", false);
        AppState.notifyAlarmTypeString = prefs.getString("notifyAlarmTypeString", "sound_vibration");
        // The float is rounded to two decimals before use. For example, 0.337f * 100 = 33.7, which
        // rounds to 34 and gives 0.34. The default 0.3f gives 0.3 after the same steps.
        double threshold = Math.round(prefs.getFloat("audioViewCurAudioOnsetThreshold", 0.3f) * 100.0f);
        AppState.audioOnsetThreshold = threshold / 100.0;
        RingerController.setLastVolume(prefs.getInt("streamMusicCurVolume", RingerController.getCurrentVolume()));
        AppState.audioMicBoostMultiplier = prefs.getFloat("audioMicBoostMultiplier", -1.0f);
        AppState.videoRotation = prefs.getInt("videoRotation", 0);
        AppState.firstStartupAlertDialogAcceptedVersion = prefs.getInt("firstStartupAlertDialogAcceptedVersion", -1);
        AppState.newFeaturesAlertDialogShownVersion = prefs.getInt("newFeaturesAlertDialogShownVersion", -1);
        AppState.keepScreenOn = prefs.getBoolean("keepScreenOn", true);
        AppState.alwaysOnTop = prefs.getBoolean("alwaysOnTop", false);
        AppState.checkForUpdatesOnStartup = prefs.getBoolean("checkForUpdatesOnStartup", true);
        AppState.preferredCameraId = prefs.getInt("preferredCameraID", -1);
        AppState.videoReceiverNightMode = prefs.getBoolean("videoReceiverNightMode", false);
        // A stored string that is not a number makes the parse throw, and the rest of the load
        // does not run.
        AppState.videoReceiverFrameIntervalMs = Long.parseLong(prefs.getString("videoReceiverTimeBetweenSendingVideoFramesInMilliSecondsString", "200"));
        AppState.videoReceiverSnapshotDurationMs = Long.parseLong(prefs.getString("videoReceiverDurationSendMultipleSnapshotsInMilliSecondsString", "15000"));
        AppState.brokenConnectionExtraTimeSeconds = Integer.parseInt(prefs.getString("brokenConnectionNotificationExtraTimeInSecondsString", "0"));
        AppState.audioTransmissionAlarm = prefs.getBoolean("audioTransmissionAlarm", false);
        AppState.checkConnectivityOnStartup = prefs.getBoolean("checkConnectivityOnStartup", true);
        AppState.muteSenderOnStartMainView = prefs.getBoolean("muteSenderOnStartMainView", true);
        AppState.videoSenderStandbySeconds = Integer.parseInt(prefs.getString("videoSenderPreviewStandbyAfterTimeInSecondsString", "60"));
        AppState.timeToMuteTemporarilySeconds = Integer.parseInt(prefs.getString("timeToMuteTemporarilyInSecondsString", "60"));
        AppState.isInMainSession = prefs.getBoolean("isInMainSession", false);
        AppState.isSender = prefs.getBoolean("isSender", false);
        AppState.rateAppTimeLastSessionStarted = prefs.getLong("rateAppTimeLastSessionStarted", 0L);
        AppState.rateAppNumberSessionStarts = prefs.getInt("rateAppNumberSessionStarts", 0);
        AppState.rateAppDontShowAgain = prefs.getBoolean("rateAppDontShowAgain", false);
        AppState.samsungAppsIapPaymentsMemory = prefs.getString("samsungAppsIapPaymentsMemory", "{}");
        AppState.googlePlayIabPaymentsMemory = prefs.getString("googlePlayIabPaymentsMemory", "{}");
        AppState.amazonIapPaymentsMemory = prefs.getString("amazonIapPaymentsMemory", "{}");
        SensorHub.setTemperatureUnit(prefs.getInt("sensorPreferredAmbientTemperatureMeasureUnit", 1), false);
        AppState.sensorPreferredAmbientTemperature = prefs.getString("sensorPreferredAmbientTemperature", null);
        AppState.sensorPreferredRelativeHumidity = prefs.getString("sensorPreferredRelativeHumidity", null);
        AppState.mainViewType = prefs.getString("mainViewType", "default");
        AppState.videoTransmissionMaxResolution = prefs.getString("videoTransmissionMaxResolution", "default");
        EncryptionKeys.setTransmitterKey(prefs.getString("keyTransmitterEncryption", null));
        AppState.showWarningBeforeWakingSenderForCameraSnapshot = prefs.getBoolean("showWarningBeforeWakingSenderForCameraSnapshot", true);
        AppState.alarmOnRemoteQuit = prefs.getBoolean("alarmOnRemoteQuit", true);
        AppState.videoMirrorCapturedSnapshotHorizontally = prefs.getBoolean("videoMirrorCapturedSnapshotHorizontally", false);
        AppState.videoTakeSnapshotAfterSwitchTorchOff = prefs.getBoolean("videoTakeSnapshotAfterSwitchTorchOFF", true);
        AppState.desktopNativeCameraPreview = prefs.getBoolean("desktopVersionEnableNativeCameraPreview", true);
        AppState.desktopWebcamCaptureSystem = prefs.getString("desktopWebcamCaptureSystem", "webcam_capture_driver_native");
        AppState.desktopShowAoAcNote = prefs.getBoolean("desktopShowAoAcNote", true);
        AppState.dozeDialogDoNotShowAgain = prefs.getBoolean("dozeDialogDoNotShowAgain", false);
        AppState.serverHost = prefs.getString("serverHost", null);

        // A Windows version below 6.1 overrides the capture system just loaded.
        applyWindowsDefaultCapture();

        // Read values from the legacy "prefs" store when no dialog version is stored
        if (AppState.newFeaturesAlertDialogShownVersion == -1 && AppState.firstStartupAlertDialogAcceptedVersion == -1) {
          SharedPreferences prefsOld = appContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
          AppState.deviceUID = prefsOld.getString("deviceUID", "");
          AppState.tan = prefsOld.getString("TAN", "");
          AppState.lastSenderDeviceUID = prefsOld.getString("lastSenderDeviceUID", null);
          AppState.wasSuccessfulSenderInPast = prefsOld.getBoolean("wasSuccessfulSenderInPast", false);
          threshold = Math.round(prefsOld.getFloat("audioViewCurAudioOnsetThreshold", 0.3f) * 100.0f);
          AppState.audioOnsetThreshold = threshold / 100.0;
          RingerController.setLastVolume(prefsOld.getInt("streamMusicCurVolume", RingerController.getCurrentVolume()));
          AppState.audioMicBoostMultiplier = prefsOld.getFloat("audioMicBoostMultiplier", -1.0f);
          AppState.videoRotation = prefsOld.getInt("videoRotation", 0);
          AppState.firstStartupAlertDialogAcceptedVersion = prefsOld.getInt("firstStartupAlertDialogAcceptedVersion", -1);
          AppState.newFeaturesAlertDialogShownVersion = prefsOld.getInt("newFeaturesAlertDialogShownVersion", -1);
        }

        // Reset a rotation of 90 when the shown new-features version is below 30
        if (AppState.videoRotation == 90 && AppState.newFeaturesAlertDialogShownVersion < 30) {
          AppState.videoRotation = 0;
        }
      }
    }
  }

}

/*
 * Runs a foreground service that owns at most one SessionController at a time. A startController
 * intent creates the controller, and it is torn down on a stopController intent, on the
 * stopController message or in onDestroy. handleMessage maps keyed messages to controller calls or
 * to worker threads given this service or the controller; most keys do nothing while no controller
 * exists. While a session runs, the service holds a partial wake lock and a battery receiver,
 * which shutdownController releases, and it may keep the ringer silenced until onDestroy restores
 * it. onCreate must run before shutdownController, because it creates the wake lock that
 * shutdownController checks.
 */
package com.torvofen;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public class ControllerService extends Service  {

	/**
	 * Null whenever no session runs; handleMessage checks it before each use, and
	 * shutdownController nulls it right after handing it to a SessionStopThread.
	 */
	SessionController controller;

	private PowerManager.WakeLock wakeLock;
	private BatteryChangedReceiver batteryReceiver;

	/**
	 * Set by the remoteBabyphone_onpause and remoteBabyphone_onresume keys, and read by
	 * updateTransmissionState on the receiving side.
	 */
	private boolean remoteBabyphonePaused = false;

	/**
	 * One binder serves every client; onBind returns this same instance each time.
	 */
	private final ControllerBinder binder = new ControllerBinder(this);

	/**
	 * -999 means no ringer mode is saved; onDestroy restores the ringer only when a real mode was
	 * stored at session start.
	 */
	private int savedRingerMode = -999;


	/**
	 * Dispatches on message.key by exact match, except babyphone_onpause, which uses startsWith so
	 * suffixed variants also match. Null messages, null keys and unknown keys are ignored.
	 */
	final void handleMessage(KeyValueHolder message) {
		if (message == null || message.key == null) {
			return;
		}

		if (message.key.equals("stopController")) {
			// message.waitLong is passed on as the wait-long-to-deliver flag. The session is torn
			// down before the service leaves the foreground and stops.
			shutdownController(message.waitLong);
			stopForeground(true);
			stopSelf();
		}
		else if (message.key.equals("stopAndRestartControllerWithoutLogoutMessage")) {
			if (controller != null) {
				new DialogDismissThread(1, this).start();
			}
		}
		else if (message.key.equals("addSensorMeasurementListener")) {
			if (controller != null) {
				new ServiceActionThread(1, controller).start();
			}
		}
		else if (message.key.equals("sendVideoSettings")) {
			if (controller != null) {
				controller.sendVideoSetup();
			}
		}
		else if (message.key.equals("SwapVideoOnOffState")) {
			if (!AppState.isSender) {
				if (controller != null) {
					if (controller.senderLink == null) {
						// Toggle on the receiving side: with no senderLink it starts
						// ServiceActionThread(0, this), otherwise VideoStopThread; both run off
						// the calling thread.
						new ServiceActionThread(0, this).start();
					} else {
						new VideoStopThread(this).start();
					}
				}
			}
		}
		else if (message.key.equals("StartVideo")) {

			if (!AppState.isSender && controller != null) {
				new ServiceRemoveThread(0, this).start();
			}
		}
		else if (message.key.equals("StopVideo")) {

			if (!AppState.isSender && controller != null) {
				new VideoStopThread(this).start();
			}
		}
		else if (message.key.equals("videoTakeSnapshot")) {
			if (!AppState.isSender) {
				if (controller != null) {
					controller.sendControlCommand(3, true);
				}
			}
		}
		else if (message.key.equals("videoTakeMultipleSnapshots")) {
			if (!AppState.isSender) {
				if (controller != null) {
					controller.sendControlCommand(4, true);
				}
			}
		}
		else if (message.key.equals("removeFromMessageQueue_clearByStartsWith")) {
			if (controller != null) {
				controller.removeQueuedMessages(message.value,true);
			}
		}
		else if (message.key.equals("sendString")) {
			if (controller != null) {
				controller.sendRaw(message.value);
			}
		}

		else if (message.key.equals("sendControlMessageRequestActivityForeground")) {

			if (controller != null) {
				controller.sendControlCommand(17, true);
			}
		}
		else if (message.key.equals("sendControlMessageSenderTorchON")) {
			if (controller != null) {
				// Each torch key clears all three torch commands 18, 19 and 20 before sending its
				// own, so a newer torch request replaces any older one of the three.
				controller.clearPendingCommand(18);
				controller.clearPendingCommand(19);
				controller.clearPendingCommand(20);
				controller.sendControlCommand(18, false);
			}
		}
		else if (message.key.equals("sendControlMessageSenderTorchOFF")) {
			if (controller != null) {
				controller.clearPendingCommand(18);
				controller.clearPendingCommand(19);
				controller.clearPendingCommand(20);
				controller.sendControlCommand(19, false);
			}
		}
		else if (message.key.equals("sendControlMessageSenderTorchDISABLED")) {
			if (controller != null) {
				controller.clearPendingCommand(18);
				controller.clearPendingCommand(19);
				controller.clearPendingCommand(20);
				controller.sendControlCommand(20, false);
			}
		}
		else if (message.key.equals("sendControlMessageAudioRequestTransmissionMode")) {
			if (controller != null) {
				// As with the torch keys, the command id is cleared before it is sent again;
				// commands 10 and 14 below follow the same pattern.
				controller.clearPendingCommand(11);
				controller.sendControlCommand(11, false);
			}
		}
		else if (message.key.equals("sendControlMessageAudioMicFailed")) {
			if (controller != null) {
				controller.clearPendingCommand(10);
				controller.sendControlCommand(10, false);
			}
		}
		else if (message.key.equals("sendBatteryLevelToRemoteDevice")) {
			// Needs only the battery receiver, not the controller; the receiver exists only while
			// a session runs.
			if (batteryReceiver != null) {
				batteryReceiver.reportLevel();
			}
		}
		else if (message.key.equals("guiRequestTimerState")) {
			if (controller != null) {
				controller.reportDuration();
			}
		}
		else if (message.key.equals("refreshPipeOnServer")) {
			if (controller != null) {
				controller.clearPendingCommand(14);
				controller.sendControlCommand(14, false);
			}
		}
		else if (message.key.equals("startBabyPhoneActivity")) {

			// If the screen is off, a 5000 ms wake lock with ACQUIRE_CAUSES_WAKEUP turns it on;
			// the timed acquire releases itself, so no reference is kept.
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			if (!pm.isScreenOn()) {
				pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ControllerServiceStartBabyPhoneActivity").acquire(5000);
			}
			Intent launchActivity = AppState.getLaunchIntent(this.getBaseContext());
			// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
			// application context rather than from an activity.
			launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.getApplication().startActivity(launchActivity);
		}
		else if (message.key.equals("babyphone_onresume")) {
			updateTransmissionState();
		}
		else if (message.key.startsWith("babyphone_onpause")) {
			// The sender reports every pause; the receiver skips keys ending in multi-window-mode,
			// so a split-screen pause does not trigger updateTransmissionState.
			boolean doTransmissionStateUpdate = false;
			if (AppState.isSender) {
				doTransmissionStateUpdate = true;
			} else {
				// a pause caused by multi-window mode does not count on the receiving side
				if (!AppState.isSender && !message.key.endsWith("multi-window-mode")) {
					doTransmissionStateUpdate = true;
				}
			}
			if (doTransmissionStateUpdate) {
				updateTransmissionState();
			}

		}
		else if (message.key.equals("babyphone_onstop")) {
			// Only the receiver reacts to onstop; the sender has already updated on pause.
			if (!AppState.isSender) {
				updateTransmissionState();
			}
		}
		else if (message.key.equals("remoteBabyphone_onresume")) {

			// The notice is posted before the flag changes; updateTransmissionState then reads the
			// new flag.
			SessionController.postMessage(56, null, false);

			remoteBabyphonePaused = false;
			updateTransmissionState();
			
		}
		else if (message.key.equals("remoteBabyphone_onpause")) {

			SessionController.postMessage(57, null, false);

			remoteBabyphonePaused = true;
			updateTransmissionState();
		}
	}


	/**
	 * Sender: clears commands 15 and 16, then sends 15 when AppState.isAppInBackground is true and
	 * 16 otherwise. Receiver: starts a VideoStopThread if its app is in the background or the
	 * remote side is paused; nothing here restarts video once both are clear.
	 */
	private void updateTransmissionState() {

		if (AppState.isSender) {
			if (controller != null) {
				controller.clearPendingCommand(15);
				controller.clearPendingCommand(16);
	
				if (AppState.isAppInBackground) {
					controller.sendControlCommand(15, false);
				} else {
					controller.sendControlCommand(16, false);
				}
			}
		} else if (AppState.isAppInBackground || remoteBabyphonePaused) {
			if (controller != null) {
				new VideoStopThread(this).start();
			}
		}
    }

	/**
	 * Order: AppState leaves the main session first, then the controller is stopped on its own
	 * thread and the field is nulled at once so later messages are ignored, and only then are the
	 * wake lock and battery receiver released.
	 */
	private void shutdownController(boolean doWaitLongTimeToDeliverMessages) {
		AppState.setInMainSession(false);
		if (controller != null) {
			new SessionStopThread(controller, doWaitLongTimeToDeliverMessages).start();
			controller = null;
		}
		// The isHeld check and the null check below let repeated calls pass without releasing
		// anything twice.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (batteryReceiver != null) {
			this.unregisterReceiver(batteryReceiver);
			batteryReceiver = null;
		}
	}


	@Override
	public final IBinder onBind(Intent intent) {
		return binder;

	}

	@Override
	public final void onCreate() {
		super.onCreate();
		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ControllerService");
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();

		// true asks the stop thread for the long message-delivery wait, unlike the restart path in
		// onStartCommand, which passes false.
		shutdownController(true);

		if (savedRingerMode != -999) {

			RingerController.setRingerMode(savedRingerMode);
		}
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		boolean notificationFailed = false;


		// A null intent comes from the system restarting the sticky service; AppState is
		// initialised again, and with no action to run nothing below creates a controller.
		if (intent == null) {

			AppState.initialize(getApplicationContext());

		}

		if (intent != null && intent.getAction() != null) {

			if (intent.getAction().equals("startController")) {
				String token = intent.getStringExtra("extraData");

				// Any running session is stopped first, so a repeated startController leaves only
				// the new controller; false skips the long delivery wait.
				shutdownController(false);

				SessionController localConn = new SessionController();
				localConn.running = true;
				localConn.mode = 1;
				localConn.lastMode = 1;
				localConn.lastSentTemperature = "NULL";
				localConn.lastSentHumidity = "NULL";
				localConn.sessionStart = 0L;
				localConn.peerSessionStart = 0L;
				localConn.canRetry = false;
				// When AppState.isSender is true, the extraData extra must be present, because the
				// startsWith check below dereferences the token.
				localConn.sessionToken = token;
				// Overwrites the 0L set above, so the session start is the current time.
				localConn.sessionStart = System.currentTimeMillis();

				if (AppState.isSender && localConn.sessionToken.startsWith("0_")) {
					SessionController.postMessage(63, null, false);
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					SessionController.postMessage(65, null, false);
				}
				if (AppState.isSender && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					SessionController.postMessage(66, null, false);
				}

				// The controller is started before it is stored in the controller field.
				localConn.startControl(0, true);


				controller = localConn;


				// Notification channels exist from API 26; the builder below names this channel,
				// so the channel is created first, with low importance.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

					NotificationChannel notificationChannel = new NotificationChannel("com.torvofen.notificationchannels.main_foreground_service", this.getString(R.string.NOTIFICATION_FOREGROUND_Message, this.getString(R.string.app_name)), NotificationManager.IMPORTANCE_LOW);

					NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.createNotificationChannel(notificationChannel);
				}

				androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(this.getApplicationContext(), "com.torvofen.notificationchannels.main_foreground_service");
				builder.setSmallIcon(R.drawable.ic_status_bar);

				Intent bringToForeground = AppState.getLaunchIntent(this.getBaseContext());
				bringToForeground.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


				builder.setContentTitle(this.getString(R.string.app_name));
				builder.setContentText(this.getString(R.string.NOTIFICATION_FOREGROUND_Message, this.getString(R.string.app_name)));

				// FLAG_IMMUTABLE is required for PendingIntents on recent platform versions;
				// tapping the notification opens the app's launch intent.
				PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, bringToForeground, PendingIntent.FLAG_IMMUTABLE);
				builder.setContentIntent(contentIntent);
				Notification notification = builder.build();

				// Up to API 33 the two-argument startForeground is used. Later versions pass a
				// service type and add the microphone type only for a sender holding RECORD_AUDIO,
				// since declaring it without that permission makes startForeground throw.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
					startForeground(1, notification);
				} else {
					try {
						startForeground(1, notification, (AppState.isSender && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK|ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK));
					} catch (Exception e) {
						String[] titleAndText = {this.getString(R.string.ALERTDIALOG_Title_Error), this.getString(R.string.ALERT_STARTFOREGROUND_FAILED_CONTACT_SUPPORT) + e.getMessage()};
						SessionController.postMessage(38, titleAndText, false);

						//we consider getting unhandled exception here as failed.
						notificationFailed = true;
					}
				}


				// These steps run even when startForeground failed; the notificationFailed block
				// below undoes them through shutdownController.
				wakeLock.acquire();

				batteryReceiver = new BatteryChangedReceiver();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the
					// current battery state when it registers; from API 33 the export flag is
					// passed.
					registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				}

				if (AppState.isSender) {

					if (AppState.muteSenderOnStartMainView) {
						// The ringer mode from before the first muting is saved so onDestroy can
						// restore it; a later start finds the sender already muted.
						if (savedRingerMode == -999)
							savedRingerMode = RingerController.getRingerMode();
						RingerController.setRingerMode(AudioManager.RINGER_MODE_SILENT);
					}
				}

				if (AppState.isTelevision()) {

					AppState.showTvNotification();
				}
			} else if (intent.getAction().equals("stopController")) {
				shutdownController(intent.getBooleanExtra("doWaitLongTimeToDeliverMessages", false));
				stopForeground(true);
				stopSelf();
			}
		}

		// On failure the session is stopped, and the main thread sleeps 2000 ms before message 34
		// is posted.
		if (notificationFailed) {
			shutdownController(false);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			SessionController.postMessage(34, null, false);
		}

		// stopSelfResult stops the service only if startId is the latest start request, so a newer
		// startController is not cut off.
		if (controller == null) {
			stopSelfResult(startId);
		}

		// START_STICKY has the system recreate the service after it is killed and deliver a null
		// intent, which the check at the top handles.
		return START_STICKY;
	}

}

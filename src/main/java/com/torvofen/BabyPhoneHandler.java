/*
 * Turns messages posted to the BabyPhone activity's looper into changes on its screen: snapshot
 * images, camera and talk-back state, sensor readings, timers, alerts and dialogs, screen switches
 * and the license store offers. handleMessage maps msg.what through MessageCodes to a case number
 * and casts msg.obj to the type that case expects. Each case then works on the phone's views and
 * on static AppState, DialogHelper and SessionController state. Each case catches and prints its
 * own exceptions, so a bad payload or a missing view drops only that message. Dialog ids pair up
 * across cases, such as 1501 shown by case 13 and dismissed by case 14, or 1010 shown by 50 and
 * dismissed by 51.
 */
package com.torvofen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.billing.BillingManager;

import com.amazon.device.iap.model.Product;
import com.android.billingclient.api.g_2;

import crypto.EncryptionKeys;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Handles UI messages for {@link BabyPhone} */
public final class BabyPhoneHandler extends Handler {

	/** Reference to the enclosing phone activity */
	final BabyPhone phone;

	/**
	 * Keeps the activity whose views and fields every case reads and writes; the implicit
	 * no-argument Handler constructor binds this handler to the looper of the thread that creates
	 * it, which is where handleMessage later runs.
	 */
	protected BabyPhoneHandler(BabyPhone phone) {
		this.phone = phone;
	}

	/**
	 * msg.what indexes the MessageCodes array and that constant's ordinal picks the case, while
	 * msg.obj carries the payload. Payloads are cast without checks, so one of the wrong type
	 * throws ClassCastException and that case's catch drops the message.
	 */
	@Override
	public final void handleMessage(Message importedMsg) {
		try {
			// An out-of-range what makes the array lookup throw; the outer catch absorbs it and
			// the message is ignored.
			switch (MessageCodes.ordinal(MessageCodes.values(76)[importedMsg.what])) {

				// new snapshot received
				case 0:
				{
					// The payload must be a Bitmap; it is stored in lastBitmap before
					// applyRotation is called and before the image view is made visible.
					try {
						// hide
						View im = phone.receiverProgressBar;
						if (im != null) {
							im.setVisibility(View.INVISIBLE);
						}
						im = phone.receiverMultiProgressBar;
						if (im != null) {
							// Alpha 0 makes the colour fully transparent, but the overlay itself
							// stays VISIBLE, so the seconds check below still sees it as visible.
							im.setBackgroundColor(android.graphics.Color.argb(0, 0xAA, 0xAA, 0xAA)); // transparent overlay
						}
						ImageView image = phone.receiverImageView;
						if (image != null) {
							phone.lastBitmap = (Bitmap) importedMsg.obj;
							phone.applyRotation();
							image.setVisibility(View.VISIBLE);
							AutoResizeTextView t = phone.snapshotTimeText;
							if (t != null) {
								// Builds a zero-padded HH:MM stamp from the local clock; at
								// 9:05:07 the hour 9 gets a leading 0, giving "09:05".
								Calendar rightNow = Calendar.getInstance();
								int h = rightNow.get(Calendar.HOUR_OF_DAY);
								String lastSeenAsString = (h<10?"0":"")+h+":";
								int i = rightNow.get(Calendar.MINUTE);
								lastSeenAsString += ((i<10)?"0":"")+i;

								// add the seconds while the overlay is visible
								im = phone.receiverMultiProgressBar;
								// Seconds are appended only while the multi-frame overlay is
								// visible, so 9:05:07 shows as "09:05:07"; case 5 later cuts the
								// text back to its first five characters.
								if (im != null && im.getVisibility() == View.VISIBLE) {
									i = rightNow.get(Calendar.SECOND);
									lastSeenAsString += ":"+((i<10)?"0":"")+i;
								}

								t.setText(lastSeenAsString);
								t.setVisibility(View.VISIBLE);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 1:
				{
					try {
						// The payload must be the VideoTransmitter to attach; when the camera
						// holder is gone or the camera was released, the message is dropped
						// without a retry.
						VideoTransmitter transmitter = (VideoTransmitter) importedMsg.obj;
						CameraThread holder = phone.cameraHolder;
						// The preview callback is attached only while the camera is held.
						if (holder != null && !AppState.isCameraReleased) {
							holder.setPreviewCallbackSafe(transmitter);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				// Clears the snapshot only while the progress bar is still visible: the bar is
				// hidden and the image view emptied. Control then falls through into case 5 to
				// hide the overlay and trim the time stamp.
				case 3:
				{
					try {
						View im = phone.receiverProgressBar;
						if (im != null && im.getVisibility() == View.VISIBLE) {
							phone.receiverProgressBar.setVisibility(View.INVISIBLE);
							ImageView image = phone.receiverImageView;
							if (image != null) {
								image.setImageBitmap(null);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// This break stops a failed case 3 from continuing into case 5.
						break;
					}
				}
				// fall through
				case 5:
				{
					// Reached directly for case 5 or by fall-through from case 3.
					try {
						View im = phone.receiverMultiProgressBar;
						if (im != null && im.getVisibility() == View.VISIBLE) {
							phone.receiverMultiProgressBar.setVisibility(View.INVISIBLE);
						}
						AutoResizeTextView t = phone.snapshotTimeText;
						if (t != null) {
							// The view's text field is cast to String, so it must hold a String or
							// the cast throws; "09:05:07" becomes "09:05", while a five-character
							// stamp stays as it is.
							String s = (String) t.text;
							if (s != null && s.length() > 5) { // remove the seconds from timer
								phone.snapshotTimeText.setText(s.substring(0, 5));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 6:
				{
					try {
						// Dialog 1003 is shown before the screen switches to the sender/receiver
						// picker.
						DialogHelper.show(phone, 1003);
						phone.showScreen("pick_sender_receiver");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				// displays stand-by animation
				case 7:
				{
					try {
						ViewCameraPreviewStandbyOnOff t = (ViewCameraPreviewStandbyOnOff)phone.findViewById(R.id.videoButtonPreviewStandbyOnOff);
						if (t != null) {
							// Sets the standby flag on the preview on/off button and invalidates
							// it so its next draw reflects the flag; case 8 clears the same flag.
							t.standby = true;
							t.invalidate();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 8:
				{
					try {
						ViewCameraPreviewStandbyOnOff t = (ViewCameraPreviewStandbyOnOff)phone.findViewById(R.id.videoButtonPreviewStandbyOnOff);
						if (t != null) {
							t.standby = false;
							t.invalidate();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 9:
				{
					try {
						// The payload is cast to Boolean and handed to setTorch as the requested
						// torch state.
						phone.setTorch((Boolean)importedMsg.obj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 10:
				{
					try {
						View t = phone.findViewById(R.id.videoButtonCameraFlashTorch);
						if (t != null) {
							// Only invalidates the torch button to force a redraw; no state is
							// changed here.
							t.invalidate();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 11:
				{
					try {
						// The pending flag is set before dialog 1004 opens; case 12 clears it only
						// when calibration succeeds.
						AppState.micCalibrationPending = true;
						DialogHelper.show(phone, 1004);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				// microphone calibration finished
				case 12:
				{
					try {
						// The payload must be an Integer. 0 means success, 2 shows dialog 1006 and
						// any other non-zero value shows dialog 1005; only success clears
						// micCalibrationPending. Progress dialog 1002 is dismissed in every
						// outcome, after the alert or dialog is chosen.
						int result = (Integer)importedMsg.obj;
						if (result != 0) {
							if (result == 2) {
								DialogHelper.show(phone, 1006);
							} else {
								DialogHelper.show(phone, 1005);
							}
						} else {
							BabyPhone.showErrorAlert(new String[]{phone.getString(R.string.ALERT_MIC_CAL_Title), phone.getString(R.string.ALERT_MIC_CAL_Finished)}, 0);
							AppState.micCalibrationPending = false;
						}
						BabyPhoneProgressDialogFragment.dismissProgressDialog(phone, 1002);

						HashMap params = new HashMap();
						if (result == 0) {
							params.put("status", "success");
						} else
						if (result == 1) {
							params.put("status", "failed");
						} else
						if (result == 2) {
							params.put("status", "failed (no sound detected - microphone switched off?)");
						}
						params.put("MicBoostMultiplier", AppState.audioMicBoostMultiplier+"");
						params.put("MANUFACTURER", Build.MANUFACTURER+"");
						params.put("BRAND", Build.BRAND+"");
						params.put("MODEL", Build.MODEL+"");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 13:
				{
					try {
						// No crying alarm while the sender's data cannot be decrypted. Both messages use dialog id 1501,
						// which case 14 dismisses.
						if (EncryptionKeys.isDecryptionFailing()) {
							return;
						}
						// A ringer volume of 0 selects the message asking to raise the volume; any
						// other volume selects the audio transmission error text.
						if (RingerController.getCurrentVolume()==0) {
							BabyPhone.showErrorAlert(new String[]{phone.getString(R.string.ALERT_FALLBACKALARM_CRYING_Title), phone.getString(R.string.ALERT_FALLBACKALARM_CRYING_Message_increase_volume)}, 1501);
						} else {
							BabyPhone.showErrorAlert(new String[]{phone.getString(R.string.ALERT_FALLBACKALARM_CRYING_Title), phone.getString(R.string.ALERT_FALLBACKALARM_CRYING_Message_audio_transmission_error)}, 1501);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 14:
				{
					try {
						// The alarm notification is cancelled only when dismissExisting returns
						// true for dialog 1501.
						if (DialogHelper.dismissExisting(phone, 1501))
							AppState.cancelAlarmNotification();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 15:
				{
					try {
						// Dialog 1011 is closed again by case 16.
						DialogHelper.show(phone, 1011);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 16:
				{
					try {
						// As in case 14, the alarm notification is cancelled only when
						// dismissExisting returns true, here for dialog 1011.
						if (DialogHelper.dismissExisting(phone, 1011))
							AppState.cancelAlarmNotification();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				// talk back status
				case 17:
				{
					try {
						// The payload must be an Integer. Status 3 replaces the talk-back monitor
						// and posts event 19, status 2 makes the push-to-listen button blink, and
						// every status other than 3 first stops talk-back.
						int status = (Integer)importedMsg.obj;
						ViewPush2Listen t = (ViewPush2Listen)phone.findViewById(R.id.buttonPush2Listen);
						if (status != 3) {
							phone.stopTalkBack();
						}
						if (t != null) {
							t.blinking = false;
							t.pressStartTime = System.currentTimeMillis();
							if (t.blinking) {
								new ServiceActionThread(2, t).start();
							}
							t.invalidate();
						}
						if (status == 3) {
							// An existing monitor is told to stop through running = false and is
							// dropped before a new AudioTransmitterMonitor is started, so
							// talkBackTask refers to one monitor at a time.
							AudioTransmitterMonitor task = phone.talkBackTask;
							if (task != null) {
								task.running = false;
								phone.talkBackTask = null;
							}
							phone.talkBackTask = new AudioTransmitterMonitor();
							phone.talkBackTask.start();
							SessionController.postEvent(19, null);
						}
						if (status == 2 && t != null) {
							// For status 2, blinking is switched on with a fresh press time and a
							// ServiceActionThread with action 2 is started for the button.
							t.blinking = true;
							t.pressStartTime = System.currentTimeMillis();
							if (t.blinking) {
								new ServiceActionThread(2, t).start();
							}
							t.invalidate();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 18:
				{
					try {
						// Nothing happens unless a talk-back monitor exists. When linkStatus
						// reports audioTransmitter 3 the speak dialog is used; any other value, or
						// a missing entry, falls back to the progress dialog.
						if (phone.talkBackTask != null) {
							ProgressDialog dialog = null;
							Integer audioTransmitterId = (Integer)AppState.linkStatus.get("audioTransmitter");
							if (audioTransmitterId!=null && audioTransmitterId==3) {
								dialog = phone.createTalkBackSpeakDialog();
							} else {
								dialog = phone.createTalkBackProgress();
							}
							// The new dialog is shown before the previous progressDialog is
							// dismissed, and then takes its place, so progressDialog refers to the
							// dialog just shown.
							dialog.show();
							Dialog previous = phone.progressDialog;
							if (previous!=null) {
								previous.dismiss();
								phone.progressDialog = null;
							}
							phone.progressDialog = dialog;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				// audio recorder could not be initialized
				case 19:
				{
					try {
						// On a sender, the mic calibration restart button loses its listener and
						// is disabled; on a receiver, talk-back is released with a null view.
						BabyPhone.showErrorAlert(new String[]{phone.getString(R.string.ALERT_AUDIORECORDER_INIT_FAILED_Title), phone.getString(R.string.ALERT_AUDIORECORDER_INIT_FAILED_Message_Device_has_no_microphone)}, 0);
						if (AppState.isSender) {
							View btn = phone.findViewById(R.id.buttonAudioRestartMicCalibration);
							if (btn != null) {
								btn.setOnClickListener(null);
								btn.setEnabled(false);
							}
						} else {
							phone.onTalkBackReleased(null);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 20:
				{
					try {
						// The payload must be a Long; it is passed unchanged to the mute button's
						// countdown.
						long countdown = (Long)importedMsg.obj;
						ViewMuteTemporarily b = (ViewMuteTemporarily)phone.findViewById(R.id.buttonMuteTemporarily);
						if (b != null) {
							b.setCountdown(countdown);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 21:
				{
					try {
						// Cases 21 and 22 differ only in the first argument passed to
						// startSensorRefresh, 1 or 2.
						SensorRegistry.startSensorRefresh(1, phone, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 22:
				{
					try {
						SensorRegistry.startSensorRefresh(2, phone, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 23:
				{
					try {
						// The marker RESTORE_LAST_KNOWN_VALUE swaps in the cached temperature
						// text. The result is cached again before any view is looked up, so the
						// cache updates even when the screen lacks the sensor views.
						String tmp = (String)importedMsg.obj;
						if ("RESTORE_LAST_KNOWN_VALUE".equals(tmp)) {
							tmp = AppState.lastTemperatureText;
						}
						AppState.lastTemperatureText = tmp;
						AutoResizeTextView t = (AutoResizeTextView)phone.findViewById(R.id.textSensorAmbientTemperature);
						if (t != null) {
							View tt = phone.findViewById(R.id.layoutBoxSensorAmbientTemperature);
							if (tt != null) {
								// The text NULL hides the box, except on a sender with a preferred
								// temperature sensor, where the box stays visible and shows "--".
								// Any other text, including null, shows the box and is set as it
								// is.
								if ((tmp != null) && (tmp.equals("NULL"))) {
									if ((AppState.sensorPreferredAmbientTemperature != null) && (AppState.isSender)){
										tt.setVisibility(View.VISIBLE);
										tmp = "--";
									} else {
										tt.setVisibility(View.INVISIBLE);
									}
								} else {
									tt.setVisibility(View.VISIBLE);
								}
								t.setText(tmp);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 24:
				{
					try {
						// Same rules as case 23, here for humidity. The marker restores
						// lastHumidityText and the cache is written first. NULL hides the box
						// unless a sender has a preferred humidity sensor, in which case the box
						// shows "--".
						String tmp = (String)importedMsg.obj;
						if ("RESTORE_LAST_KNOWN_VALUE".equals(tmp)) {
							tmp = AppState.lastHumidityText;
						}
						AppState.lastHumidityText = tmp;
						AutoResizeTextView t = (AutoResizeTextView)phone.findViewById(R.id.textSensorRelativeHumidity);
						if (t != null) {
							View tt = phone.findViewById(R.id.layoutBoxSensorRelativeHumidity);
							if (tt != null) {
								if ((tmp != null) && (tmp.equals("NULL"))) {
									if ((AppState.sensorPreferredRelativeHumidity != null) && (AppState.isSender)){
										tt.setVisibility(View.VISIBLE);
										tmp = "--";
									} else {
										tt.setVisibility(View.INVISIBLE);
									}
								} else {
									tt.setVisibility(View.VISIBLE);
								}
								t.setText(tmp);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 25:
				{
					try {
						String id = (String)importedMsg.obj;
						// The payload is an error code appended after a blank line to the
						// killed-app message, which takes the app name twice as format arguments.
						String[] dialogStrings = {phone.getString(R.string.ALERT_APP_KILLED_Title), phone.getString(R.string.ALERT_APP_KILLED_Message, phone.getString(R.string.app_name), phone.getString(R.string.app_name))+"\n\n"+"Error Code: "+id};
						BabyPhone.showWarningAlert(dialogStrings);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 26:
				{
					try {
						// Rounded to two decimals, e.g. 0.456 becomes 0.46. Values outside [0, 1],
						// including NaN, leave remoteBatteryLevel unchanged.
						float batteryLevel = (float)(Math.round(((Float)importedMsg.obj).floatValue()*100.0F)/100.0);
						if ((batteryLevel>=0) && (batteryLevel<=1)) {
							AppState.remoteBatteryLevel = batteryLevel;

							View t = phone.findViewById(R.id.viewRemoteDeviceBatteryLevel);
							if (t != null) {
								// postInvalidate makes the battery view redraw after
								// remoteBatteryLevel has been updated.
								t.postInvalidate();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 27:
				{
					try {
						// A sender expects one start time for its local timer; a receiver expects
						// two, local then remote. Any other combination of role and array length
						// changes nothing.
						long[] elapsedTimes = (long[])importedMsg.obj;

						if (AppState.isSender && (elapsedTimes.length == 1)) {
							View tmpView = phone.findViewById(R.id.timerLayoutSenderTextLocal);
							if (tmpView != null) {
								ViewTimerText t = (ViewTimerText)tmpView;
								t.startTime = elapsedTimes[0];
								// After the new start time is written, the view's timer thread is
								// interrupted when one exists.
								if (t.timerTask != null) {
									t.timerTask.interrupt();
								}
							}
						} else
						if (!AppState.isSender && (elapsedTimes.length == 2)) {
							View tmpView = phone.findViewById(R.id.timerLayoutReceiverTextLocal);
							if (tmpView != null) {
								ViewTimerText t = (ViewTimerText)tmpView;
								t.startTime = elapsedTimes[0];
								if (t.timerTask != null) {
									t.timerTask.interrupt();
								}
							}
							tmpView = phone.findViewById(R.id.timerLayoutReceiverTextRemote);
							if (tmpView != null) {
								ViewTimerText t = (ViewTimerText)tmpView;
								t.startTime = elapsedTimes[1];
								if (t.timerTask != null) {
									t.timerTask.interrupt();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 28:
				{
					try {
						// Cases 28 and 29 only toggle the stretch button between VISIBLE and
						// INVISIBLE, so the button keeps its layout space while hidden.
						if (phone.stretchButton != null) {
							phone.stretchButton.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 29:
				{
					try {
						if (phone.stretchButton != null) {
							phone.stretchButton.setVisibility(View.INVISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 30:
				{
					try {
						// Case 30 shows the payload as a long toast, case 31 as a short one.
						phone.showToast(Toast.LENGTH_LONG, (String)importedMsg.obj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 31:
				{
					try {
						phone.showToast(Toast.LENGTH_SHORT, (String)importedMsg.obj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 32:
				{
					try {
						// Remembers the view name so that, on a receiver, the volume warnings fire
						// only when showScreen replaced it. A volume of 0 opens dialog 1009 and
						// returns; otherwise a volume under half the maximum opens dialog 1008,
						// for example 6 of 15 gives 0.4.
						String previousViewName = AppState.currentViewName;
						phone.showScreen("main");
						if (!AppState.isSender) {
							RingerController.restoreVolume();
							if (previousViewName != AppState.currentViewName) {
								if (RingerController.getCurrentVolume() == 0) {
									DialogHelper.show(phone, 1009);
									return;
								}
								// Multiplying by 1.0 makes the division floating point; with int
								// division, 6/15 would be 0 and every volume below the maximum
								// would count as under half.
								if (RingerController.getCurrentVolume() / (RingerController.getMaxVolume() * 1.0) < 0.5) {
									DialogHelper.show(phone, 1008);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 33:
				{
					try {
						// Cases 33 to 36 only switch screens by name; case 34 passes null.
						phone.showScreen("pick_sender_receiver");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 34:
				{
					try {
						phone.showScreen(null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 35:
				{
					try {
						phone.showScreen("license_manager_overview");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 36:
				{
					try {
						phone.showScreen("start_as_sender_add_receiver");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 37:
				{
					try {
						// Cases 37 and 38 show a caller-built title and message array, as an error
						// alert with id 0 or as an info alert.
						BabyPhone.showErrorAlert((String[])importedMsg.obj, 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 38:
				{
					try {
						BabyPhone.showInfoAlert((String[])importedMsg.obj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 39:
				{
					try {
						// params[0] and params[1] become the title and message of dialog 2; an
						// array shorter than two throws and the message is dropped.
						String[] params = (String[])importedMsg.obj;
						DialogHelper.show(phone, 2, params[0], params[1]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 40:
				{
					try {
						DialogHelper.show(phone, 1035);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 41:
				{
					try {
						// Dialog 1030 opened here is dismissed by case 42 together with 1031 and
						// 1032.
						DialogHelper.show(phone, 1030);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 42:
				{
					try {
						DialogHelper.dismissExisting(phone, 1030);
						DialogHelper.dismissExisting(phone, 1031);
						DialogHelper.dismissExisting(phone, 1032);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				// license manager: connecting to the store
				case 43:
				{
					try {
						// The payload holds a hint string, build id, one-time hours left,
						// subscription hours left and subscription state, in that order; the whole
						// array is also handed to getItemList.
						Object[] params = (Object[])importedMsg.obj;
						String askAmazonDeveloperToCreateTheseProducts_Hint = (String)params[0];
						int buildId = (Integer)params[1];
						int oneTimePaymentHoursLeft = (Integer)params[2];
						int paidUntilHoursLeft = (Integer)params[3];
						int paidUntilState = (Integer)params[4];
						Context context = AppState.appContext;
						int naturalRotation = BabyPhone.naturalRotation;
						// Message 60 with 1001 is posted both before the item list is requested
						// and again after the license texts are filled in.
						SessionController.postMessage(60, 1001, false);
						{
							AutoResizeTextView text = (AutoResizeTextView) phone.findViewById(R.id.textWaitConnecting);
							if (text != null) {
								text.setText(phone.getString(R.string.PROGRESS_CONNECTING_TO_XY, "SamsungApps"));
							}
							// The waiting overlay is shown with the activity as click listener;
							// cases 44 to 46 hide it again.
							View tmp = phone.findViewById(R.id.layoutWaitConnecting);
							if (tmp != null) {
								tmp.setVisibility(View.VISIBLE);
								tmp.setOnClickListener(phone);
							}
							phone.connectivityMonitor.getItemList(phone, params);
						}
						{
							AutoResizeTextView text = (AutoResizeTextView) phone.findViewById(R.id.textLicenseHoursRemainingOneTimePayment);
							if (text != null) {
								// -1 means no temporary license; otherwise the hours are split
								// into days and hours, for example 50 becomes 2 days, 2 hours.
								if (oneTimePaymentHoursLeft == -1) {
									text.setText(phone.getString(R.string.LMO_License_Status_No_Temporary_License));
									text.textColor = Color.RED;
								} else {
									text.setText((oneTimePaymentHoursLeft/24)+" "+phone.getString(R.string.LMO_License_Status_days)+", "+(oneTimePaymentHoursLeft%24)+" "+phone.getString(R.string.LMO_License_Status_hours));
									text.textColor = Color.parseColor("#006400");
								}
							}
						}
						{
							AutoResizeTextView text = (AutoResizeTextView)phone.findViewById(R.id.textLicenseHoursRemainingSubscription);
							if (text != null) {
								// -1 means no subscription and -2 an active one. Any other value
								// is shown as a cancelled subscription with whole days left, so
								// 100 hours gives 4 days because the division truncates.
								if (paidUntilHoursLeft == -1) {
									text.setText(phone.getString(R.string.LMO_License_Status_No_Subscription_License));
									text.textColor = Color.RED;
								} else {
									if (paidUntilHoursLeft == -2) {
										text.setText(phone.getString(R.string.LMO_License_Status_Subscription_License_Active));
										text.textColor = Color.parseColor("#006400");
									} else {
										text.setText(phone.getString(R.string.LMO_License_Status_Subscription_License_Canceled_Time_Left)+" "+(paidUntilHoursLeft/24)+" "+phone.getString(R.string.LMO_License_Status_days));
										text.textColor = Color.parseColor("#b46e00");
									}
								}
							}
						}

						SessionController.postMessage(60, 1001, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				// license manager: items available (JSON item list)
				case 44:
				{
					try {
						Object[] importedMessage = (Object[])importedMsg.obj;
						// When another screen is current, the reply is dropped and the waiting
						// overlay is left as it is.
						if (AppState.currentViewName != "license_manager_overview") {
							return;
						}
						// The first element is a status string, either an SDK-too-low marker,
						// error or success; only success fills the buy buttons.
						if (importedMessage[0].equals("get_item_list_failed_because_sdk_too_low")) {
							View sdkTooLow = phone.findViewById(R.id.samsungAppsSDKTooLow);
							if (sdkTooLow != null) {
								sdkTooLow.setVisibility(View.VISIBLE);
							}
						} else
						if (importedMessage[0].equals("error")) {
							View errorView = phone.findViewById(R.id.billingRetrieveRemoteItemsError);
							if (errorView != null) {
								errorView.setVisibility(View.VISIBLE);
							}
						} else
						if (importedMessage[0].equals("success")) {
							// On success, the second element holds "maxOfferDays#items" plus the
							// license maximum days and the one-time hours left. The third element
							// is a list of JSON strings describing store items. Items are
							// separated by & and their fields by %.
							String licenseInfo = (String)(((Object[])importedMessage[1])[0]);
							int maxOfferDays = Integer.valueOf(licenseInfo.split("#")[0]);
							String itemsAvailableAsString = licenseInfo.split("#")[1];
							int licenseMaxDays = (Integer)((Object[])importedMessage[1])[1];
							int oneTimePaymentHoursLeft = (Integer)((Object[])importedMessage[1])[2];
							ArrayList samsungAppsItemsAvailable = (ArrayList)importedMessage[2];
							AutoResizeTextView buttonLicenseManagerBuyOption1 = (AutoResizeTextView)phone.findViewById(R.id.buttonLicenseManagerBuyOption1);
							AutoResizeTextView buttonLicenseManagerBuyOption2 = (AutoResizeTextView)phone.findViewById(R.id.buttonLicenseManagerBuyOption2);
							AutoResizeTextView buttonLicenseManagerBuyOption3 = (AutoResizeTextView)phone.findViewById(R.id.buttonLicenseManagerBuyOption3);
							AutoResizeTextView textLicenseManagerRiskFreeTest1 = (AutoResizeTextView)phone.findViewById(R.id.textLicenseManagerRiskFreeTest1);
							AutoResizeTextView textLicenseManagerRiskFreeTest2 = (AutoResizeTextView)phone.findViewById(R.id.textLicenseManagerRiskFreeTest2);
							AutoResizeTextView textLicenseManagerRiskFreeTest3 = (AutoResizeTextView)phone.findViewById(R.id.textLicenseManagerRiskFreeTest3);
							// id counts buttons filled, not items read: a skipped item does not
							// use up a button, and items after the third button are ignored.
							int id = 1;
							String[] firstOffer = null;
							JSONObject firstOfferItem = null;
							for (String tmpSKUItem: itemsAvailableAsString.split("&")) {
								AutoResizeTextView t;
								AutoResizeTextView riskFreeText;
								switch (id) {
									case 1: t = buttonLicenseManagerBuyOption1; riskFreeText = textLicenseManagerRiskFreeTest1; break;
									case 2: t = buttonLicenseManagerBuyOption2; riskFreeText = textLicenseManagerRiskFreeTest2; break;
									case 3: t = buttonLicenseManagerBuyOption3; riskFreeText = textLicenseManagerRiskFreeTest3; break;
									default: t = null; riskFreeText = null; break;
								}
								if (t == null) {
									continue;
								}
								try {
									String[] fields = tmpSKUItem.split("%");
									// Field 1 is the offer type, field 2 the days and field 4 the
									// store item id; only type 0 is used here.
									if (!fields[1].equalsIgnoreCase("0")) { // only one-time payment offers
										continue;
									}
									JSONObject tmpSKUItem2 = null;
									// The matching JSON item is found by comparing its mItemId
									// with field 4, ignoring case; without a match, the item is
									// skipped.
									for (Object listItem : samsungAppsItemsAvailable) {
										JSONObject candidate = new JSONObject((String) listItem);
										if (candidate.getString("mItemId").equalsIgnoreCase(fields[4])) {
											tmpSKUItem2 = candidate;
											break;
										}
									}
									if (tmpSKUItem2 == null) {
										continue;
									}
									boolean discounted = false;
									// Days of -1 are derived from the first displayed offer, so
									// such an item is skipped while no offer has been displayed
									// yet.
									if (fields[2].equalsIgnoreCase("-1")) {
										// derive the number of days from the price relation to the first offer
										if (firstOffer == null || firstOfferItem == null) {
											continue;
										}
										float firstOfferDays = Float.valueOf(firstOffer[2]);
										float firstOfferPrice = Float.valueOf(firstOfferItem.getString("mItemPrice"));
										float price = Float.valueOf(tmpSKUItem2.getString("mItemPrice"));
										// The factor scales days by the price ratio r = price /
										// first price. Above 1 it is 0.2r + 0.8, capped at 1.2; at
										// 1 it is 1.0; below 1 it is 0.4r + 0.6, but not below
										// 0.8. With 30 days for 2.00, a 4.00 item gets 30/2*4*1.2
										// = 72 days and a 1.00 item gets 30/2*1*0.8 = 12.
										double factor = 0.8;
										if (price > firstOfferPrice) {
											factor = price / firstOfferPrice * 0.2 + 0.8;
											if (factor > 1.2) {
												factor = 1.2;
											}
										} else if (!(price < firstOfferPrice)) {
											factor = 1.0;
										} else {
											double reducedFactor = price / firstOfferPrice * 0.4 + 0.6;
											if (!(reducedFactor < 0.8)) {
												factor = reducedFactor;
											}
										}
										double days = firstOfferDays / firstOfferPrice * price * factor;
										// Prices at or above the first offer round days up and
										// cheaper ones round down. The result is capped at
										// maxOfferDays and then raised to at least 3, so the
										// minimum wins if maxOfferDays is below 3.
										int dayCount = (int) (price >= firstOfferPrice ? Math.ceil(days) : Math.floor(days));
										if (dayCount > maxOfferDays) {
											dayCount = maxOfferDays;
										}
										if (dayCount < 3) {
											dayCount = 3;
										}
										fields[2] = String.valueOf(dayCount);
										discounted = true;
									}
									t.setText(phone.getString(R.string.LMO_Days_Buy_price, fields[2], tmpSKUItem2.getString("mItemPriceString")));
									// The fields, including any derived day count, are joined back
									// with % so the tag carries the days actually shown on the
									// button.
									String tmpSKU = "";
									for (int i = 0; i < fields.length; i++) {
										tmpSKU += fields[i];
										if (i < (fields.length-1)) tmpSKU += ("%");
									}
									t.setTag(tmpSKU);
									// A buy button is disabled when whole days left plus 1 plus
									// the offered days exceed the license maximum. With 50 hours
									// left and 30 days offered, 2 + 1 + 30 = 33, so the button is
									// disabled for a maximum of 31. A value of -1 hours gives 0
									// whole days, because int division truncates toward zero.
									if (oneTimePaymentHoursLeft / 24 + 1 + Integer.valueOf(fields[2]) > licenseMaxDays) {
										t.setEnabled(false);
									} else {
										t.setOnClickListener(phone);
										if (discounted) {
											// Derived offers get an asterisk, and their risk-free
											// text line is filled and shown; disabled buttons get
											// neither.
											t.setText(t.text + "*");
											if (riskFreeText != null) {
												riskFreeText.setText(phone.getString(R.string.LMO_PAY_BY_PHONE_BILL_TEXTVIEW));
												riskFreeText.setVisibility(View.VISIBLE);
											}
										}
									}
									// The first item that reaches this point becomes the reference
									// offer for later derived items.
									if (firstOffer == null) {
										firstOffer = fields;
										firstOfferItem = tmpSKUItem2;
									}
									id++;
								} catch (Exception skipped) {
									// items that cannot be parsed are skipped
								}
							}
						}

						// always hide progress bar
						View progressBar = phone.findViewById(R.id.layoutWaitConnecting);
						// Reached for every status, so the overlay is hidden whether offers were
						// filled or an error view was shown.
						if (progressBar != null) {
							progressBar.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				// license manager: items available (billing client products)
				case 45:
				{
					try {
						Object[] importedMessage = (Object[])importedMsg.obj;
						if (AppState.currentViewName != "license_manager_overview") {
							return;
						}
						if (importedMessage[0].equals("error")) {
							View errorView = phone.findViewById(R.id.billingRetrieveRemoteItemsError);
							if (errorView != null) {
								errorView.setVisibility(View.VISIBLE);
							}
						} else
						if (importedMessage[0].equals("success")) {
							// On success, the second element holds the item string, license
							// maximum days, one-time hours left, subscription hours left and
							// risk-free test state. The third element is a list of g_2 objects,
							// matched by comparing field 4 with b(), ignoring case.
							String itemsAvailableAsString = (String)(((Object[])importedMessage[1])[0]);
							int licenseMaxDays = (Integer)(((Object[])importedMessage[1])[1]);
							int oneTimePaymentHoursLeft = (Integer)(((Object[])importedMessage[1])[2]);
							int paidUntilHoursLeft = (Integer)(((Object[])importedMessage[1])[3]);
							int riskFreeTestState = (Integer)(((Object[])importedMessage[1])[4]);
							ArrayList productsAvailable = (ArrayList)importedMessage[2];
							AutoResizeTextView buttonLicenseManagerBuyOption1 = (AutoResizeTextView)phone.findViewById(R.id.buttonLicenseManagerBuyOption1);
							AutoResizeTextView buttonLicenseManagerBuyOption2 = (AutoResizeTextView)phone.findViewById(R.id.buttonLicenseManagerBuyOption2);
							AutoResizeTextView buttonLicenseManagerBuyOption3 = (AutoResizeTextView)phone.findViewById(R.id.buttonLicenseManagerBuyOption3);
							AutoResizeTextView textLicenseManagerRiskFreeTest1 = (AutoResizeTextView)phone.findViewById(R.id.textLicenseManagerRiskFreeTest1);
							AutoResizeTextView textLicenseManagerRiskFreeTest2 = (AutoResizeTextView)phone.findViewById(R.id.textLicenseManagerRiskFreeTest2);
							AutoResizeTextView textLicenseManagerRiskFreeTest3 = (AutoResizeTextView)phone.findViewById(R.id.textLicenseManagerRiskFreeTest3);
							int id = 1;
							for (String tmpSKUItem: itemsAvailableAsString.split("&")) {
								AutoResizeTextView t;
								View riskFreeText;
								switch (id) {
									case 1: t = buttonLicenseManagerBuyOption1; riskFreeText = textLicenseManagerRiskFreeTest1; break;
									case 2: t = buttonLicenseManagerBuyOption2; riskFreeText = textLicenseManagerRiskFreeTest2; break;
									case 3: t = buttonLicenseManagerBuyOption3; riskFreeText = textLicenseManagerRiskFreeTest3; break;
									default: t = null; riskFreeText = null; break;
								}
								if (t == null) {
									continue;
								}
								try {
									String[] fields = tmpSKUItem.split("%");
									g_2 tmpSKUItem2 = null;
									for (Object listItem : productsAvailable) {
										g_2 candidate = (g_2) listItem;
										if (fields[4].equalsIgnoreCase(candidate.b())) { // mItemId
											tmpSKUItem2 = candidate;
											break;
										}
									}
									if (tmpSKUItem2 == null) {
										continue;
									}
									boolean showRiskFreeText = false;
									if (fields[1].equalsIgnoreCase("0")) { // product is one-time payment offer
										t.setText(phone.getString(R.string.LMO_Days_Buy_price, fields[2], tmpSKUItem2.a()));
										t.setTag(tmpSKUItem);
										// Uses the same day limit as case 44. Enabled one-time
										// offers whose field 5 is 1 get an asterisk and a tag
										// prefixed with flagShowRiskFreeTestAlert, unless the
										// risk-free state is 1; the prefix only lengthens field 0,
										// so case 66 still finds field 4.
										if (oneTimePaymentHoursLeft / 24 + 1 + Integer.valueOf(fields[2]) > licenseMaxDays) {
											t.setEnabled(false);
										} else {
											t.setOnClickListener(phone);
											if (fields[5].equalsIgnoreCase("1") && riskFreeTestState != 1) { // risk free test
												t.setText(t.text + "*");
												t.setTag("flagShowRiskFreeTestAlert" + t.getTag());
												showRiskFreeText = true;
											}
										}
									}
									// For subscriptions, paidUntilHoursLeft -2 turns the button
									// into cancel_subscription, -1 offers the subscription for
									// purchase, and any other value shows it disabled.
									if (fields[1].equalsIgnoreCase("1")) { // product is subscription
										if (paidUntilHoursLeft == -2) {
											t.setText(phone.getString(R.string.LMO_Subscription_Cancel));
											t.setTag("cancel_subscription");
											t.setOnClickListener(phone);
										} else {
											t.setText(phone.getString(R.string.LMO_Subscription_Buy_price, tmpSKUItem2.a()));
											t.setTag(tmpSKUItem);
											if (paidUntilHoursLeft == -1) {
												t.setOnClickListener(phone);
											} else {
												t.setEnabled(false);
											}
										}
									}
									// id advances for every matched product, even one whose type
									// is neither 0 nor 1 and so leaves the button text unchanged.
									id++;
									if (showRiskFreeText && riskFreeText != null) {
										riskFreeText.setVisibility(View.VISIBLE);
									}
								} catch (ArrayIndexOutOfBoundsException alae) {
									// Only an item with too few fields is skipped here; other
									// exceptions leave the loop and reach the outer catch.
									alae.printStackTrace();
								}
							}
						}

						// always hide progress bar
						View progressBar = phone.findViewById(R.id.layoutWaitConnecting);
						if (progressBar != null) {
							progressBar.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				// license manager: items available (Amazon products)
				case 46:
				{
					try {
						Object[] importedMessage = (Object[])importedMsg.obj;
						if (AppState.currentViewName != "license_manager_overview") {
							return;
						}
						if (importedMessage[0].equals("error")) {
							View errorView = phone.findViewById(R.id.billingRetrieveRemoteItemsError);
							if (errorView != null) {
								errorView.setVisibility( View.VISIBLE);
							}
						} else
						if (importedMessage[0].equals("success")) {
							String itemsAvailableAsString = (String)(((Object[])importedMessage[1])[0]);
							int licenseMaxDays = (Integer)(((Object[])importedMessage[1])[1]);
							int oneTimePaymentHoursLeft = (Integer)(((Object[])importedMessage[1])[2]);
							int paidUntilHoursLeft = (Integer)(((Object[])importedMessage[1])[3]);
							// Here the third element is a map keyed by the same string as field 4,
							// so the lookup is a direct get instead of a scan.
							Map<String, Product> productsAvailable = (Map<String, Product>)importedMessage[2];
							AutoResizeTextView buttonLicenseManagerBuyOption1 = (AutoResizeTextView)phone.findViewById(R.id.buttonLicenseManagerBuyOption1);
							AutoResizeTextView buttonLicenseManagerBuyOption2 = (AutoResizeTextView)phone.findViewById(R.id.buttonLicenseManagerBuyOption2);
							AutoResizeTextView buttonLicenseManagerBuyOption3 = (AutoResizeTextView)phone.findViewById(R.id.buttonLicenseManagerBuyOption3);
							AutoResizeTextView textLicenseManagerRiskFreeTest1 = (AutoResizeTextView)phone.findViewById(R.id.textLicenseManagerRiskFreeTest1);
							AutoResizeTextView textLicenseManagerRiskFreeTest2 = (AutoResizeTextView)phone.findViewById(R.id.textLicenseManagerRiskFreeTest2);
							AutoResizeTextView textLicenseManagerRiskFreeTest3 = (AutoResizeTextView)phone.findViewById(R.id.textLicenseManagerRiskFreeTest3);
							int id = 1;
							for (String tmpSKUItem: itemsAvailableAsString.split("&")) {
								AutoResizeTextView t;
								AutoResizeTextView riskFreeText;
								switch (id) {
									case 1: t = buttonLicenseManagerBuyOption1; riskFreeText = textLicenseManagerRiskFreeTest1; break;
									case 2: t = buttonLicenseManagerBuyOption2; riskFreeText = textLicenseManagerRiskFreeTest2; break;
									case 3: t = buttonLicenseManagerBuyOption3; riskFreeText = textLicenseManagerRiskFreeTest3; break;
									default: t = null; riskFreeText = null; break;
								}
								if (t == null) {
									continue;
								}
								try {
									String[] fields = tmpSKUItem.split("%");
									Product tmpSKUItem2 = productsAvailable.get(fields[4]); // mItemId
									if (tmpSKUItem2 == null) {
										continue;
									}
									boolean showRiskFreeText = false;
									if (fields[1].equalsIgnoreCase("0")) { // product is one-time payment offer
										t.setText(phone.getString(R.string.LMO_Days_Buy_price, fields[2], tmpSKUItem2.a()));
										t.setTag(tmpSKUItem);
										// Unlike case 45, one-time offers here carry no risk-free
										// mark.
										if (oneTimePaymentHoursLeft / 24 + 1 + Integer.valueOf(fields[2]) > licenseMaxDays) {
											t.setEnabled(false);
										} else {
											t.setOnClickListener(phone);
										}
									}
									if (fields[1].equalsIgnoreCase("1")) { // product is subscription
										if (paidUntilHoursLeft == -2) {
											t.setText(phone.getString(R.string.LMO_Subscription_Cancel));
											t.setTag("cancel_subscription");
											t.setOnClickListener(phone);
										} else {
											t.setText(phone.getString(R.string.LMO_Subscription_Buy_price, tmpSKUItem2.a()));
											t.setTag(tmpSKUItem);
											if (paidUntilHoursLeft == -1) {
												t.setOnClickListener(phone);
												// The risk-free mark applies only to a subscription
												// that can be bought, meaning paidUntilHoursLeft is
												// -1 and field 5 is 1; its text line is filled here
												// and shown after id advances.
												if (fields[5].equalsIgnoreCase("1")) {
													t.setText(t.text + "*");
													riskFreeText.setText(phone.getString(R.string.LMO_AMAZON_SUBSRCIPTION_TRIAL_ON_INITIAL_BOOKING));
													showRiskFreeText = true;
												}
											} else {
												t.setEnabled(false);
											}
										}
									}
									id++;
									if (showRiskFreeText && riskFreeText != null) {
										riskFreeText.setVisibility(View.VISIBLE);
									}
								} catch (ArrayIndexOutOfBoundsException alae) {
									alae.printStackTrace();
								}
							}
						}

						// always hide progress bar
						View progressBar = phone.findViewById(R.id.layoutWaitConnecting);
						if (progressBar != null) {
							progressBar.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 47:
				{
					try {
						// set device UID "" to allow new FTAN
						AppState.setDeviceUid("");
						// The invalid-TAN alert is shown and the screen goes back to the
						// sender/receiver picker; case 48 does the same with the inactive-device
						// message.
						BabyPhone.showErrorAlert(new String[]{phone.getString(R.string.ALERT_TAN_INVALID_Title), phone.getString(R.string.ALERT_TAN_INVALID_Message, phone.getString(R.string.app_name))}, 0);
						phone.showScreen("pick_sender_receiver");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 48:
				{
					try {
						// set device UID "" to allow new FTAN
						AppState.setDeviceUid("");
						BabyPhone.showErrorAlert(new String[]{phone.getString(R.string.ALERT_DEVICE_INACTIVE_Title), phone.getString(R.string.ALERT_DEVICE_INACTIVE_Message, phone.getString(R.string.app_name))}, 0);
						phone.showScreen("pick_sender_receiver");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 49:
				{
					try {
						// Dialog 2 shows the required version from the payload together with the
						// current buildId.
						DialogHelper.show(phone, 2, phone.getString(R.string.ALERT_UPDATE_REQUIRED_Title), phone.getString(R.string.ALERT_UPDATE_REQUIRED_Message, (String)importedMsg.obj, AppState.buildId));
						phone.showScreen("pick_sender_receiver");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 50:
				{
					try {
						// Dialog 1010 combines the connection-lost text for the payload with a
						// note naming the preference screen and the alarm-delay settings; case 51
						// dismisses it.
						DialogHelper.show(phone, 1010, phone.getString(R.string.ALERT_CONNECTION_LOST_Title), phone.getString(R.string.ALERT_CONNECTION_LOST_Message, (String)importedMsg.obj)+"\n\n"+phone.getString(R.string.ALERT_CONNECTION_LOST_Message_Note_Preferences_Alarm_Delay, phone.getString(R.string.PREF_GEN_Preferences), phone.getString(R.string.PREF_GEN_BROKENCONNECTIONNOTIFICATIONEXTRATIMEINSECONDS_Title), phone.getString(R.string.PREF_GEN_NOTIFYALARMTYPE_Title)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 51:
				{
					try {
						DialogHelper.dismissExisting(phone, 1010);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 52:
				{
					try {
						// Dialog 3 carries the SSL connection error text with the app name.
						DialogHelper.show(phone, 3, phone.getString(R.string.ALERT_CONNECTION_ERROR_SSL_Title), phone.getString(R.string.ALERT_CONNECTION_ERROR_SSL_Message, phone.getString(R.string.app_name)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 53:
				{
					try {
						// A null title and the payload as message go to error alert id 1036, which
						// case 54 dismisses together with 1037 and 1503.
						BabyPhone.showErrorAlert(new String[]{null, (String)importedMsg.obj}, 1036);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 54:
				{
					try {
						DialogHelper.dismissExisting(phone, 1036);
						DialogHelper.dismissExisting(phone, 1037);
						DialogHelper.dismissExisting(phone, 1503);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 55:
				{
					try {
						if (phone.findViewById(R.id.cameraInStandbyText) != null) {
							// Cases 55 and 56 toggle the standby caption and keep
							// AppState.isCameraPaused in step with it; the flag is updated even
							// when the caption view is absent.
							phone.findViewById(R.id.cameraInStandbyText).setVisibility(View.INVISIBLE);
						}
						AppState.isCameraPaused = false;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 56:
				{
					try {
						if (phone.findViewById(R.id.cameraInStandbyText) != null) {
							phone.findViewById(R.id.cameraInStandbyText).setVisibility(View.VISIBLE);
						}
						AppState.isCameraPaused = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				// rate app dialog
				case 57:
				{
					try {
						View view = phone.getLayoutInflater().inflate(R.layout.rate_app_dialog, null);
						AlertDialog.Builder builder = new AlertDialog.Builder(phone);
						builder.setTitle(phone.getString(R.string.ALERT_RATE_APP_DIALOG_Title));
						builder.setView(view);
						builder.setPositiveButton(phone.getString(R.string.ALERT_RATE_APP_DIALOG_Do_not_show_again), new RateAppNeverListener());
						builder.setOnCancelListener(new RateAppCancelListener());
						// The three rate buttons are in the inflated layout, so their listeners
						// are attached only after show() has created the dialog and findViewById
						// on it can reach them.
						AlertDialog alert = builder.show();
						if (alert != null) {
							View btn = alert.findViewById(R.id.ALERT_RATE_APP_DIALOG_Rate_Now);
							if (btn != null) {
								btn.setOnClickListener(new SharePayloadClickListener(this, alert, 0));
							}
							btn = alert.findViewById(R.id.ALERT_RATE_APP_DIALOG_Rate_Later);
							if (btn != null) {
								btn.setOnClickListener(new RateAppLaterClickListener(alert));
							}
							btn = alert.findViewById(R.id.ALERT_RATE_APP_DIALOG_Report_Problem);
							if (btn != null) {
								btn.setOnClickListener(new RateAppReportProblemClickListener(this, alert));
							}
						}
						new DialogDismissThread(0, alert).start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 58:
				{
					try {
						Object[] params = (Object[])importedMsg.obj;
						// The payload order is dialog id, title, message and a Boolean flag; case
						// 59 dismisses the dialog by the same id.
						BabyPhoneProgressDialogFragment.showProgressDialog(phone, (Integer)params[0], (String)params[1], (String)params[2], (Boolean)params[3]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 59:
				{
					try {
						BabyPhoneProgressDialogFragment.dismissProgressDialog(phone, (Integer)importedMsg.obj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 60:
				{
					try {
						Object[] params = (Object[])importedMsg.obj;
						// A generic dialog whose id, title and message all come from the payload.
						DialogHelper.show(phone, (Integer)params[0], (String)params[1], (String)params[2]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 61:
				{
					try {
						// Cases 61 and 62 open a notification drawer entry; case 63 removes the
						// waiting-for-receiver entry.
						NotificationDrawer.show(phone, R.id.notificationDrawerMsgNotificationPolicyAccessRequest);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 62:
				{
					try {
						NotificationDrawer.show(phone, R.id.notificationDrawerMsgWaitingForReceiverAddNewReceiver);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 63:
				{
					try {
						NotificationDrawer.removeWaitingForReceiver(phone);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 64:
				{
					try {
						// Notification posting is a runtime permission only from Android 13, so
						// older versions never show this entry; it is also skipped once the
						// permission is granted.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
							if (ContextCompat.checkSelfPermission(phone, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
								NotificationDrawer.show(phone, R.id.notificationDrawerMsgPermissionRequestPostNotifications);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 65:
				{
					try {
						// The overlay permission check exists from Android 6; below that, this
						// entry is never shown.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
							if (!Settings.canDrawOverlays(phone))
								NotificationDrawer.show(phone, R.id.notificationDrawerMsgPermissionRequestSystemAlertWindow);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				// purchase flow started by the user
				case 66:
				{
					try {
						// params[0] is a button tag of %-separated fields and params[1] the
						// activity source. Field 4 is the item id passed to purchaseItem; a tag
						// with fewer than five fields, such as cancel_subscription, throws here
						// and nothing is bought.
						String[] params = (String[])importedMsg.obj;
						String productKey = params[0];
						String activitySource = params[1];
						try {
							productKey = productKey.split("%")[4]; // itemId
							Context context = AppState.appContext;
							BillingManager si = phone.connectivityMonitor;
							// No purchase is started while the billing manager is null.
							if (si != null) {
								si.purchaseItem(phone, productKey, activitySource);
							}
						} catch (ArrayIndexOutOfBoundsException apse) {
							apse.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 67:
				{
					try {
						String dialogStrings[] = { phone.getString(R.string.ALERT_TRIAL_SESSION_START_Title), phone.getString(R.string.ALERT_TRIAL_SESSION_START_Message, phone.getString(R.string.app_name))};
						int naturalRotation = BabyPhone.naturalRotation;
						// Posts message 61 with dialog id 1601 and the trial-start title and
						// message, instead of opening the dialog here.
						SessionController.postMessage(61, new Object[]{1601, dialogStrings[0], dialogStrings[1]}, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 68:
				{
					try {
						// The payload becomes the title of dialog 1021, which has no message.
						DialogHelper.show(phone, 1021, (String)importedMsg.obj, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 69:
				{
					try {
						String[] params = (String[])importedMsg.obj;
						// Dialog 1502 opened here is closed by case 70 before dialog 1027 shows
						// its message.
						DialogHelper.show(phone, 1502, params[0], params[1]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 70:
				{
					try {
						String message = (String)importedMsg.obj;
						DialogHelper.dismissExisting(phone, 1502);
						DialogHelper.show(phone, 1027, null, message);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 71:
				{
					try {
						String[] params = (String[])importedMsg.obj;
						int naturalRotation = BabyPhone.naturalRotation;
						// Message 60 with 1001 is posted before dialog 1013 opens with the
						// payload's title and message.
						SessionController.postMessage(60, 1001, false);
						DialogHelper.show(phone, 1013, params[0], params[1]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 72:
				{
					try {
						// The payload is the message of dialog 1028, which has a null title.
						DialogHelper.show(phone, 1028, null, (String)importedMsg.obj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				case 74:
				{
					try {
						DialogHelper.show(phone, 1033);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

				// Codes without a case, such as 2, 4 and 73, land here and are ignored.
				default:
				break;
			}
		} catch (Exception e) {
			// Catches failures of the code lookup and any exception escaping a case, so no
			// Exception propagates into the looper.
			e.printStackTrace();
		}
	}
}

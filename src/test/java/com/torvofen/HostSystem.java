/*
 * Plays the system's side around the app. print compares the notifications, the vibrator state and
 * the pinned shortcuts with what it printed last time and appends only the changes, followed by
 * the URL of the first web view in the window. perform answers an open permission dialog or
 * special-access screen by finding the matching intent the app started and returning a result to
 * the activity; it also drives the activity lifecycle for shortcut, home and open, and sends
 * broadcasts. The static fields shown, pinned, answered and vibrating carry state between calls,
 * so print reports what changed since its previous call and each started intent is answered at
 * most once.
 */
package com.torvofen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * The host's part for the system's own screens: the status bar's notifications and the vibrator, the
 * permission dialog, the settings screens that grant a special access, the launcher's pinned shortcuts,
 * the home button and system broadcasts.
 *
 * <pre>
 * actions: allow:PERMISSION  deny:PERMISSION   answer the open permission dialog that asks for PERMISSION
 *                                              (RECORD_AUDIO, CAMERA, POST_NOTIFICATIONS ...), or for
 *                                              ACCESS_NOTIFICATION_POLICY and SYSTEM_ALERT_WINDOW switch the
 *                                              access on (or leave it off) on the open settings screen and
 *                                              come back
 *          shortcut:ID       the launcher's tap on the pinned shortcut ID
 *          home              the home button: the app goes to the background
 *          open              the app is brought back from the recent apps
 *          broadcast:ACTION  the system sends this broadcast (such as android.intent.action.ACTION_SHUTDOWN)
 * </pre>
 */
final class HostSystem {

	/** The notifications as last printed, by id. */
	private static final Map<Integer, String> shown = new HashMap<>();
	/**
	 * Maps a shortcut id to its last printed text; put returns the old text, so a shortcut is
	 * printed again only when its label or extras change.
	 */
	private static final Map<String, String> pinned = new HashMap<>();
	/** The permission dialogs and settings screens the user answered. */
	private static final List<Intent> answered = new ArrayList<>();
	/**
	 * The vibrator state last printed; it flips only when the shadow reports something different.
	 */
	private static boolean vibrating;

	private HostSystem() {
	}

	/** Prints what changed in the status bar, the vibrator and the launcher, and the page a web view shows. */
	static void print(Phone phone, StringBuilder sb) {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Map<Integer, String> now = new HashMap<>();
		for (StatusBarNotification sbn : nm.getActiveNotifications()) {
			Notification n = sbn.getNotification();
			// The channel id loses its package prefix, a null channel prints as "null" through
			// String.valueOf, and FLAG_INSISTENT adds " (insistent)".
			now.put(sbn.getId(), "channel " + String.valueOf(n.getChannelId()).replace("com.torvofen.notificationchannels.", "")
					+ " \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\": \""
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\""
					+ ((n.flags & Notification.FLAG_INSISTENT) != 0 ? " (insistent)" : ""));
		}
		// A new id, or an id whose text changed, is printed; unchanged notifications print
		// nothing.
		for (Map.Entry<Integer, String> e : now.entrySet())
			if (!e.getValue().equals(shown.get(e.getKey())))
				sb.append("  [notification ").append(e.getKey()).append("] ").append(e.getValue()).append('\n');
		// Ids that were shown last time but are gone now are reported as removed.
		for (Integer id : shown.keySet())
			if (!now.containsKey(id))
				sb.append("  [notification ").append(id).append("] removed\n");
		// shown is replaced by now, so the next call compares against this snapshot.
		shown.clear();
		shown.putAll(now);

		Vibrator vibrator = ((VibratorManager) app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
		// Only transitions are printed; turning on also prints the pattern from the shadow.
		if (shadowOf(vibrator).isVibrating() != vibrating) {
			vibrating = !vibrating;
			sb.append("  [vibrator] ").append(vibrating ? "vibrating " + Arrays.toString(shadowOf(vibrator).getPattern()) : "off").append('\n');
		}

		for (ShortcutInfo info : ((ShortcutManager) app.getSystemService(Context.SHORTCUT_SERVICE)).getPinnedShortcuts()) {
			String text = "\"" + info.getShortLabel() + "\" " + info.getIntent().getExtras();
			if (!text.equals(pinned.put(info.getId(), text)))
				sb.append("  [shortcut ").append(info.getId()).append("] pinned on the launcher: ").append(text).append('\n');
		}

		// Unlike the other parts, the web view's URL is printed on every call, changed or not.
		WebView page = webViewIn(phone.activity().getWindow().getDecorView());
		if (page != null)
			sb.append("  [web view] ").append(shadowOf(page).getLastLoadedUrl()).append('\n');
	}

	/**
	 * Searches depth-first and returns the first WebView; for a leaf that is not a ViewGroup the
	 * loop condition fails at once and null comes back.
	 */
	private static WebView webViewIn(View v) {
		if (v instanceof WebView)
			return (WebView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView found = webViewIn(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/** Performs one of the system's actions; false if the verb is none of them. */
	static boolean perform(Phone phone, String verb, String arg) {
		Application app = RuntimeEnvironment.getApplication();
		switch (verb) {
			case "allow":
			case "deny": {
				// the open permission dialog or settings screen that asks for this permission
				boolean special = arg.equals("ACCESS_NOTIFICATION_POLICY") || arg.equals("SYSTEM_ALERT_WINDOW");
				String permission = "android.permission." + arg;
				String screen = !special ? "android.content.pm.action.REQUEST_PERMISSIONS"
						: arg.equals("SYSTEM_ALERT_WINDOW") ? "android.settings.action.MANAGE_OVERLAY_PERMISSION"
								: "android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS";
				Intent opened = null;
				// The loop keeps the last matching unanswered intent, so with two dialogs open for
				// the same permission the later one is answered; a dialog must list the permission
				// in its names extra, while a settings screen matches by action alone.
				for (Intent intent : phone.started)
					if (screen.equals(intent.getAction()) && !answered.contains(intent) && (special || Arrays
							.asList(intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")).contains(permission)))
						opened = intent;
				if (opened == null)
					throw new IllegalStateException("nothing asks for " + arg + " (" + screen + ")");
				// The intent is recorded before the result goes back, so the same dialog can never
				// be matched a second time.
				answered.add(opened);
				Intent result = null;
				if (!special) {
					// The grant comes before the results are read; deny grants nothing, so each
					// name reports whatever the app already had.
					if (verb.equals("allow"))
						shadowOf(app).grantPermissions(permission);
					String[] names = opened.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
					// Results cover every name in the dialog, not just arg: with a dialog for
					// RECORD_AUDIO and CAMERA, allow:CAMERA reports CAMERA granted and
					// RECORD_AUDIO as it was.
					int[] results = new int[names.length];
					for (int i = 0; i < names.length; i++)
						results[i] = app.checkSelfPermission(names[i]);
					result = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
							.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
				} else if (verb.equals("allow") && arg.equals("SYSTEM_ALERT_WINDOW")) {
					ShadowSettings.setCanDrawOverlays(true);
				} else if (verb.equals("allow")) {
					shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
							.setNotificationPolicyAccessGranted(true);
				}
				// back to the app: a settings screen gives no result
				shadowOf(phone.activityController.get()).receiveResult(opened,
						special ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
				return true;
			}
			case "shortcut": {
				// Pinned shortcuts are matched by id. When the activity is not resumed, the new
				// intent is delivered first, and restart, start and resume then bring it back to
				// the front.
				for (ShortcutInfo info : ((ShortcutManager) app.getSystemService(Context.SHORTCUT_SERVICE)).getPinnedShortcuts()) {
					if (info.getId().equals(arg)) {
						// TorvoFen is singleTop: Android pauses it for the new intent and resumes it after
						if (phone.activityController.get().isResumed())
							phone.activityController.pause().newIntent(info.getIntent()).resume();
						else
							phone.activityController.newIntent(info.getIntent()).restart().start().resume();
						return true;
					}
				}
				// No pinned shortcut has this id.
				throw new IllegalArgumentException("no pinned shortcut " + arg);
			}
			case "home":
				// home pauses and stops the activity; open below reverses this with restart, start
				// and resume.
				phone.activityController.pause().stop();
				return true;
			case "open":
				phone.activityController.restart().start().resume();
				return true;
			case "broadcast":
				// This is an ordinary broadcast that carries only the action, with no extras.
				app.sendBroadcast(new Intent(arg));
				return true;
			default:
				return false;
		}
	}
}

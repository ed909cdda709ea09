/*
 * Runs one app instance under Robolectric, playing both the Android system and the user. start()
 * builds ControllerService and registers its binder, then builds TorvoFen from the launch intent.
 * settle() is the clock: every 50 ms it runs the tickers, delivers queued service and activity
 * starts, and advances the main looper, while real threads get real time. perform() parses
 * "verb:arg" actions, acts on the top dialog or activity, then settles 300 ms. screen() turns the
 * top activity, its dialogs, and the intents and toasts new since its last call into text that
 * tests search.
 */
package com.torvofen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part for one phone: does for the app what Android does, under Robolectric. It starts
 * TorvoFen, creates and binds ControllerService when the app starts or binds it, runs the main looper
 * while time passes, plays a user's actions, and tells what the screen shows.
 */
public class Phone {

	/**
	 * Null until start(); the restart action replaces it with a fresh controller.
	 */
	ActivityController<TorvoFen> activityController;
	/** The app's other activities that were started over TorvoFen (preferences, web view), topmost last. */
	final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** Every intent the app started that leads out of the app (browser, mail, settings screens). */
	final List<Intent> started = new ArrayList<>();
	/**
	 * Index of the first entry in started that screen() has not printed yet.
	 */
	private int startedSeen;
	private ServiceController<ControllerService> serviceController;
	/**
	 * Counts onStartCommand calls for the current service instance; startService resets it to 0.
	 */
	private int startId;
	/**
	 * Index of the first shown toast that screen() has not printed yet.
	 */
	private int toastsSeen;
	/**
	 * saveState does nothing while this is null.
	 */
	File stateFile;
	/** The down time of each held view, by id. */
	private final Map<String, Long> held = new java.util.HashMap<>();
	/** Run every 50 ms of passing time, for the device inputs that feed the app while it runs. */
	final List<Runnable> tickers = new ArrayList<>();

	/** The activity on top, which the user sees. */
	Activity activity() {
		// The top of the stack wins; TorvoFen counts only when no other activity of the app is
		// open.
		return stack.isEmpty() ? activityController.get() : stack.get(stack.size() - 1).get();
	}

	/** Sets a preference before the start, as {@code --pref KEY=VALUE} does. */
	Phone pref(String key, String value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		putPreference(editor, key, value);
		// commit writes at once, so the value is there when the app reads it during start.
		editor.commit();
		return this;
	}

	/** Plays the actions one after the other, and returns what the screen shows after the last. */
	String play(String... actions) throws Exception {
		for (String action : actions)
			perform(action);
		// With no actions the screen is labelled "start".
		return screen(actions.length > 0 ? actions[actions.length - 1] : "start");
	}

	/** Ends the session through the exit dialog's "main menu", closing the drawer first if it is open. */
	String endSession() throws Exception {
		if (NotificationDrawer.isShowing())
			perform("tap:notificationDrawerToggle");
		perform("tap:buttonExit");
		// The screen returned is labelled "wait:2", the last action played.
		return play("button:Main menu", "wait:2");
	}

	/** Starts the app from its launcher entry, as a user's tap on its icon does. */
	Phone start() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		// Android has BouncyCastle, whose "BKS" store the app's trust store is
		if (java.security.Security.getProvider("BC") == null)
			java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
		// Android calls onServiceDisconnected only when the service's process dies, not on the app's own unbind
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// The service and its binder exist before TorvoFen is built, so its bindService in setup
		// reaches them.
		startService();
		activityController = Robolectric.buildActivity(TorvoFen.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		// Half a second lets the tasks posted during setup run before the test acts.
		settle(500);
		return this;
	}

	/**
	 * Parses the text form that saveState writes: "true" gives a boolean, "42" an int (at most 9
	 * digits, so it always fits), "1234567890L" a long, "0.5f" a float, and "\"42" the string 42
	 * with the leading quote removed; anything else stays a string.
	 */
	static void putPreference(SharedPreferences.Editor editor, String key, String value) {
		if (value.equals("true") || value.equals("false"))
			editor.putBoolean(key, Boolean.parseBoolean(value));
		else if (value.matches("-?\\d{1,9}"))
			editor.putInt(key, Integer.parseInt(value));
		else if (value.matches("-?\\d+L"))
			editor.putLong(key, Long.parseLong(value.substring(0, value.length() - 1)));
		else if (value.matches("-?\\d+\\.\\d+f"))
			editor.putFloat(key, Float.parseFloat(value.substring(0, value.length() - 1)));
		else
			editor.putString(key, value.startsWith("\"") ? value.substring(1) : value);
	}

	void saveState() throws Exception {
		if (stateFile == null)
			return;
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, ?> e : PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getAll().entrySet()) {
			Object v = e.getValue();
			// Longs get an L suffix, floats an f, and strings a leading quote, so each line reads
			// back through putPreference as the same type.
			String value = v instanceof Long ? v + "L" : v instanceof Float ? v + "f"
					: v instanceof String ? "\"" + v : String.valueOf(v);
			// One entry per line, so newlines inside a value become spaces.
			sb.append(e.getKey()).append('=').append(value.replace("\n", " ")).append('\n');
		}
		Files.write(stateFile.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------- the system's part

	/** Creates ControllerService and registers its binder, so the app's bindService reaches it. */
	private void startService() {
		// The service is only created, not started; starts arrive through deliverServiceStarts.
		serviceController = Robolectric.buildService(ControllerService.class).create();
		startId = 0;
		// Each new instance registers its own binder, so binds after a re-creation reach the live
		// service.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), ControllerService.class),
				serviceController.get().onBind(new Intent()));
	}

	/** Hands each service start the app made to the service, and ends a service that stopped itself. */
	private void deliverServiceStarts() {
		Intent intent;
		// Drains every queued start; starts aimed at other components are dropped.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent() != null
					&& intent.getComponent().getClassName().equals(ControllerService.class.getName())) {
				// startId rises from 1 for each delivered start, with flags 0.
				serviceController.get().onStartCommand(intent, 0, ++startId);
			}
		}
		// Only a service that stopped itself and has no bound connections left is destroyed; a
		// fresh one is created at once, so later starts and binds still reach a service.
		if (shadowOf(serviceController.get()).isStoppedBySelf()
				&& shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty()) {
			serviceController.destroy();
			startService();
		}
	}

	/**
	 * Sets one of the device's inputs, as a phone's hardware would give it: before the start
	 * ({@code --NAME VALUE} on the command line) or while the app runs (action {@code set:NAME=VALUE}).
	 */
	void input(String name, String value) throws Exception {
		// Each input name goes to the host class that models that hardware; an unknown name
		// throws.
		switch (name) {
			case "mic":
			case "record":
				HostAudio.input(this, name, value);
				break;
			case "camera":
			case "frames":
				HostCamera.input(this, name, value);
				break;
			case "sensor":
			case "usb":
			case "battery":
				HostSensors.input(this, name, value);
				break;
			case "tv":
				HostTv.input(this, name, value);
				break;
			case "store":
				HostStore.input(this, name, value);
				break;
			default:
				throw new IllegalArgumentException("unknown input " + name);
		}
	}

	/**
	 * Starts the activities that the app started: its own are created and shown on top (TorvoFen, which
	 * is singleTop, gets the intent through onNewIntent), others are kept in {@link #started}. An own
	 * activity that finished is taken off, and the one below resumes.
	 */
	private void deliverActivityStarts() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Drains every activity start the app queued since the last call.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			ComponentName component = intent.getComponent();
			// A MAIN intent with no component is resolved through the package manager, so it can
			// still land on one of the app's activities.
			if (component == null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_MAIN))
				component = intent.resolveActivity(app.getPackageManager());
			if (component != null && component.getPackageName().equals(app.getPackageName())) {
				if (component.getClassName().equals(TorvoFen.class.getName())) {
					// singleTop: Android pauses the activity, hands it the intent and resumes it
					activityController.pause().newIntent(intent).resume();
				} else {
					try {
						Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
						// setup() runs create, start and resume, and the new activity goes on top
						// of the stack.
						stack.add(Robolectric.buildActivity(cls, intent).setup());
					} catch (ClassNotFoundException e) {
						throw new IllegalStateException(e);
					}
				}
			} else {
				// Kept so screen() can print it once as an [intent] line.
				started.add(intent);
			}
		}
		// Pops every finished activity from the top, several if needed, and restarts and resumes
		// whichever one is then on top.
		while (!stack.isEmpty() && stack.get(stack.size() - 1).get().isFinishing()) {
			stack.remove(stack.size() - 1).pause().stop().destroy();
			if (stack.isEmpty())
				activityController.restart().start().resume();
			else
				stack.get(stack.size() - 1).restart().start().resume();
		}
	}

	/** Lets {@code millis} of time pass: the main looper runs, and the app's threads run meanwhile. */
	void settle(long millis) throws InterruptedException {
		// The do-while always runs at least one 50 ms step, even for millis 0; settle(300) takes
		// about six steps.
		long end = System.currentTimeMillis() + millis;
		do {
			for (Runnable ticker : tickers)
				ticker.run();
			deliverServiceStarts();
			deliverActivityStarts();
			// idleFor moves the looper's clock 50 ms, and the real sleep gives the app's other
			// threads time to run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		// A last delivery and idle handle what the final step queued, without moving the clock
		// further.
		deliverServiceStarts();
		deliverActivityStarts();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---------------------------------------------------------------- the user's part

	void perform(String action) throws Exception {
		// Splits at the first colon, so "tap:buttonExit" gives verb tap and arg buttonExit, "back"
		// an empty arg, and an arg may itself hold colons.
		String verb = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
		String arg = action.contains(":") ? action.substring(action.indexOf(':') + 1) : "";
		// Taken before the action runs; restart below uses this activity's package manager.
		Activity activity = activity();
		switch (verb) {
			case "tap":
				view(arg).performClick();
				break;
			case "type": {
				// Limit 2 lets the typed text contain '='.
				String[] kv = arg.split("=", 2);
				((EditText) view(kv[0])).setText(kv[1]);
				break;
			}
			case "typefrom": {
				// types the last match of REGEX's first group in FILE, such as the code that the other
				// device's screen shows in its printed output
				String[] parts = arg.split("=", 3);
				String text = null;
				long end = System.currentTimeMillis() + 30000;
				while (text == null && System.currentTimeMillis() < end) {
					File file = new File(parts[1]);
					if (file.exists()) {
						Matcher m = Pattern.compile(parts[2]).matcher(
								new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
						while (m.find())
							text = m.group(1);
					}
					if (text == null)
						settle(500);
				}
				((EditText) view(parts[0])).setText(text);
				break;
			}
			case "back": {
				// Back goes to the top dialog when one is open, as on a device.
				Dialog dialog = topDialog();
				if (dialog != null)
					dialog.onBackPressed();
				else
					activity.onBackPressed();
				break;
			}
			case "up":
				// the toolbar's navigation (up) button
				((Toolbar) activity.findViewById(R.id.Toolbar)).getChildAt(0).performClick();
				break;
			case "menu": {
				Toolbar toolbar = activity.findViewById(R.id.Toolbar);
				Menu menu = toolbar.getMenu();
				MenuItem found = null;
				for (int i = 0; i < menu.size(); i++) {
					MenuItem item = menu.getItem(i);
					// Matches by resource entry name or title, ignoring case; when several match,
					// the last one is used.
					if (arg.equals(idName(item.getItemId())) || arg.equalsIgnoreCase(String.valueOf(item.getTitle())))
						found = item;
				}
				if (found == null)
					throw new IllegalArgumentException("no menu item " + arg + "\n" + screen("(failed)"));
				menu.performIdentifierAction(found.getItemId(), 0);
				break;
			}
			case "button": {
				// a '+' stands for a space, so that a text with spaces fits in one command-line word
				arg = arg.replace('+', ' ');
				View button = null;
				List<Dialog> open = dialogs();
				// Dialogs are searched from the topmost down, so the first match belongs to the
				// dialog in front.
				for (int i = open.size() - 1; i >= 0 && button == null; i--)
					button = findByText(open.get(i).getWindow().getDecorView(), arg);
				// on the command line, which splits at spaces, a button's words are joined by "_"
				for (int i = open.size() - 1; i >= 0 && button == null; i--)
					button = findByText(open.get(i).getWindow().getDecorView(), arg.replace('_', ' '));
				if (button == null)
					throw new IllegalArgumentException("no dialog button " + arg + "\n" + screen("(failed)"));
				button.performClick();
				break;
			}
			case "choose": {
				// taps the item with this text in the list of an open dialog (a single-choice list);
				// words may be joined by "_" as for button:
				boolean chosen = false;
				List<Dialog> open = dialogs();
				// Tries the literal text first and then the text with '_' read as spaces, still
				// topmost dialog first.
				for (int i = open.size() - 1; i >= 0 && !chosen; i--)
					chosen = chooseItem(open.get(i).getWindow().getDecorView(), arg)
							|| chooseItem(open.get(i).getWindow().getDecorView(), arg.replace('_', ' '));
				if (!chosen)
					throw new IllegalArgumentException("no dialog item " + arg + "\n" + screen("(failed)"));
				break;
			}
			case "pref": {
				// taps the preferences screen's row with this title, scrolled into view; words may be joined
				// by "_" or "+" as for button:
				androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.recycler_view);
				androidx.preference.PreferenceGroupAdapter rows = (androidx.preference.PreferenceGroupAdapter) list.getAdapter();
				int at = 0;
				// A linear search by title that ignores case and reads both '_' and '+' as spaces.
				while (at < rows.getItemCount() && !arg.replaceAll("[_+]", " ").equalsIgnoreCase(String.valueOf(rows.getItem(at).getTitle())))
					at++;
				if (at == rows.getItemCount())
					throw new IllegalArgumentException("no preference " + arg + "\n" + screen("(failed)"));
				list.scrollToPosition(at);
				// The settle lets the list bind the row's view holder, which can be null before
				// the scroll is laid out.
				settle(100);
				list.findViewHolderForAdapterPosition(at).itemView.performClick();
				break;
			}
			case "wait":
				// "wait:1.5" gives settle(1500); it returns early to skip the trailing 300 ms
				// settle.
				settle((long) (Double.parseDouble(arg) * 1000));
				return;
			case "until": {
				// lets time pass, at most 90 s, until the screen or a dialog shows TEXT (words may be joined by "_")
				long end = System.currentTimeMillis() + 90000;
				// Each round settles 500 ms; after 90 s of real time it gives up quietly and
				// raises no error.
				while (!shows(arg.replace('_', ' ')) && System.currentTimeMillis() < end)
					settle(500);
				return;
			}
			case "hold":
			case "release": {
				View v = view(arg);
				// Uses Robolectric's uptime clock, the same one the looper advances.
				long now = android.os.SystemClock.uptimeMillis();
				// a release carries the down time of its hold, as a finger's does
				if (verb.equals("hold"))
					held.put(arg, now);
				// A release without an earlier hold uses now as its down time; entries stay in
				// held, so a second release reuses the last hold's time. The touch lands on the
				// view's centre.
				MotionEvent event = MotionEvent.obtain(held.getOrDefault(arg, now), now,
						verb.equals("hold") ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP,
						v.getWidth() / 2f, v.getHeight() / 2f, 0);
				v.dispatchTouchEvent(event);
				break;
			}
			case "key": {
				// "key:BACK" becomes KEYCODE_BACK; a down and an up event are sent to the activity
				// in that order.
				int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg);
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
				break;
			}
			case "restart":
				// Destroys the stacked activities, then TorvoFen, and builds a new TorvoFen from
				// the launch intent; the service is left as it is.
				while (!stack.isEmpty())
					stack.remove(stack.size() - 1).pause().stop().destroy();
				activityController.pause().stop().destroy();
				activityController = Robolectric.buildActivity(TorvoFen.class,
						activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName())).setup();
				break;
			case "png":
				// Like screen, png returns without letting time pass.
				png(arg);
				return;
			case "screen":
				return;
			case "set": {
				String[] kv = arg.split("=", 2);
				input(kv[0], kv.length > 1 ? kv[1] : "");
				break;
			}
			default:
				// the system's screens, the launcher, the home button and broadcasts (see HostSystem)
				if (HostSystem.perform(this, verb, arg))
					break;
				throw new IllegalArgumentException("unknown action " + action);
		}
		// Every other action is followed by 300 ms of passing time, so its effects show in the
		// next screen.
		settle(300);
	}

	View view(String idName) {
		Activity activity = activity();
		// getIdentifier returns 0 for an unknown name, which leaves only the empty-name case below
		// able to find a view.
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		View v = null;
		Dialog dialog = topDialog();
		// The top dialog is searched first because it covers the activity.
		if (dialog != null && id != 0)
			v = dialog.findViewById(id);
		if (v == null && id != 0)
			v = activity.findViewById(id);
		// a field without an id, such as a dialog's password field: "type:=TEXT" types into the top dialog's field
		if (v == null && idName.isEmpty() && dialog != null)
			v = editTextIn(dialog.getWindow().getDecorView());
		if (v == null)
			throw new IllegalArgumentException("no view " + idName + "\n" + screen("(failed)"));
		return v;
	}

	/**
	 * Depth-first in child order; the first EditText found wins.
	 */
	private static View editTextIn(View v) {
		if (v instanceof EditText)
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = editTextIn(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	private static View findByText(View v, String text) {
		// Invisible views and everything below them are skipped; a view matches only when it is
		// clickable and its text equals the given text, ignoring case.
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (text.equalsIgnoreCase(String.valueOf(textOf(v))) && v.isClickable())
			return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findByText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static boolean chooseItem(View v, String text) {
		if (v instanceof android.widget.ListView) {
			android.widget.ListView list = (android.widget.ListView) v;
			// Only rows that are currently laid out are checked; the adapter position is the first
			// visible position plus the row's index.
			for (int j = 0; j < list.getChildCount(); j++) {
				if (text.equalsIgnoreCase(String.valueOf(textOf(list.getChildAt(j))))) {
					int position = list.getFirstVisiblePosition() + j;
					return list.performItemClick(list.getChildAt(j), position, list.getItemIdAtPosition(position));
				}
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (chooseItem(((ViewGroup) v).getChildAt(i), text))
					return true;
			}
		}
		return false;
	}

	/** The dialogs that are open over the activity on top, topmost last. */
	List<Dialog> dialogs() {
		List<Dialog> open = new ArrayList<>();
		// getShownDialogs also lists dialogs shown earlier, so only dialogs that are still
		// showing, and whose context unwraps to the top activity, are kept, each once.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			android.content.Context c = d.getContext();
			// Unwraps wrappers such as a themed context until an Activity, or a context that is no
			// wrapper, is reached.
			while (c instanceof android.content.ContextWrapper && !(c instanceof Activity))
				c = ((android.content.ContextWrapper) c).getBaseContext();
			if (d.isShowing() && c == activity() && !open.contains(d))
				open.add(d);
		}
		return open;
	}

	private Dialog topDialog() {
		List<Dialog> open = dialogs();
		return open.isEmpty() ? null : open.get(open.size() - 1);
	}

	// ---------------------------------------------------------------- what the screen shows

	/** What the screen shows now: views, open dialogs, and the toasts since the last call. */
	String screen(String after) {
		StringBuilder sb = new StringBuilder();
		Activity activity = activity();
		sb.append("== after ").append(after).append(" (").append(activity.getClass().getSimpleName())
				.append(", screen: ").append(AppState.currentViewName).append(")\n");
		if (activity.isFinishing())
			sb.append("  [finished]\n");
		dump(activity.getWindow().getDecorView(), sb, "  ");
		for (Dialog d : dialogs()) {
			sb.append("  [dialog]\n");
			dump(d.getWindow().getDecorView(), sb, "    ");
		}
		// startedSeen moves forward as it prints, so each intent appears in exactly one screen.
		for (; startedSeen < started.size(); startedSeen++) {
			Intent intent = started.get(startedSeen);
			Intent selector = intent.getSelector();
			sb.append("  [intent] ").append(intent.getAction()).append(' ').append(intent.getDataString() != null ? intent.getDataString() : "")
					.append(selector != null ? " selector " + selector.getAction() + " " + selector.getDataString() : "")
					.append(intent.getExtras() != null ? " " + intent.getExtras() : "").append('\n');
		}
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			Toast toast = toasts.get(toastsSeen);
			// The shadow keeps a toast's text in a private field, so it is read by reflection.
			Object text = org.robolectric.util.ReflectionHelpers.getField(shadowOf(toast), "text");
			sb.append("  [toast] ").append(text != null ? text : "").append('\n');
			if (toast.getView() != null)
				dump(toast.getView(), sb, "    ");
		}
		HostSystem.print(this, sb);
		HostAudio.print(this, sb);
		HostCamera.print(this, sb);
		return sb.toString();
	}

	/** Whether the activity on top or one of its dialogs shows this text. */
	boolean shows(String text) {
		StringBuilder sb = new StringBuilder();
		// No indent and no header, so text matches anywhere in the dump, including class and id
		// names.
		dump(activity().getWindow().getDecorView(), sb, "");
		for (Dialog d : dialogs())
			dump(d.getWindow().getDecorView(), sb, "");
		return sb.toString().contains(text);
	}

	/** What one view and its children show. */
	static String screenOf(View v) {
		StringBuilder sb = new StringBuilder();
		dump(v, sb, "");
		return sb.toString();
	}

	/**
	 * A view is printed only if it has one of the app's ids or shows text, but its children are
	 * still visited one level deeper; an invisible view hides its whole subtree.
	 */
	private static void dump(View v, StringBuilder sb, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		CharSequence text = textOf(v);
		String id = idName(v.getId());
		if (id != null || (text != null && text.length() > 0)) {
			sb.append(indent).append(v.getClass().getSimpleName());
			if (id != null)
				sb.append(" #").append(id);
			if (text != null && text.length() > 0)
				sb.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
			if (!v.isEnabled())
				sb.append(" (disabled)");
			// the picture an image view with an id shows, when it is one of the app's drawables (a lock icon)
			android.graphics.drawable.Drawable picture = v instanceof android.widget.ImageView ? ((android.widget.ImageView) v).getDrawable() : null;
			// Only LEGACY graphics mode keeps the resource a drawable came from; an image view
			// whose bitmap is null is left out.
			if (id != null && picture != null
					&& !(picture instanceof android.graphics.drawable.BitmapDrawable
							&& ((android.graphics.drawable.BitmapDrawable) picture).getBitmap() == null)
					&& org.robolectric.config.ConfigurationRegistry.get(org.robolectric.annotation.GraphicsMode.Mode.class)
							== org.robolectric.annotation.GraphicsMode.Mode.LEGACY // NATIVE drawables keep no resource id
					&& idName(shadowOf(picture).getCreatedFromResId()) != null)
				sb.append(" [").append(idName(shadowOf(picture).getCreatedFromResId())).append(']');
			sb.append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), sb, indent + "  ");
		}
	}

	/** The text a view shows: a TextView's text, or the text field of the app's own drawn views. */
	static CharSequence textOf(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText();
		// For views that are not TextViews, the class chain up to View is searched for a field
		// named text; the first class that declares one decides, and a value that is not a
		// CharSequence gives null.
		for (Class<?> c = v.getClass(); c != null && c != View.class; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField("text");
				f.setAccessible(true);
				Object value = f.get(v);
				return value instanceof CharSequence ? (CharSequence) value : null;
			} catch (NoSuchFieldException e) {
				// not this class
			} catch (IllegalAccessException e) {
				return null;
			}
		}
		return null;
	}

	private static String idName(int id) {
		// Resource ids of the app's own package have 0x7f in the top byte; framework ids and NO_ID
		// give null.
		if (id == View.NO_ID || (id >>> 24) != 0x7f)
			return null;
		try {
			return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private void png(String file) throws Exception {
		View root = activity().getWindow().getDecorView();
		// At least 1×1, because createBitmap rejects a zero width or height, as a decor view that
		// was never laid out has.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Writes what is printed to two streams. */
	static final class TeePrintStream extends PrintStream {
		private final PrintStream second;

		TeePrintStream(PrintStream first, PrintStream second) {
			// Autoflush on the first stream; the second stream gets the same bytes right after the
			// first, in the same order.
			super(first, true);
			this.second = second;
		}

		@Override
		public void write(byte[] buf, int off, int len) {
			super.write(buf, off, len);
			second.write(buf, off, len);
		}

		@Override
		public void flush() {
			super.flush();
			second.flush();
		}
	}
}

/*
 * Drives one simulated device from the command line. main packs the arguments into a system
 * property and runs the run test through JUnit, because Robolectric loads the class again in its
 * sandbox. run splits the property into options and actions. It writes preference options into the
 * default shared preferences and hands device inputs to Phone.input. It then starts the Phone,
 * prints the start screen, and for each action performs it, prints the screen and saves the state
 * file.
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
 * The start command: one device under Robolectric, played through a list of actions given on the
 * command line; after each action it prints what the screen shows (see {@link Phone}).
 *
 * <pre>
 * mvn -q test-compile exec:exec -Drun.args="OPTION ... ACTION ..."
 *   --pref KEY=VALUE       set a preference before the start (VALUE true/false, a number or text)
 *   --state FILE           keep the app's preferences in FILE across runs (read at the start, written
 *                          after each action), as a phone keeps them on its disk
 *   --out FILE             also write everything printed to FILE
 *   --NAME VALUE           a device input (see Phone.input): --mic WAV, --record WAV, --camera SPEC,
 *                          --frames IMAGE, --sensor SPEC, --usb SPEC, --battery SPEC, --tv= ; while
 *                          running, the action set:NAME=VALUE changes it; the app store (HostStore):
 *                          --store ID=PRICE,... offers
 * (in button:TEXT a '+' stands for a space, e.g. button:Main+menu)
 * actions: tap:ID  type:ID=TEXT  typefrom:ID=FILE=REGEX  back  menu:ITEM  button:TEXT  wait:SECONDS
 *          hold:ID  release:ID  key:VOLUME_UP|VOLUME_DOWN  restart  png:FILE  screen  set:NAME=VALUE
 *          choose:TEXT (an item of a dialog's list)  pref:TITLE (a preferences row, scrolled into view)
 *          allow:PERMISSION  deny:PERMISSION  shortcut:ID  home  open  broadcast:ACTION (the system's
 *          screens, the launcher and broadcasts, see HostSystem)
 *          until:TEXT (waits, at most 90 s, until the screen or a dialog shows TEXT)
 *          (type:=TEXT types into the top dialog's field that has no id; button:Keep_current_password
 *          stands for a button text with spaces, as until:A_password_is_required for TEXT)
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class Device {

	public static void main(String[] arguments) {
		// the test runs in Robolectric's sandbox, which loads this class again: hand over through a property
		System.setProperty("device.args", String.join(" ", arguments));
		// Running the class through JUnitCore lets RobolectricTestRunner build the sandbox; each
		// failure's stack trace is then printed to standard out.
		Result result = new JUnitCore().run(Device.class);
		for (org.junit.runner.notification.Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// Exit status is 0 only when the run passed and 1 otherwise, so a calling script can check
		// the outcome.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Phone phone = new Phone();
		List<String> actions = new ArrayList<>();
		// The arguments were joined with single spaces, so no value can contain a space. With no
		// property, the empty string splits into one empty element, which the last branch skips.
		String[] args = System.getProperty("device.args", "").trim().split("\\s+");
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--pref")) {
				// Splits only at the first '=', so a value may itself contain '=', e.g. "a=b=c"
				// gives key "a" and value "b=c".
				String[] kv = args[++i].split("=", 2);
				Phone.putPreference(editor, kv[0], kv[1]);
			} else if (args[i].equals("--state")) {
				// The file is kept on the phone so saveState can rewrite it after every action.
				phone.stateFile = new File(args[++i]);
				if (phone.stateFile.exists()) {
					// Each line is KEY=VALUE; lines without '=' are skipped. The values go into
					// the same editor as --pref, so a later --pref for the same key wins.
					for (String line : Files.readAllLines(phone.stateFile.toPath(), StandardCharsets.UTF_8)) {
						String[] kv = line.split("=", 2);
						if (kv.length == 2)
							Phone.putPreference(editor, kv[0], kv[1]);
					}
				}
			} else if (args[i].equals("--out")) {
				// Autoflush keeps the file up to date with each printed screen.
				PrintStream out = new PrintStream(new FileOutputStream(args[++i]), true);
				// The tee sends everything printed both to the console and to the file.
				System.setOut(new Phone.TeePrintStream(System.out, out));
			} else if (args[i].startsWith("--")) {
				// a device input, such as --mic FILE; an input that takes no value is given as --NAME=
				String name = args[i].substring(2);
				// A name ending in '=' marks an input without a value, e.g. "--tv=" gives input
				// "tv" with "".
				if (name.endsWith("="))
					phone.input(name.substring(0, name.length() - 1), "");
				else
					phone.input(name, args[++i]);
			} else if (!args[i].isEmpty()) {
				// Anything not starting with "--" is an action, kept in command-line order.
				actions.add(args[i]);
			}
		}
		// commit writes synchronously, so every preference is in place before phone.start.
		editor.commit();

		phone.start();
		// The screen is printed once before any action, labelled "start".
		System.out.print(phone.screen("start"));
		for (String action : actions) {
			phone.perform(action);
			System.out.print(phone.screen(action));
			// Saving after each action means a run that stops early still leaves preferences as of
			// its last finished step.
			phone.saveState();
		}
	}

}

/*
 * Base of the app's Robolectric tests. Each test starts the launcher screen Voice with start, then
 * drives it with simulated recognition results, key clicks and menu clicks. Every screen the app
 * asks for is followed by taking its intent from the application's started-activity queue and
 * building that screen with open. Results go back through answer once the sub-screen has finished.
 * G's statics are reset before each test, and leave destroys Voice afterwards so its destroy-time
 * work runs.
 */
package tokyo.phs.voice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Runs the app as a user does: Voice started by the launcher, other screens from the intents it sends. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	Application app = RuntimeEnvironment.getApplication();
	ActivityController<Voice> voiceRun;
	Voice voice;

	@Before public void freshProcess() {	// a new process starts with these statics unset
		G.font = ""; G.typf = null; G.welflg = false; G.hfsz = 0; G.DicCnt = 0;
	}

	@After public void leave() {
		// A test that already destroyed Voice itself is not destroyed twice.
		if (voiceRun != null && !voice.isDestroyed()) voiceRun.pause().stop().destroy();
	}

	Voice start(boolean permitted) {
		// Without these permissions no recognizer is created (VoiceTest checks this), so speak
		// would then fail.
		if (permitted) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		voiceRun = Robolectric.buildActivity(Voice.class).setup();
		// FontTest refocuses the window to see changed text settings take effect, so focus is part
		// of a normal start.
		voiceRun.windowFocusChanged(true);
		idle();
		return voice = voiceRun.get();
	}

	void restart() {
		// Destroying first lets Voice's destroy-time saving run before the new instance reads what
		// was kept.
		voiceRun.pause().stop().destroy();
		start(true);
	}

	/**
	 * Each argument is one alternative, best first; they go to the most recently created
	 * recognizer, and the looper then runs the posted work.
	 */
	void speak(String... alternatives) {
		Bundle b = new Bundle();
		b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(alternatives)));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(b);
		idle();
	}

	static String text() { return Voice.edTx.getText().toString(); }

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/**
	 * Relies on the Btn ids being consecutive in R, so n is an offset from Btn0; menu does the
	 * same with Menu0.
	 */
	static void key(int n) { click(Voice.ac, R.id.Btn0 + n); }

	static void menu(int n) {
		// Key 21 toggles the menu row (VoiceTest checks Menu0 appears) before item n is clicked.
		key(21);
		click(Voice.ac, R.id.Menu0 + n);
	}

	Intent next() { return shadowOf(app).getNextStartedActivity(); }

	/** The screen the app asked for last, started from its intent. */
	<T extends Activity> ActivityController<T> open(Class<T> screen) {
		Intent it = next();
		// Fails on a different screen, and with a NullPointerException when no intent is pending.
		assertEquals(screen.getName(), it.getComponent().getClassName());
		// Built from the app's own intent so the screen sees its extras, such as Mesg.
		ActivityController<T> run = Robolectric.buildActivity(screen, it).setup();
		idle();
		return run;
	}

	/** Hands the finished screen's result back to the screen that asked for it. */
	static void answer(Activity caller, Activity screen) {
		// The screen's intent stands for the request; code and data are what the screen set before
		// finishing.
		shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	/** Db opened by caller, answered with its Yes or No button. */
	void reply(Activity caller, boolean yes) {
		Db db = open(Db.class).get();
		click(db, yes ? R.id.Yes : R.id.No);
		answer(caller, db);
	}

	/** Clicks the view that shows this label, as a finger would. */
	static void press(Activity a, String label) {
		// Depth-first search for the first TextView whose text equals label exactly, so buttons
		// are found by caption; a caption shown twice hits the first in layout order.
		View v = find(a.getWindow().getDecorView(), label);
		if (v == null) throw new AssertionError("no " + label);
		v.performClick();
		idle();
	}

	static View find(View v, String label) {
		// The view itself is checked before its children.
		if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), label);
				if (f != null) return f;
			}
		return null;
	}

	static String shown(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	static String toast() { return M.CtText.getText().toString(); }

	static File storage(String name) { return new File(Environment.getExternalStorageDirectory(), name); }
}

/*
 * The start: Robolectric plays the device. It opens the launcher activity Voice with the
 * microphone and storage permissions granted and its window focused, then takes each line of
 * standard input as one speech recognition result (alternatives separated by "|"), hands it to
 * the app's own listener, and prints the text on the screen and the message of any screen the
 * app opened. At end of input it leaves the app as a user would, so Voice.onDestroy saves.
 * -Dvoice.storage=DIR makes DIR the external storage (fonts/, the dictionary backup).
 */
package tokyo.phs.voice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		Result r = JUnitCore.runClasses(Start.class);
		for (Failure f : r.getFailures()) System.err.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		String dir = System.getProperty("voice.storage");
		if (dir != null) ShadowEnvironment.setExternalStorageDirectory(Paths.get(dir));
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityController<Voice> voice = Robolectric.buildActivity(Voice.class).setup();
		voice.windowFocusChanged(true);
		shownMessages(app);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			Bundle results = new Bundle();
			results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
					new ArrayList<>(Arrays.asList(line.split("\\|"))));
			shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println(Voice.edTx.getText());
			shownMessages(app);
		}
		voice.pause().stop().destroy();
	}

	static void shownMessages(Application app) {
		for (Intent it; (it = shadowOf(app).getNextStartedActivity()) != null; )
			if (it.hasExtra("Mesg")) System.out.println("【" + it.getStringExtra("Mesg") + "】");
	}
}

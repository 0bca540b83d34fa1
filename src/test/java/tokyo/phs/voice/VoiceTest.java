/*
 * Tests Voice, the main screen. It covers a first start without permissions, recognition results
 * and alternatives placed at the cursor, and spoken commands. It also covers dictionary control
 * codes, the trial limit, the candidate window and the key row. The last test checks that text and
 * settings come back after a restart.
 */
package tokyo.phs.voice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowSpeechRecognizer;

public class VoiceTest extends AppTest {
	@Test public void firstStartWelcomesAndAsksForPermissions() {
		start(false);
		assertEquals("音声メモ 連続音声入力 ver.1.0 - 1", shown(voice, R.id.Titl));
		assertEquals("ﾒﾆｭｰ", shown(voice, R.id.Btn21));
		// No recognizer exists until permissions are granted.
		assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		assertTrue(G.welflg);
		// Yes on the welcome requests both permissions, then a first-run message follows.
		reply(voice, true);
		assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
				shadowOf(voice).getLastRequestedPermission().requestedPermissions);
		assertTrue(open(Db.class).get().getIntent().getStringExtra("Mesg").startsWith("初回のみ"));
		assertFalse(G.free);
	}

	@Test public void speechGoesInAtTheCursorAndASpokenNumberPicksAnAlternative() {
		start(true);
		assertNotNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		speak("今日は", "京は", "教は");
		assertEquals("2. 京は", shown(voice, R.id.Candi1));
		// Saying 2 replaces the last phrase with alternative 2 from the candidate list.
		speak("2", "に");
		assertEquals("京は", text());
		speak("晴れ");
		// Each key 13 moves the cursor one place left, so 雨 goes in before 晴れ.
		key(13);
		key(13);
		speak("雨");
		assertEquals("京は雨晴れ", text());
	}

	@Test public void spokenSixDropsTheLastPhrase() {
		start(true);
		speak("あ");
		speak("いう");
		speak("6");
		// The spoken 6 drops いう only after looper time passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("あ", text());
	}

	@Test public void dictionaryAndControlCodes() {
		start(true);
		// Trace: ￥h to the start, ￥s a full-width space, ￥e to the end, then ￥b￥b removes 。 and
		// the break, leaving the space plus あいう.
		String[][] dic = {{"まる", "。￥n"}, {"戻す", "￥f"}, {"先頭", "￥h"}, {"末尾", "￥e"}, {"消す", "￥b￥b"}, {"空白", "￥s"}};
		for (String[] d : dic) {
			G.DicTalk[G.DicCnt] = d[0];
			G.DicInp[G.DicCnt++] = d[1];
		}
		speak("あいう");
		speak("まる");
		assertEquals("あいう。\n", text());
		speak("え");
		speak("戻す");
		assertEquals("あいう。\n", text());
		speak("先頭");
		speak("空白");
		speak("末尾");
		speak("消す");
		assertEquals("　あいう", text());
		// Three undos empty the text; a fourth finds nothing and toasts.
		speak("戻す");
		speak("戻す");
		speak("戻す");
		assertEquals("", text());
		speak("戻す");
		assertEquals("削除出来る語句は在りません。", toast());
		G.atCr0 = true;
		speak("」");
		// With atCr0 set, a break follows 」.
		assertEquals("」\n", text());
		key(10);
		key(10);
		for (String w : new String[] {"明日は", "雨", "消す", "晴れ", "戻す", "戻す"}) speak(w);
		assertEquals("明", text());	// the undo stays inside text that has shrunk
	}

	@Test public void trialStopsAfterThirtyResultsAndExitsAtOnce() {
		start(true);
		// Only 30 results go in; the 31st brings a Db with a single button, and key 18 exits
		// without asking.
		for (int i = 0; i < 30; i++) speak("あ");
		speak("い");
		assertEquals("あ".repeat(30), text());
		Db db = open(Db.class).get();
		assertTrue(db.getIntent().getStringExtra("Mesg").startsWith("試用中の入力制限回数 30"));
		assertEquals("確 認", shown(db, R.id.Yes));
		assertFalse(db.findViewById(R.id.No).isShown());
		key(18);
		assertTrue(voice.isFinishing());
	}

	@Test public void candidateWindowByTouch() {
		start(true);
		speak("きょう", "今日", "京");
		// Touching candidate 2 puts 京 in place of きょう.
		click(voice, R.id.Candi2);
		assertEquals("京", text());
		speak("は");
		click(voice, R.id.Cmd1);
		assertEquals("京", text());
		speak("雨");
		assertTrue(voice.findViewById(R.id.Cmd0).isShown());
		click(voice, R.id.Cmd0);
		assertFalse(voice.findViewById(R.id.Cmd0).isShown());
		assertEquals("京雨", text());
		speak("いう", "言う");
		for (int i = 0; i < 3; i++) key(13);
		click(voice, R.id.Candi4);	// an empty slot changes nothing
		assertEquals("京雨いう", text());
		click(voice, R.id.Candi1);	// the cursor is nearer the start than いう is long
		assertEquals("言う雨いう", text());
		speak("おお");
		for (int i = 0; i < 3; i++) key(13);
		click(voice, R.id.Cmd1);
		assertEquals("うおお雨いう", text());
	}

	@Test public void keyRowAndTapInTheText() {
		start(true);
		speak("あい");
		for (int k : new int[] {0, 11, 12, 10, 13, 2, 14}) key(k);
		assertEquals("あい、「」\n", text());
		// Tapping moves the insertion point, so key 1 inserts at index 1.
		Voice.edTx.setSelection(1);
		Voice.edTx.performClick();
		key(1);
		assertEquals("あ。い、「」\n", text());
		key(21);
		assertTrue(voice.findViewById(R.id.Menu0).isShown());
		key(21);
		assertFalse(voice.findViewById(R.id.Menu0).isShown());
		key(18);
		Db db = open(Db.class).get();
		click(db, R.id.Yes);
		answer(voice, db);
		assertTrue(voice.isFinishing());
	}

	@Test public void textAndSettingsAreSavedAndComeBack() {
		start(true);
		SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(app);
		G.atsv = 2;
		// With atsv 2, saving happens every second result: nothing after 一, 一二 after 二.
		speak("一");
		assertFalse(saved.contains("vbf"));
		speak("二");
		assertEquals("一二", saved.getString("vbf", ""));
		speak("三");
		// efsz is set after the last result yet comes back, so settings are saved when Voice is
		// destroyed.
		G.efsz = 44;
		restart();
		assertEquals("一二三", text());
		assertEquals(44, G.efsz);
		assertEquals(44f, Voice.edTx.getTextSize(), 0);
	}
}

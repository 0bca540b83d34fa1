/*
 * Tests VoiceDic with Voice's use of it: a pair entered on the screen converts speech, survives a
 * restart, and returns from the storage backup after saved preferences are wiped. It also checks
 * add, replace, delete, the 100-pair limit, and dicLoad on a file with a broken line.
 */
package tokyo.phs.voice;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class VoiceDicTest extends AppTest {
	VoiceDic dic;

	void openDic() {
		menu(3);
		dic = open(VoiceDic.class).get();
	}

	void enter(String talk, String inp, String button) {
		((EditText) dic.findViewById(R.id.Talk)).setText(talk);
		((EditText) dic.findViewById(R.id.Inp)).setText(inp);
		press(dic, button);
	}

	@Test public void pairAddedFromTheMenuConvertsSurvivesARestartAndComesBackFromTheBackup() {
		start(true);
		openDic();
		// The ￥n code becomes a line break when the word is spoken.
		enter("かいぎ", "会議￥n", "登　録");
		press(dic, "閉じる");
		assertTrue(dic.isFinishing());
		speak("かいぎ");
		assertEquals("会議\n", text());
		restart();
		speak("かいぎ");
		assertEquals("会議\n会議\n", text());
		voiceRun.pause().stop().destroy();
		// With preferences cleared, the pair can only come from the backup file written on close;
		// the text starts empty again.
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		start(true);
		speak("かいぎ");
		assertEquals("会議\n", text());
	}

	@Test public void addReplaceDeleteAndFull() {
		start(true);
		openDic();
		enter("あ", "A", "登　録");
		enter("い", "I", "登　録");
		enter("あ", "AA", "登　録");
		assertEquals("あ → AA\nい → I\n", shown(dic, R.id.List));
		enter("あ", "", "削　除");
		assertEquals("い → I\n", shown(dic, R.id.List));
		enter("", "X", "登　録");
		assertEquals("発話語と入力文字を\n入れてください。", toast());
		assertEquals(1, G.DicCnt);
		// Fills the table to DicMax; the extra word is then refused.
		for (int i = 1; i < G.DicMax; i++) enter("w" + i, "x", "登　録");
		enter("over", "x", "登　録");
		assertEquals(G.DicMax, G.DicCnt);
		assertEquals("登録数が上限の 100 組です。", toast());
		// w5 sits in slot 5, so deleting it moves w6 down into that slot.
		enter("w5", "", "削　除");
		assertEquals("w6", G.DicTalk[5]);
	}

	@Test public void dicLoadReadsTheBackupOnlyWhenThereIsOne() throws Exception {
		start(true);
		G.DicTalk[0] = "元";
		G.DicCnt = 1;
		// No backup file yet, so the preset entry stays.
		VoiceDic.dicLoad(voice);
		assertEquals(1, G.DicCnt);
		new File(G.gsFold).mkdirs();
		// The middle line has no tab and is skipped, so two pairs load and ￥n stays as written.
		Files.write(new File(G.gsFold, "voicedic.txt").toPath(), "あ\tA\n壊れた行\nい\tI￥n\n".getBytes(StandardCharsets.UTF_8));
		VoiceDic.dicLoad(voice);
		assertEquals(2, G.DicCnt);
		assertEquals("い", G.DicTalk[1]);
		assertEquals("I￥n", G.DicInp[1]);
	}
}

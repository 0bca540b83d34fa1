/*
 * Tests the settings screen VoiceEnv and the font chooser Font, both reached through the menu.
 * Settings changed with seek bars and check boxes reach G only on OK. Fonts are found under fonts/
 * in external storage, subfolders included, and listed newest first. The trial limits which of
 * them may be chosen. The preview screen Pview renames and deletes a font and reports back to
 * Font.
 */
package tokyo.phs.voice;

import static org.junit.Assert.*;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class FontTest extends AppTest {
	/**
	 * age is in seconds before a fixed base time, so a larger age is older and the list order is
	 * fixed.
	 */
	static File font(String path, long age) throws Exception {
		File f = storage("fonts/" + path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[] {0, 1, 0, 0});
		f.setLastModified(1_700_000_000_000L - age * 1000);
		return f;
	}

	/**
	 * Looks up rbN by resource name so any index can be read.
	 */
	static String label(Font f, int i) { return shown(f, f.getResources().getIdentifier("rb" + i, "id", G.pack)); }

	VoiceEnv settings() {
		menu(4);
		return open(VoiceEnv.class).get();
	}

	Font fonts() {
		press(settings(), "フォント");
		return open(Font.class).get();
	}

	@Test public void settingsShowGApplyOnOkAndCloseChangesNothing() {
		start(true);
		VoiceEnv env = settings();
		// Size 40 shows with bar 0 at 10, and progress 20 later gives 50, so the size is progress
		// plus 30.
		assertEquals("40", shown(env, R.id.Num0));
		assertEquals(10, ((SeekBar) env.findViewById(R.id.Sb0)).getProgress());
		assertEquals(0xffff0000, ((TextView) env.findViewById(R.id.Num2)).getCurrentTextColor());
		((SeekBar) env.findViewById(R.id.Sb0)).setProgress(20);
		((SeekBar) env.findViewById(R.id.Sb05)).setProgress(30);
		((SeekBar) env.findViewById(R.id.Sb2)).setProgress(5);
		// Moving bar 2 turns Num2 from red to black.
		assertEquals(0xff000000, ((TextView) env.findViewById(R.id.Num2)).getCurrentTextColor());
		((CheckBox) env.findViewById(R.id.AtCr1)).setChecked(true);
		press(env, "OK");
		assertTrue(env.isFinishing());
		assertTrue(G.atCr1);
		assertEquals(50, G.efsz);
		assertEquals(30, G.elsp);
		assertEquals(5, G.atsv);
		// Refocus makes Voice apply size 50 and spacing 1.3, that is 1 + 30/100 from bar 05 at 30.
		voiceRun.windowFocusChanged(true);
		assertEquals(50f, Voice.edTx.getTextSize(), 0);
		assertEquals(1.3f, Voice.edTx.getLineSpacingMultiplier(), 0.001f);
		env = settings();
		((SeekBar) env.findViewById(R.id.Sb0)).setProgress(0);
		// Close drops the moved bar, so efsz stays 50.
		press(env, "閉じる");
		assertEquals(50, G.efsz);
	}

	@Test public void chosenFontShowsInTheText() throws Exception {
		// note.txt is not listed, and the font in sub/ is found and, being newer, comes first.
		font("a.ttf", 100);
		font("sub/b.otf", 10);
		font("note.txt", 0);
		start(true);
		Font f = fonts();
		assertEquals("  b.otf", label(f, 0));
		assertEquals("  a.ttf", label(f, 1));
		assertEquals("未登録", label(f, 2));
		assertEquals("環境1 書体(ﾌｫﾝﾄ) 2/15", shown(f, R.id.Str));
		((RadioButton) f.findViewById(R.id.rb1)).setChecked(true);
		press(f, "OK");
		assertEquals(storage("fonts/a.ttf").getPath(), G.font);
		voiceRun.windowFocusChanged(true);
		assertSame(G.typf, Voice.edTx.getTypeface());
	}

	@Test public void folderWalkStopsAtFifteenTrialChoosesTheFirstThreeAndDeleteAsks() throws Exception {
		// 17 fonts in three subfolders with ages 100 down to 84, so the 15-file limit is passed.
		for (int i = 0; i < 17; i++) font("d" + (i % 3) + "/f" + i + ".ttf", 100 - i);
		start(true);
		Font f = fonts();
		assertEquals("環境1 書体(ﾌｫﾝﾄ) 15/15", shown(f, R.id.Str));
		for (int i = 1; i < 15; i++)	// newest first
			assertTrue(f.flist[i - 1].lastModified() >= f.flist[i].lastModified());
		((RadioButton) f.findViewById(R.id.rb3)).setChecked(true);
		press(f, "OK");
		assertEquals("", G.font);
		assertTrue(open(Db.class).get().getIntent().getStringExtra("Mesg").startsWith("試用中は先頭の3書体"));
		// Taken before deleting so its existence can be checked after.
		File doomed = f.flist[0];
		((RadioButton) f.findViewById(R.id.rb0)).setChecked(true);
		press(f, "削　除");
		reply(f, true);
		assertFalse(doomed.exists());
		assertEquals("削除しました。", toast());
	}

	@Test public void previewRenamesOnlyToAFontNameAndDeletes() throws Exception {
		File a = font("a.ttf", 0);
		start(true);
		// The last spoken text becomes the preview sample.
		speak("見本");
		Font f = fonts();
		((RadioButton) f.findViewById(R.id.rb0)).setChecked(true);
		press(f, "ﾌﾟﾚﾋﾞｭｰ");
		ActivityController<Pview> run = open(Pview.class);
		Pview p = run.get();
		assertEquals(a.getPath(), shown(p, R.id.Path));
		assertEquals("見本", shown(p, R.id.Text));
		press(p, "書体(ﾌｫﾝﾄ)名変更");
		EditText name = p.findViewById(R.id.Name);
		assertEquals(1, name.getSelectionStart());
		// The first close only hides the rename field; the screen stays open.
		press(p, "閉じる");
		assertFalse(name.isShown());
		assertFalse(p.isFinishing());
		press(p, "書体(ﾌｫﾝﾄ)名変更");
		name.setText("b.txt");
		press(p, "名変実行");
		assertEquals("ﾌｫﾝﾄ拡張子「.ttfか.otf」\nを付けてください。", toast());
		assertTrue(a.exists());
		// Renaming onto an existing c.ttf fails and leaves a.ttf and the shown path unchanged.
		File c = font("c.ttf", 0);
		name.setText("c.ttf");
		press(p, "名変実行");
		assertEquals("変更出来ませんでした。", toast());
		assertTrue(a.exists());
		assertEquals(a.getPath(), shown(p, R.id.Path));
		c.delete();
		press(p, "書体(ﾌｫﾝﾄ)名変更");
		name.setText("b.ttf");
		press(p, "名変実行");
		assertTrue(storage("fonts/b.ttf").exists());
		// After renaming, the path shows relative to storage, not as the earlier full path.
		assertEquals("fonts/b.ttf", shown(p, R.id.Path));
		press(p, "閉じる");
		// Font relabels slot 0 with the new name and keeps it checked.
		answer(f, p);
		assertEquals("  b.ttf", label(f, 0));
		assertTrue(((RadioButton) f.findViewById(R.id.rb0)).isChecked());

		press(f, "ﾌﾟﾚﾋﾞｭｰ");
		p = open(Pview.class).get();
		press(p, "削　除");
		reply(p, true);
		assertFalse(storage("fonts/b.ttf").exists());
		press(p, "閉じる");
		answer(f, p);
		// Deleting from the preview after Yes empties slot 0 once Font gets the result.
		assertEquals("未登録", label(f, 0));
	}
}

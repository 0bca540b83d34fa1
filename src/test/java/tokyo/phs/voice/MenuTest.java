/*
 * Tests the Voice menu items: copying all text, sharing with a file-safe subject, and clearing
 * after a confirmation. It also tests the exit dialog, whose unlock-key button answers with an
 * error toast and leaves the app unpaid.
 */
package tokyo.phs.voice;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.io.File;

import org.junit.Test;

public class MenuTest extends AppTest {
	@Test public void copyAllToTheClipboard() {
		start(true);
		speak("全文");
		key(11);
		menu(0);
		ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copy ends in a line break, and the count of 3 characters includes it.
		assertEquals("全文\n", cb.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("3 文字を\nクリップボードに\nコピーしました。", toast());
		assertFalse(voice.findViewById(R.id.Menu0).isShown());
	}

	@Test public void shareSendsTheNameAsSubjectAndTheTextWithCrlf() {
		start(true);
		speak("予定: 会議/昼\\");
		key(11);
		speak("終わり");
		// With crlf set, the shared text uses CR LF between lines.
		G.crlf = true;
		menu(1);
		VoiceShare share = open(VoiceShare.class).get();
		assertEquals("予定_会議_昼_終わり", shown(share, R.id.Name));
		press(share, "送　信");
		Intent chooser = next();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("予定_会議_昼_終わり", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("予定: 会議/昼\\\r\n終わり", send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(share.isFinishing());
	}

	@Test public void shareNameDropsBreaksAndSpacesAndKeepsTwentyCharacters() {
		start(true);
		// Example: the leading space and both spaces are dropped, tab, * ? " < > | and : become _,
		// giving a_b_c_d_e_f_g_hij_k0 cut at 20 characters.
		speak(" a\tb*c?d\"e<f>g|h　i j:k" + "0123456789");
		menu(1);
		VoiceShare share = open(VoiceShare.class).get();
		assertEquals("a_b_c_d_e_f_g_hij_k0", shown(share, R.id.Name));
		press(share, "閉じる");
		assertTrue(share.isFinishing());
	}

	@Test public void clearAllAfterYes() {
		start(true);
		speak("残す");
		menu(2);
		// No keeps the text; Yes clears it and reports the 2 characters removed.
		reply(voice, false);
		assertEquals("残す", text());
		menu(2);
		reply(voice, true);
		assertEquals("", text());
		assertEquals("2 文字を\n削除しました。", toast());
	}

	@Test public void unlockKeyButtonAnswersUnpaidAndExitNeedsYes() {
		start(true);
		voice.onBackPressed();
		Db db = open(Db.class).get();
		assertEquals("終了しますか？", db.getIntent().getStringExtra("Mesg"));
		// The exit dialog shows its warning; buying a key fails and no key file is written.
		assertEquals(View.VISIBLE, db.findViewById(R.id.Warn).getVisibility());
		press(db, "制限解除Key購入");
		assertEquals("GooglePlayを\n利用出来ません。", toast());
		assertFalse(G.free);
		assertFalse(new File(G.keypath + G.keyGen(voice)).exists());
		click(db, R.id.No);
		answer(voice, db);
		assertFalse(voice.isFinishing());
		// Key 18 asks to exit again, and Yes finishes the screen.
		key(18);
		reply(voice, true);
		assertTrue(voice.isFinishing());
	}
}

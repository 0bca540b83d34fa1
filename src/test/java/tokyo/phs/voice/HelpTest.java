/*
 * Tests Help, which shows HTML pages from the app's assets in a WebView. It checks paging that
 * wraps around three numbered pages, the index and button links, and text size. It also checks
 * which page each screen opens, and the guide shown on a first run. loaded calls the WebView
 * client's onPageFinished as a real load would, so Help updates its header before the test reads
 * it.
 */
package tokyo.phs.voice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class HelpTest extends AppTest {
	static final String ASSET = "file:///android_asset/";

	/** The page Help loaded last, as the WebView reports it when loading ends. */
	static String loaded(Help h) {
		WebView w = h.findViewById(R.id.webview);
		String url = shadowOf(w).getLastLoadedUrl();
		shadowOf(w).getWebViewClient().onPageFinished(w, url);
		// Strips the asset prefix so pages compare by file name.
		return url.substring(ASSET.length());
	}

	static String header(Help h) {
		return shown(h, R.id.Page) + "|" + shown(h, R.id.Title);
	}

	Help help(Activity from, String button) {
		press(from, button);
		return open(Help.class).get();
	}

	@Test public void helpFromTheMenuPagesWrapsSizesAndCloses() throws Exception {
		start(true);
		menu(5);
		Help h = open(Help.class).get();
		assertEquals("voice.htm", loaded(h));
		assertEquals("操作説明 1 /3| 音声認識入力", header(h));
		// Previous from page 1 wraps to page 3, font.htm, and next from there wraps back to page
		// 1.
		press(h, "前頁");
		assertEquals("font.htm", loaded(h));
		assertEquals("操作説明 3 /3| フォント", header(h));
		press(h, "次頁");
		assertEquals("voice.htm", loaded(h));
		press(h, "次頁");
		assertEquals("voicedic.htm", loaded(h));
		for (int i = 0; i < 10; i++) press(h, "大");
		assertEquals(24, G.hfsz);
		// Fifteen smaller presses stop at 12 after ten larger ones reached 24, so 12 is a lower
		// bound.
		for (int i = 0; i < 15; i++) press(h, "小");
		assertEquals(12, G.hfsz);
		press(h, "目次");
		assertEquals("helps.htm", loaded(h));
		assertEquals("操作説明 2 /3| 変換辞書", header(h));
		// The button link first goes to voice.htm, then to its botn anchor.
		press(h, "ﾎﾞﾀﾝ");
		assertEquals("voice.htm", loaded(h));
		press(h, "ﾎﾞﾀﾝ");
		assertEquals("voice.htm#botn", loaded(h));
		// The asset files themselves are checked: the index links to voicedic.htm, the others have
		// an h3 heading, and voice.htm has the botn anchor.
		for (String page : new String[] {"voice.htm", "voicedic.htm", "font.htm", "helps.htm"})
			try (InputStream in = app.getAssets().open(page)) {
				String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(page, page.equals("helps.htm") ? html.contains("href=\"voicedic.htm\"") : html.contains("<h3>"));
				if (page.equals("voice.htm")) assertTrue(html.contains("name=\"botn\""));
			}
		press(h, "閉じる");
		assertTrue(h.isFinishing());
	}

	@Test public void eachScreenOpensItsOwnPage() {
		start(true);
		menu(4);
		VoiceEnv env = open(VoiceEnv.class).get();
		assertEquals("voice.htm", loaded(help(env, "ヘルプ")));
		press(env, "フォント");
		assertEquals("font.htm", loaded(help(open(Font.class).get(), "ヘルプ")));
		menu(3);
		assertEquals("voicedic.htm", loaded(help(open(VoiceDic.class).get(), "ヘルプ")));
		menu(1);
		assertEquals("voice.htm", loaded(help(open(VoiceShare.class).get(), "ヘルプ")));
	}

	@Test public void firstRunGuideShowsTheIndexThenTheMessage() {
		start(false);
		// Drops the first-run Db intent so open finds Help.
		next();
		menu(5);
		Help h = open(Help.class).get();
		loaded(h);
		// After 3 s the guide switches to the index page, after 3 s more it opens a message, and
		// welflg is cleared.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals("helps.htm", loaded(h));
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(open(Db.class).get().getIntent().getStringExtra("Mesg").startsWith("これは操作説明(ﾍﾙﾌﾟ)です。"));
		assertFalse(G.welflg);
	}
}

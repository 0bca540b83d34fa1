/*
 * Tests the font download screen Fdwl against a local FontSite server whose root holds small zips
 * under FontZips. The app is pointed at the server through system properties, and Fdwl is reached
 * through the settings and Font screens. Downloads run on another thread, so tests poll until the
 * screen finishes before answering Font. A relay that delays the site's replies checks that a late
 * listing is ignored. The last test calls UnZip directly to check where extraction writes.
 */
package tokyo.phs.voice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import fontsite.FontSite;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class FdwlTest extends AppTest {
	/**
	 * Every entry gets the same four bytes; only entry names matter to these tests.
	 */
	static void zip(File zip, String... names) throws Exception {
		// Parent folders are made so nested paths such as FontZips/ can be written.
		zip.getParentFile().mkdirs();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String n : names) {
				z.putNextEntry(new ZipEntry(n));
				z.write(new byte[] {0, 1, 0, 0});
			}
		}
	}

	Fdwl download(int port) {
		// These properties stay set for any later test in the same JVM.
		System.setProperty("fdwl.host", "127.0.0.1");
		System.setProperty("fdwl.port", "" + port);
		start(true);
		// Menu 4 opens settings, its font button opens Font, whose download button opens Fdwl;
		// Font is kept in a field so results can be answered to it.
		menu(4);
		press(open(VoiceEnv.class).get(), "フォント");
		font = open(Font.class).get();
		press(font, "ﾀﾞｳﾝﾛｰﾄﾞ");
		return open(Fdwl.class).get();
	}

	Font font;

	/** Waits up to ten seconds for the download thread to close the screen. */
	static void downloaded(Fdwl dl) throws InterruptedException {
		// 100 tries of 100 ms with idling between, so posted UI work runs; on timeout it returns
		// quietly and later assertions fail.
		for (int i = 0; i < 100 && !dl.isFinishing(); i++) {
			Thread.sleep(100);
			idle();
		}
	}

	@Test public void checkedZipIsDownloadedUnzippedIntoFontsAndListed() throws Exception {
		// A temporary file's unique name is reused as a fresh directory.
		File site = File.createTempFile("site", "");
		site.delete();
		zip(new File(site, "FontZips/maru.zip"), "maru.ttf");
		zip(new File(site, "FontZips/kaku.zip"), "kaku.otf");
		FontSite server = new FontSite(site.getPath(), 0);
		try {
			Fdwl dl = download(server.port);
			LinearLayout list = dl.findViewById(R.id.ChkBox);
			assertEquals(2, list.getChildCount());
			// Index 0 is kaku.zip, so checking index 1 picks only maru.zip.
			assertEquals("kaku.zip", ((CheckBox) list.getChildAt(0)).getText().toString());
			((CheckBox) list.getChildAt(1)).setChecked(true);
			press(dl, "OK");
			downloaded(dl);
			// Only the checked zip is fetched; its font lands in fonts/ and the zip itself is not
			// kept.
			assertTrue(storage("fonts/maru.ttf").exists());
			assertFalse(storage("fonts/maru.zip").exists());
			assertFalse(storage("fonts/kaku.ttf").exists());
			answer(font, dl);
			assertEquals("  maru.ttf", shown(font, R.id.rb0));
			assertEquals("ダウンロード完了", toast());
			press(font, "ﾀﾞｳﾝﾛｰﾄﾞ");
			dl = open(Fdwl.class).get();
			// Removing the zip after it was listed makes the fetch fail, giving the failure toast.
			assertTrue(new File(site, "FontZips/kaku.zip").delete());	// gone from the site after the listing
			((CheckBox) ((LinearLayout) dl.findViewById(R.id.ChkBox)).getChildAt(0)).setChecked(true);
			press(dl, "OK");
			downloaded(dl);
			answer(font, dl);
			assertEquals("ﾀﾞｳﾝﾛｰﾄﾞ出来ませんでした。", toast());
			// Stopped inside the try and again in finally, so stop must tolerate a second call.
			server.server.stop();	// the next visit finds the site down
			press(font, "ﾀﾞｳﾝﾛｰﾄﾞ");
			dl = open(Fdwl.class).get();
			assertTrue(shown(dl, R.id.Mesg).startsWith("弊社ｻｲﾄに接続出来ません。"));
			press(dl, "OK");
			assertEquals("ﾌｫﾝﾄを選択してください。", toast());
		} finally {
			server.server.stop();
		}
	}

	@Test public void siteDownSaysItCannotConnectAndReadmeOpensTheWebViewer() throws Exception {
		int port;
		// Opening and closing a socket yields a free port with nothing listening, so connecting is
		// refused.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		Fdwl dl = download(port);
		assertTrue(shown(dl, R.id.Mesg).startsWith("弊社ｻｲﾄに接続出来ません。"));
		press(dl, "提供ﾌｫﾝﾄ説明");
		Web web = open(Web.class).get();
		String url = "http://www.vendor.example/sys/aboutFonts.htm";
		assertEquals(url, shown(web, R.id.Url));
		WebView view = web.findViewById(R.id.webview);
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
		String pdf = "http://www.vendor.example/sys/fonts.pdf";
		shadowOf(view).getDownloadListener().onDownloadStart(pdf, "", "", "application/pdf", 100);
		Intent it = next();
		assertEquals(Uri.parse(pdf), it.getData());
		assertEquals("application/pdf", it.getType());
		// From here a started intent that no activity resolves fails, so the second PDF gives the
		// no-app toast.
		shadowOf(app).checkActivities(true);	// no app here opens a PDF
		shadowOf(view).getDownloadListener().onDownloadStart(pdf, "", "", "application/pdf", 100);
		assertEquals("このﾌｧｲﾙを開けるｱﾌﾟﾘが在りません。", toast());
		// Twenty presses each way show this screen's size bounds: 18 at most and 7 at least.
		for (int i = 0; i < 20; i++) press(web, "大");
		assertEquals(18, G.hfsz);
		for (int i = 0; i < 20; i++) press(web, "小");
		assertEquals(7, G.hfsz);
		press(web, "閉じる");
		assertTrue(web.isFinishing());
	}

	/**
	 * Volatile because the relay thread sets it and the test thread polls it.
	 */
	static volatile boolean listed;

	/** A port that passes the site's replies on, each after a pause, as a slow line does. */
	static int slow(int port) throws Exception {
		ServerSocket line = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// One app connection and one site connection; the app-to-site direction is copied on
			// its own thread without delay.
			try (ServerSocket l = line; Socket app = l.accept(); Socket site = new Socket("127.0.0.1", port)) {
				new Thread(() -> {
					try { app.getInputStream().transferTo(site.getOutputStream()); } catch (Exception e) { }
				}).start();
				byte[] b = new byte[4096];
				for (int n; (n = site.getInputStream().read(b)) > 0; ) {
					// Each chunk from the site waits 600 ms, so the whole exchange outlasts the
					// app's wait, as the first assertion shows.
					Thread.sleep(600);
					app.getOutputStream().write(b, 0, n);
					// Seeing "226 " in a passed-on chunk is what the test takes as the listing
					// having reached the app.
					if (new String(b, 0, n).contains("226 ")) listed = true;
				}
			} catch (Exception e) { }
		}).start();
		return line.getLocalPort();
	}

	@Test public void aListingThatComesAfterTheWaitIsNotUsed() throws Exception {
		File site = File.createTempFile("site", "");
		site.delete();
		for (String z : new String[] {"a", "b", "c"}) zip(new File(site, "FontZips/" + z + ".zip"), z + ".ttf");
		FontSite server = new FontSite(site.getPath(), 0);
		try {
			Fdwl dl = download(slow(server.port));
			assertTrue(shown(dl, R.id.Mesg).startsWith("弊社ｻｲﾄに接続出来ません。"));
			// Waits for the late listing, then a bit longer, so OK is pressed after it arrived and
			// must still find nothing listed.
			for (int i = 0; i < 100 && !listed; i++) Thread.sleep(100);
			assertTrue(listed);
			Thread.sleep(300);
			press(dl, "OK");
			assertEquals("ﾌｫﾝﾄを選択してください。", toast());
		} finally {
			server.server.stop();
		}
	}

	@Test public void unzipWritesNothingOutsideTheFolderAndOnlyTextUnlessAll() throws Exception {
		File dir = storage("unzip");
		File zip = storage("z.zip");
		zip(zip, "../evil.ttf", "font.ttf", "read.txt");
		// With all false, unzip writes only the text entry and returns its name; unzipAll writes
		// the font too, neither writes the ../ entry, and a missing zip gives null.
		UnZip.all = false;
		assertEquals("read.txt", UnZip.unzip(null, zip.getPath(), dir.getPath()));
		assertTrue(new File(dir, "read.txt").exists());
		assertFalse(new File(dir, "font.ttf").exists());
		UnZip.unzipAll(null, zip.getPath(), dir.getPath());
		assertTrue(new File(dir, "font.ttf").exists());
		assertFalse(storage("evil.ttf").exists());
		assertNull(UnZip.unzip(null, storage("none.zip").getPath(), dir.getPath()));
	}
}

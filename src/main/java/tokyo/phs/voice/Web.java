/*
 * Shows, inside a WebView, the page whose address arrives in the intent extra URL, with JavaScript
 * enabled and links kept in the view. Text size lives in G.hfsz, kept between minsz and maxsz, and
 * changes one step at a time through the LARGE and LITTLE buttons or a two-finger pinch in
 * dispatchTouchEvent. Each change is applied through the shared webset. Downloads are handed to an
 * app that views their MIME type, and leaving the activity clears G.welflg.
 */
package tokyo.phs.voice;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

// ホームページの表示

public class Web extends Activity {
	WebView		web = null;
	TextView	urlt;
	boolean		multi = false;
	/**
	 * Finger distance in pixels at the current pinch baseline. It is set when a second pointer
	 * goes down and moves only when the size actually changes.
	 */
	int			fsdis;				// ピンチイン、ピンチアウトの指間距離
	static final int minsz = 7, defsz = 12, maxsz = 18;
	static long	hptime;
	static WebSettings	webset;

	@Override public void onCreate(Bundle sis) {
		if (!G.stbd)	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(sis);
		setContentView(R.layout.web);
		urlt = (TextView)findViewById(R.id.Url);
		web = (WebView)findViewById(R.id.webview);

		webset = web.getSettings();
		webset.setJavaScriptEnabled(true);
		web.setVerticalScrollbarOverlay(true);
		web.clearCache(true);

		webset = web.getSettings();
		// A stored size outside 7-18 is reset to 12 before it is applied.
		if (G.hfsz < minsz || maxsz < G.hfsz)
			G.hfsz = defsz;
		webset.setDefaultFontSize(G.hfsz);

		String uri = getIntent().getStringExtra("URL");
		urlt.setText(uri);
		web.loadUrl(uri);

		web.setWebViewClient(new WebViewClient() {});	// リンクを標準ブラウザで開かず WebView 内で表示

		// ダウンロード対象の MimeType を判別して適切に処理
		web.setDownloadListener(new DownloadListener() {
			@Override public void onDownloadStart(String url, String ua, String cd, String mt, long len) {
				Intent it = new Intent(Intent.ACTION_VIEW);
				it.setDataAndType(Uri.parse(url), mt);
				try {
					// If no installed app handles this URL and type, a toast is shown instead.
					startActivity(it);
				} catch (ActivityNotFoundException e) {
					M.Ctoast("このﾌｧｲﾙを開けるｱﾌﾟﾘが在りません。");
				}
			}
		});
	}

	public void LARGE (View v){if (G.hfsz < maxsz)
			{G.hfsz++; webset.setDefaultFontSize(G.hfsz);}}
	public void LITTLE(View v){if (G.hfsz > minsz)
			{G.hfsz--; webset.setDefaultFontSize(G.hfsz);}}

	public void GoBack(View v){web.goBack();}
	public void GoForw(View v){web.goForward();}

	public void Close(View v){
		opSecSave();
		finish();
	}

	@Override public void onBackPressed() {
		// Back first walks the page history; only when no history is left is the flag cleared and
		// the activity closed.
		if (web.canGoBack())	web.goBack();
		else {
			opSecSave();
			super.onBackPressed();
		}
	}

	void opSecSave(){
		G.welflg = false;
	}



	// 指の接触点が２のときピンチイン、ピンチアウトにより表示サイズを変える
	@Override public boolean dispatchTouchEvent(MotionEvent me) {
		int dis, cnt;
		int[] px = new int[2], py = new int[2];		// ２点までで良い

		switch (me.getAction() & MotionEvent.ACTION_MASK){
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP:
			multi = false;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			for (int ii = 0; ii < 2; ii++){		// ２点の座標取得
				px[ii] = (int)me.getX(ii);
				py[ii] = (int)me.getY(ii);
			}
			// The baseline is the straight-line distance between pointers 0 and 1; for example,
			// offsets of 120 and 160 give 200.
			dis = px[0]-px[1];
			int x2 = dis*dis;
			dis = py[0]-py[1];
			fsdis = (int)Math.sqrt(x2 + dis*dis);
			multi = true;
			break;

		case MotionEvent.ACTION_MOVE:
			if (multi){							// マルチタッチ
				cnt = me.getPointerCount();
				if (cnt != 2)				break;
				for (int ii = 0; ii < cnt; ii++){
					px[ii] = (int)me.getX(ii);
					py[ii] = (int)me.getY(ii);
				}
				x2 = px[0]-px[1];
				int disx = x2*x2;
				int disy = py[0]-py[1];
				dis = (int)Math.sqrt(disx + disy*disy) - fsdis;	// ２点間の距離移動量

				// Example: from a baseline of 200, a distance of 260 gives +60, which raises the
				// size by one and makes 260 the new baseline; a distance of 230 gives +30 and is
				// ignored.
				if (Math.abs(dis) < 50)		break;	// 数値が小さいと判断できない
				boolean fsset = false;
				if (dis > 0 && G.hfsz < maxsz)	// ズームイン
					{G.hfsz++; fsset = true;}
				if (dis < 0 && G.hfsz > minsz)	// ズームアウト
					{G.hfsz--; fsset = true;}
				// At a size limit fsset stays false, so the baseline is kept and further spreading
				// has no effect until the fingers move back.
				if (fsset){
					fsdis = (int)Math.sqrt(disx + disy*disy);	// 距離を更新
					webset.setDefaultFontSize(G.hfsz);
				}
			}
			break;
		}
		// The event is passed on in every case, so the WebView still scrolls and follows links
		// during pinches.
		return super.dispatchTouchEvent( me );
	}
}

/*
 * Shares the recognised text in G.vbf as plain text through the system share chooser. onCreate
 * proposes a subject, used as a file name, built from the start of the text. Send takes the
 * possibly edited name from the field and optionally converts line endings before sharing.
 */
package tokyo.phs.voice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

// 音声認識結果を共有送信

public class VoiceShare extends Activity {
	TextView titl;
	EditText name;
	/**
	 * Matches backslash, slash, colon, question mark, asterisk, double quote, angle brackets,
	 * pipe, CR, LF and tab.
	 */
	final String inhb = "[\\\\/:?*\"<>|\r\n\t]";		// ファイル名禁止文字

	@Override public void onCreate(Bundle sis) {
		if (!G.stbd)	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(sis);
		setContentView(R.layout.voice_share);

		titl  = (TextView)findViewById(R.id.Titl);
		name  = (EditText)findViewById(R.id.Name);
		titl.setText(Html.fromHtml("共有送信\n<small>先頭の20文字を抽出しました。ファイル名を決めて「送信」をタップしてください。"));
		int val = G.vbf.length();
		String tmp = G.vbf.substring(0, (val > 100) ? 100 : val ); // 取り出し文字数は100文字まで

		String inhb = "[\\\\/:?*\"<>|\r\n\t]";	// ファイル名禁止文字を置換
		// CR, LF, half-width spaces and full-width spaces are removed first, then forbidden
		// characters become underscores, and the result is cut to 20 characters. Example: Hello
		// world, a newline, then A:B becomes HelloworldA_B.
		tmp = tmp.replaceAll("\r", "").replaceAll("\n", "")
				 .replaceAll("　", "").replaceAll(" ", "")
				 .replaceAll(inhb, "_" );
		val = tmp.length();
		tmp = tmp.substring(0, (val > 20) ? 20 : val ); // ファイル名は20文字まで
		name.setText(tmp);
	}

	public void Send(View v){	// 共有送信ボタン
		ShareCompat.IntentBuilder iti = ShareCompat.IntentBuilder.from(this);
		iti.setChooserTitle("送り先アプリを選択");
		iti.setSubject(name.getText().toString());

		String xx = new String(G.vbf);
		// With G.crlf set, each LF becomes CR LF in the shared text only; G.vbf itself keeps its
		// LF line ends.
		iti.setText(G.crlf?xx.replaceAll("\n", "\r\n"):xx);// 改行コード変換が希望なら変換

		iti.setType("text/plain");
		iti.startChooser();
		finish();
	}

	public void Help(View v){
		Intent it = new Intent();
		it.setClassName(G.pack, G.pack+".Help");
		it.putExtra("ClassName", getClass().getName());
		startActivity(it);
	}

	public void Close(View v){ finish(); }
}

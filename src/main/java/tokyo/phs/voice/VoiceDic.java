/*
 * Edits the speech conversion dictionary. The dictionary is held in G's parallel arrays DicTalk
 * and DicInp, whose first DicCnt slots are in use. Add and Del both locate a word through find,
 * and listDsp redraws the list after each change. Closing, by button or back key, runs dicSave
 * before finish, which rewrites a tab-separated UTF-8 file under G.gsFold. dicLoad reads that file
 * back, replacing the held count.
 */
package tokyo.phs.voice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

// 変換辞書（発話語 → 入力文字）の登録・削除

public class VoiceDic extends Activity {
	TextView	titl, list;
	EditText	talk, inp;
	/**
	 * Starts with a slash because it is appended directly to G.gsFold.
	 */
	static final String DIC_FILE = "/voicedic.txt";	// G.gsFold 内のﾊﾞｯｸｱｯﾌﾟ（1行1組、タブ区切り）

	@Override public void onCreate(Bundle sis) {
		if (!G.stbd)	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(sis);
		setContentView(R.layout.voice_dic);

		titl = (TextView)findViewById(R.id.Titl);
		list = (TextView)findViewById(R.id.List);
		talk = (EditText)findViewById(R.id.Talk);
		inp  = (EditText)findViewById(R.id.Inp);
		titl.setText("変換辞書\n発話する語と入力する文字を登録してください。（￥n 改行、￥s 全角空白）");
		listDsp();
	}

	/**
	 * Rebuilds the whole text from the first DicCnt pairs, one line each with a trailing newline,
	 * so an empty dictionary shows nothing.
	 */
	void listDsp(){		// 登録一覧
		StringBuilder sb = new StringBuilder();
		for (int i=0; i < G.DicCnt; i++)
			sb.append(G.DicTalk[i]).append(" → ").append(G.DicInp[i]).append("\n");
		list.setText(sb);
	}

	/**
	 * Exact string equality over used slots only, so copies left past DicCnt by Del never match; t
	 * must not be null.
	 */
	static int find(String t){	// 発話語の位置、無ければ -1
		for (int i=0; i < G.DicCnt; i++)
			if (t.equals(G.DicTalk[i])) return i;
		return -1;
	}

	/**
	 * An existing word keeps its slot and only its text changes, so replacing works even when
	 * full. Example: with DicMax 100 and 100 pairs, re-adding a listed word succeeds but a new one
	 * is refused.
	 */
	public void Add(View v){	// 登録（同じ発話語は入力文字を置換）
		String t = talk.getText().toString(), s = inp.getText().toString();
		if (t.length() == 0 || s.length() == 0){
			M.Ctoast("発話語と入力文字を\n入れてください。");
			return;
		}
		int i = find(t);
		if (i < 0){
			if (G.DicCnt >= G.DicMax){
				M.Ctoast("登録数が上限の " + G.DicMax + " 組です。");
				return;
			}
			i = G.DicCnt++;
			G.DicTalk[i] = t;
		}
		G.DicInp[i] = s;
		listDsp();
	}

	public void Del(View v){	// 削除（後ろを詰める）
		int i = find(talk.getText().toString());
		if (i < 0){
			M.Ctoast("その発話語は\n登録されていません。");
			return;
		}
		// The count drops first so DicCnt-i is the number of later entries. Example: 5 pairs, i=1:
		// DicCnt becomes 4 and slots 2..4 move to 1..3 in order.
		G.DicCnt--;
		System.arraycopy(G.DicTalk, i+1, G.DicTalk, i, G.DicCnt-i);
		System.arraycopy(G.DicInp,  i+1, G.DicInp,  i, G.DicCnt-i);
		listDsp();
	}

	public void Help(View v){
		Intent it = new Intent();
		it.setClassName(G.pack, G.pack+".Help");
		it.putExtra("ClassName", getClass().getName());
		startActivity(it);
	}

	public void Close(View v){
		dicSave();
		finish();
	}

	@Override public void onBackPressed(){ Close(null); }

	static void dicSave(){		// ストレージへﾊﾞｯｸｱｯﾌﾟ
		new File(G.gsFold).mkdirs();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(G.gsFold + DIC_FILE), "UTF-8")){
			for (int i=0; i < G.DicCnt; i++)
				w.write(G.DicTalk[i] + "\t" + G.DicInp[i] + "\n");
		} catch (Exception e){
			M.Ctoast("辞書のﾊﾞｯｸｱｯﾌﾟに\n失敗しました。");
		}
	}

	static void dicLoad(Activity act){	// ﾊﾞｯｸｱｯﾌﾟが在れば読み込む
		File f = new File(G.gsFold + DIC_FILE);
		if (!f.exists()) return;
		int n = 0;
		try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))){
			String s;
			while (n < G.DicMax && (s = r.readLine()) != null){
				int p = s.indexOf('\t');
				// Skips a line with no tab (p = -1) or an empty word (p = 0) without using a slot.
				if (p < 1) continue;
				G.DicTalk[n] = s.substring(0, p);
				// Everything after the first tab is the text, further tabs and ￥ codes included.
				G.DicInp[n++] = s.substring(p + 1);
			}
		} catch (Exception e){
		}
		// Set after the loop, even after a read error, so pairs read so far are kept and older
		// entries beyond n leave the count.
		G.DicCnt = n;
	}
}

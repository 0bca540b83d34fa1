/*
 * Full-screen activity that previews a text or font file with G.vbf as sample text and lets the
 * user rename or delete that file. onCreate picks the mode and fills the static file, filef and
 * path fields that the other handlers share. Chg runs in two phases: first it opens the name
 * editor, then it checks the extension and renames. Deletion goes through a Db yes/no dialog whose
 * answer arrives in onActivityResult. Close either backs out of editing or finishes, and after a
 * rename or delete it returns the final path as Ftn.
 */
package tokyo.phs.voice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

// プレビュー処理 ------------------------------------
public class Pview extends Activity {

  static boolean chgflg; // 変更旗
  static int phase;           // 名変フェーズ
  String pvbuf = "";          // プレビューバッファ
  static String file;
  static boolean filef;       // falseならTTF
  static TextView path;
  static EditText name;
  private Button chg, del;
  String[] chgnm = {"名変", "書体(ﾌｫﾝﾄ)名変更"};

  @Override
  public void onCreate(Bundle savedInstanceState) {
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // 全画面
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pview);
    getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
      WindowManager.LayoutParams.MATCH_PARENT); // 全面表示にする

    // テキストのフォントを指定する
    path = (TextView) findViewById(R.id.Path);
    chg = (Button) findViewById(R.id.Chg);
    del = (Button) findViewById(R.id.Del);

    Intent i = getIntent();
    String ftn1 = i.getStringExtra("Path");
    file = i.getStringExtra("Font");
    // A Font extra of three or more characters selects font mode; otherwise the Path extra is
    // shown as a text file.
    if (file != null && file.length() >= 3) filef = false; // ＴＴＦ
    else {
      file = ftn1;
      filef = true;                 // テキスト
    }
    path.setText(file);
    Typeface tfc = filef ? null : Typeface.createFromFile(file); // テキストは標準書体
    TextView textView = (TextView) findViewById(R.id.Text);
    textView.setTypeface(tfc);
    textView.setText(G.vbf);
    phase = 0;
    chgflg = false; // 変更旗の下り
  }


  // 名変更実行
  public void Chg(View v) {
    switch (phase) {
      case 0: // 最初
        name = (EditText) findViewById(R.id.Name);
        name.setVisibility(View.VISIBLE); // 見せる
        name.requestFocus();
        if (filef) del.setVisibility(View.GONE);

        // Starts just past the last slash, so "/sdcard/fonts/a.ttf" gives "a.ttf".
        int kp = file.lastIndexOf("/");
        if (kp < 0) kp = 0;
        else kp++;
        name.setText(file.substring(kp));

        int len = file.substring(kp).length();
        // The cursor goes before the extension, at 1 in "a.ttf", or at the end when there is no
        // dot.
        int lp = file.substring(kp).lastIndexOf(".");
        if (lp < 0) lp = len;
        name.setSelection(lp); // カーソル移動
        chg.setText("名変実行");
        phase = 1;
        break;
      default:
        String ftn = name.getText().toString(); // 変更後の名前
        if (filef) { // テキスト
          // The check only needs .txt or .tex to occur somewhere in the name, not at its end.
          if (ftn.lastIndexOf(".txt") < 0 && ftn.lastIndexOf(".tex") < 0) {
            M.Ctoast("ﾃｷｽﾄ拡張子「.txtか.tex」\nを付けてください。");
            return;
          }
        } else { // ＴＴＦ
          if (ftn.lastIndexOf(".ttf") < 0 && ftn.lastIndexOf(".otf") < 0) {
            M.Ctoast("ﾌｫﾝﾄ拡張子「.ttfか.otf」\nを付けてください。");
            return;
          }
        }
        name.setVisibility(View.GONE); // 消す
        File ofile = new File(file);
        kp = file.lastIndexOf("/");
        if (kp < 0) kp = 0;
        else kp++;
        file = file.substring(0, kp) + ftn; // 変更後名

        // Shows the path from "fonts/" on, so "/sdcard/fonts/b.ttf" shows "fonts/b.ttf"; without
        // "/fonts" the whole path is shown.
        int kp2 = file.lastIndexOf("/fonts");
        if (kp2 < 0) kp2 = 0;
        else kp2 += 1; // /を外す
        path.setText(file.substring(kp2));
        File nfile = new File(file);
        // An existing file of the new name is kept, and a failed rename keeps the old path.
        boolean done = !nfile.exists() && ofile.renameTo(nfile);
        // On failure file points back at the old name, so a later delete or Close uses the file
        // that still exists.
        if (!done) path.setText(file = ofile.getPath());
        M.Ctoast(done ? "変更しました。" : "変更出来ませんでした。");
        chg.setText(chgnm[filef ? 0 : 1]);
        phase = 0;
        if (done) chgflg = true; // 変更済
        break;
    }
  }

  // 削除
  public void Del(View v) {
    // Num 0 marks this question for the check in onActivityResult.
    M.yesNoDB(this, 0, Pview.file + "\nを削除しますか？");
  }

  // del YESNO from Db YESNO
  @Override
  protected void onActivityResult(int reqCode, int resCode, Intent dat) {
    super.onActivityResult(reqCode, resCode, dat);
    if (reqCode == R.integer.YESNO_REQUEST) {
      if (resCode == RESULT_OK) {
        if (dat.getIntExtra("Num", -1) == 0) { // 0=delYes
          // ファイル削除
          new File(Pview.file).delete();
          M.Ctoast("削除しました。");
          chgflg = true; // Font lists again on Close
        }
      }
    }
  }

  // Close  閉じる
  public void Close(View v) {
    switch (phase) {
      case 0:
        G.welflg = false;
        if (chgflg) { // 名変て有
          Intent i = new Intent();
          i.putExtra("Ftn", file);
          // A result is set only after a rename or a delete.
          setResult(RESULT_OK, i);
        }
        Pview.this.finish();
        break;
      default:
        // Restores the Del button that phase 0 of Chg hid for text files.
        if (filef) {
          del.setVisibility(View.VISIBLE);
        }
        chg.setText(chgnm[filef ? 0 : 1]);
        name.setVisibility(View.GONE);
        phase = 0;
        break;
    }
  }

  @Override // GO_BACK
  public void onBackPressed() {
    // Pressing back while renaming only leaves the editor; a second back closes the screen.
    Close(null);
  }
}

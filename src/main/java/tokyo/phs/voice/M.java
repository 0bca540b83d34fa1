/*
 * Holds the app's shared helpers. init_proc fills globals in G (display dpi, package name,
 * paid-state flag, typeface) and inflates the custom toast layout that Ctoast needs, and exit_proc
 * saves the globals again. The dialog helpers each start the package's Db activity with extras,
 * and the YES variants ask for a result under YESNO_REQUEST. Static fields keep state across
 * calls: the toast view, the last window and sleep setting for keepScreen, and a ring of ten
 * strings for comma.
 */
package tokyo.phs.voice;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class M {
  /**
   * Next slot of nbf that comma writes, cycling from 0 to 9.
   */
  static int bc;
  static String[] nbf = new String[10];
  static Window win_sv = null;
  static boolean sleep_sv = false;
  public static Activity ac; // アクティビティ

  static Toast CtToast; // Ctoast用
  static View CtLayout;
  static TextView CtText;

  // 初期設定　----------------
  public void init_proc(Activity act) {
    ((Globals) act.getApplication()).GlobalsAllInit(-1);
    // A density of 2.0 gives 320.
    G.dpi = (int) (160.0f *
      act.getResources().getDisplayMetrics().density);

    G.pack = act.getPackageName(); // パッケージ名

    // Ctoast用
    CtLayout = act.getLayoutInflater().inflate(R.layout.toast, null);
    CtText = (TextView) CtLayout.findViewById(R.id.text);

    G.free = false;
    // G.free becomes true only when a file named by keyGen exists under G.keypath.
    String keyfil = G.keyGen(act);
    if (new File(G.keypath + keyfil).exists())
      G.free = true; // 無課金

    // ＴＴＦフォント設定
    typfSet(act);
  }

  public void exit_proc(Activity act) { // GONE時
    ((Globals) act.getApplication()).GlobalsAllSave(-1);
  }

  public static String getCn(ComponentName cn) { // クラス名を取り出す
    String cl = "M";
    if (cn != null) {
      cl = cn.getClassName();
      // For "a.b.Main" this returns "Main"; a null name gives "M".
      cl = cl.substring((cl.lastIndexOf('.') + 1));
    }
    return cl;
  }

  // dbActivity -------------------
  public static void mesgDB(Activity act, String msg) { // メッセージ表示
    Intent i = new Intent();
    i.setClassName(G.pack, G.pack + ".Db");
    i.putExtra("Mesg", msg);
    act.startActivity(i);
  }

  public static void mesgDB(int ypos, Activity act, String msg) { // メッセージ表示
    Intent i = new Intent();
    i.setClassName(G.pack, G.pack + ".Db");
    i.putExtra("Mesg", msg).putExtra("Ypos", ypos);
    act.startActivity(i);
  }

  public static void yesDB(Activity act, int num, String msg) { // YES
    Intent i = new Intent();
    i.setClassName(G.pack, G.pack + ".Db");
    i.putExtra("Num", num).putExtra("Mesg", msg);
    // The reply reaches the caller's onActivityResult, where Num tells which question was
    // answered.
    act.startActivityForResult(i, R.integer.YESNO_REQUEST);
  }

  public static void yesNoDB(Activity act, int num, String msg) { // YESNO
    Intent i = new Intent();
    i.setClassName(G.pack, G.pack + ".Db");
    i.putExtra("YN", true).putExtra("Num", num).putExtra("Mesg", msg);
    act.startActivityForResult(i, R.integer.YESNO_REQUEST);
  }

  static void keepScreen(Window window) { // スリープさせるか
    // Flags change only when the window or G.slep differs from the last call, so repeated calls
    // with the same pair do nothing.
    if (window != win_sv || G.slep != sleep_sv) {
      if (G.slep) window.addFlags(WindowManager.LayoutParams.
        FLAG_KEEP_SCREEN_ON);
      else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      win_sv = window;
      sleep_sv = G.slep;
    }
  }

  // 短時間表示用メッセージ
  public static void Ctoast(String msg) {
    if (CtToast != null) {
      CtToast.cancel();
      CtToast = null;
    } else {
      // Returns without showing anything until init_proc has inflated the layout.
      if (CtText == null) return;
      CtText.setText(msg);
      // A message of 8 characters gives LENGTH_SHORT, and one of 10 gives LENGTH_LONG.
      int du = msg.length() < 10 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
      try {
        CtToast = Toast.makeText(ac, "", du);
        CtToast.setView(CtLayout);
        CtToast.show();
        CtToast = null;
      } catch (Exception e) {
      }
    }
  }

  public static void typfSet(Activity act) { // TTFセット
    // A path of four characters or fewer counts as no font and leaves the default typeface.
    if (G.font.length() > 4) {
      if (new File(G.font).exists()) {
        try {
          G.typf = Typeface.createFromFile(G.font);
        } catch (Exception e) {
          G.typf = null;
        }
      } else {
        // The missing font is reported and its path cleared, so a later call with the cleared path
        // does not warn again.
        M.mesgDB(act, "設定されていたフォント\n" + G.font +
          "\nが見付かりません。\nフォント設定をやり直してください。");
        G.font = ""; // 旧フォント消去
        G.typf = null;
      }
    } else G.typf = null;
  }

  // 3桁カンマ区切り（10個の循環バッファに保持）
  static String comma(int num) {
    if (num < 1000) {
      nbf[bc] = String.format("%d", num);
    } else if (num < 1000000) {
      nbf[bc] = String.format("%d,%03d", num / 1000, num % 1000);
    } else {
      // 1234567 gives "1,234,567".
      nbf[bc] = String.format("%d,%03d,%03d", num / 1000000, num % 1000000 / 1000, num % 1000);
    }
    // The returned string stays in nbf until ten more calls overwrite its slot, so up to ten
    // results can be used together.
    int ix = bc++;
    if (bc > 9) bc = 0;
    return nbf[ix];
  }

  static String zipOpe(String kfile, String zfile) { // 解凍は行わず zfile をそのまま返す
    // kfile plays no part; zfile comes back as given.
    return zfile;
  }
}

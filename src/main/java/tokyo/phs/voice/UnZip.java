/*
 * Extracts a ZIP archive under a target folder, reading entry names as Windows-31J, and returns
 * the name of the first extracted .txt entry, or null on failure. unzip writes only .txt files
 * unless the static all flag is set. unzipAll sets that flag, and it stays true for later unzip
 * calls.
 */
package tokyo.phs.voice;

import android.app.Activity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class UnZip {

  static boolean all = false;

  // Zip ファイルを指定された親ディレクトリに展開する
  public static String unzipAll(Activity act, String zipFileName, String extPlace) {
    all=true;
      return unzip(act, zipFileName, extPlace);
  }

  public static String unzip(Activity act, String zipFileName, String extPlace) {
    int n = 0;
    // Holds at most 1000 entries. A directory entry, or one not extracted, leaves its slot null.
    String[] nzlst = new String[1000];
    ZipFile zip = null;
    String kfname = null;
    try {
      zip = new ZipFile(zipFileName, "Windows-31J"); // jp対応
      Enumeration<ZipArchiveEntry> entries = zip.getEntries();
      while (entries.hasMoreElements()) {
        ZipArchiveEntry entry = entries.nextElement();
        File efile = new File(extPlace); // 解凍先
        File outfile = new File(efile.getAbsolutePath(), entry.getName());
        // 解凍先の外を指すエントリは書き出さない
        boolean inside = outfile.getCanonicalPath()
          .startsWith(efile.getCanonicalPath() + File.separator);
        if (entry.isDirectory()) {
          if (inside) outfile.mkdir();
        } else {
          // n counts every entry, directories included, so a 1001st entry overflows nzlst and the
          // catch below returns null.
          nzlst[n] = entry.getName();
          // allでなければtxt以外は展開しない
          if (inside && (all || nzlst[n].toLowerCase().endsWith(".txt"))) {
            // 書き出し先ファイル
            BufferedInputStream in =
              new BufferedInputStream(zip.getInputStream(entry));
            if (!outfile.getParentFile().exists()) {
              outfile.getParentFile().mkdirs();
            }
            BufferedOutputStream out =
              new BufferedOutputStream(new FileOutputStream(outfile));
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
              out.write(buf, 0, len);
            }
            try {
              out.close();
            } catch (Exception e) {
            }
            try {
              in.close();
            } catch (Exception e) {
            }
          } else nzlst[n] = null; // 展開しなかった
        }
        C.l(n + " " + nzlst[n]);
        n++;
      }
      C.l("解凍処理成功！！");
      int nn = 0;
      // With entries "d/" and "d/a.txt", n is 2, slot 0 is null and nn becomes 1. With one entry,
      // or when no .txt is found, nn stays 0 and slot 0 is returned as it is, possibly null.
      if (n > 1) {
        for (int i = 0; i < n; i++) { // txtを１個検出したら十分
          if (nzlst[i] != null && nzlst[i].toLowerCase().endsWith(".txt")) {
            nn=i;
            break; // 見つかったので終わり
          }
        }
        // Set only when more than one entry was seen.
        G.zipMsg =
          "解凍ﾌｧｲﾙ数は" + n + "です。\n" + "先頭のﾃｷｽﾄﾌｧｲﾙ、\n" + nzlst[nn] + "\nを表示します。";
      }
      kfname = nzlst[nn];
    } catch (Exception ee) {
      C.l("解凍処理失敗");
    } finally {
      try {
        // zip is still null if opening failed; the resulting exception is ignored.
        zip.close();
      } catch (Exception ee) {
      }
    }
    return kfname;
  }
}

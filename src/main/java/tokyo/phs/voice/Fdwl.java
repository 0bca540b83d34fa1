/*
 * Lists the .zip files in one FTP folder, shows a checkbox per file, and downloads one or two
 * chosen files into the external-storage fonts folder, unzipping each and then deleting the zip.
 * The static FTPClient that getFontList's worker logs in is reused by OK's download thread and
 * disconnected by Close. flist and cb are index-aligned; the download thread reports each index to
 * handler, and -1 when done.
 */
package tokyo.phs.voice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class Fdwl extends Activity {
	static final int FTMAX = 100;

	static Activity ac;
	static ProgressDialog prgDlg;
	static FTPClient ftp;
	static String fpath;
	static int fnMax;
	static String[] flist = new String[FTMAX];
	static CheckBox[] cb = new CheckBox[FTMAX];
	static String fname;
	final String SITE_URL="vendor.example";
	final String SITE_ID="anonymous";
	final String SITE_PASS="aaa@vendor.example";
	final String SITE_FOLD = "FontZips";
	TextView title,mesg;
	boolean getFontRet, dwlErr;
	WebView web = null;
	/**
	 * Created on the UI thread, so handleMessage runs there; what holds a flist index during
	 * downloads, or -1 once all selected files are done.
	 */
	private Handler handler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
        	prgDlg.setMessage("ダウンロード中：01234567");
        	int r = msg.what;
        	if(r==-1){
        		prgDlg.dismiss();
        		Intent it=new Intent();
        		if (dwlErr) M.Ctoast("ﾀﾞｳﾝﾛｰﾄﾞ出来ませんでした。");
        		else setResult(Activity.RESULT_OK,it);
        		Close(null);
        	}
        	else {
    			prgDlg.setTitle(flist[r]+"\n"+"ﾀﾞｳﾝﾛｰﾄﾞ中");
        	}
          }
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fdwl);
		title = (TextView)findViewById(R.id.Title);
		mesg = (TextView)findViewById(R.id.Mesg);
		ac = this;

		// The path is normalized to end in a slash first, so "/storage/emulated/0" becomes
		// "/storage/emulated/0/fonts/".
		fpath = Environment.getExternalStorageDirectory().getAbsolutePath();
		if(!fpath.endsWith("/")){
			fpath = fpath+"/";
		}
		fpath+="fonts/";
		// getFontList blocks this UI thread for up to about three seconds.
		if(getFontList()==true){
			// ソート
			for (int i = 0; i < fnMax - 1; i++) {
				for (int j = fnMax - 1; j > i; j--) {
					if (flist[j].toLowerCase().compareTo(flist[j-1].toLowerCase()) < 0) {
						String t = flist[j];
						flist[j] = flist[j - 1];
						flist[j - 1] = t;
					}
				}
			}
			LinearLayout layout = (LinearLayout) findViewById(R.id.ChkBox);
			for(int i=0;i<fnMax;i++){
				cb[i]=new CheckBox(this,null,R.attr.CheckBoxStyle);
				cb[i].setText(flist[i]);
				cb[i].setTextSize(17.0f);
				layout.addView(cb[i]);
			}
			title.setText("文字ﾌｫﾝﾄﾀﾞｳﾝﾛｰﾄﾞ "+Fdwl.fnMax+" 在庫");
			mesg.setText(""
					+"ﾀﾞｳﾝﾛｰﾄﾞﾌｫﾝﾄは使用許諾条件が在ります。"
					+"下の「提供ﾌｫﾝﾄ説明」を必ずお読みください。"
					);
		}
		else {
			mesg.setText("弊社ｻｲﾄに接続出来ません。通信状況をお確かめください。");
		}
	}

	/**
	 * Network work runs on a worker thread because Android forbids it on the UI thread; the caller
	 * waits at most three seconds, then interrupts the worker and returns whatever was published
	 * by then.
	 */
	boolean getFontList() {
		// ダウンロードするファイル一覧を取得
		getFontRet=false;
		fnMax = 0;
		Thread t=new Thread(
				new Runnable() {
					@Override
					public void run() {
						ftp = new FTPClient();
						C.l(ftp+"");
						ftp.setDefaultTimeout(3*1000);
						try {
							// Host and port come from the fdwl.host and fdwl.port system
							// properties when set, otherwise SITE_URL and 21; a failed connect
							// falls through to the reply-code check below.
							ftp.connect(System.getProperty("fdwl.host", SITE_URL), Integer.getInteger("fdwl.port", 21));
						} catch (SocketException e1) {
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						if (FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
							C.l("接続OK ");
							try {
								ftp.setSoTimeout(2*1000);
								boolean success=ftp.login(SITE_ID,SITE_PASS) ;
								if(success==false){
									C.l("FTP認証エラー ReplyCode="+ftp.getReplyCode());
								}
								else {
									C.l("認証OK");
									// Binary mode keeps the zip bytes unchanged, and passive mode
									// makes the client open the data connection itself.
									ftp.setFileType(FTP.BINARY_FILE_TYPE);
							        // データ転送モードをパッシブモードに設定
								    ftp.enterLocalPassiveMode();
								    ftp.setDataTimeout(2*1000);
									if(ftp.changeWorkingDirectory(SITE_FOLD)==false){
										C.l("Failed changeWorkingDirectory()");
									}
									else {
										FTPFile[] fs = ftp.listFiles();
										if (fs == null) {
											C.l("Failed listFiles() ReplyCode="+ftp.getReplyCode());
										}
										else{
											int n = 0;
											for (FTPFile ff : fs) {
										    	String fn = ff.getName();
										    	int l = fn.length();
										    	if(l>3){
											    	if(fn.endsWith(".zip")){
											    		flist[n++] = fn;
											    	}
										    	}
											}
											C.l("ファイル数 " + n);
											synchronized (Fdwl.this) {	// 待ち切れた後の一覧は使わない
												if (!Thread.currentThread().isInterrupted()) {
													fnMax = n;
											    	getFontRet=true;
												}
											}
										}
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						else {
							C.l("connection failed");
						}
					}
				});
		t.start();
		try {
			t.join(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Interrupting under the same lock the worker takes means the worker either published
		// before this point or will see the interrupt and discard its list; a listing finishing at
		// 3.5 seconds is therefore ignored and false is returned.
		synchronized (this) {
			t.interrupt();
			return(getFontRet);
		}
	}

	public void Readme(View v) {
		Intent it = new Intent();
		it.setClassName(G.pack, G.pack + ".Web");
		it.putExtra("URL", "http://www.vendor.example/sys/aboutFonts.htm");
		startActivity(it);
	}

	public void OK(View view) {
		int cnt=0;
		for(int l=0;l<fnMax;l++){
			if(cb[l].isChecked()==true){
				cnt++;
			}
		}
		// One or two checked files are accepted; none, or three or more, are rejected with a toast
		// before any dialog appears.
		if(cnt==0){
			M.Ctoast("ﾌｫﾝﾄを選択してください。");
			return;
		}
		else if(cnt>2){
			M.Ctoast("一度に2ﾌｫﾝﾄ以上は\nﾀﾞｳﾝﾛｰﾄﾞ出来ません。");
			return;
		}
		// ダイアログ表示
		prgDlg = new ProgressDialog(this);
		prgDlg.setTitle("ダウンロード中");
		prgDlg.setIndeterminate(false);
		prgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		prgDlg.show();

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				for (int l = 0; l < fnMax; l++) {
					if (cb[l].isChecked() == true) {
						handler.sendEmptyMessage(l);
						String lname=fpath+flist[l];
						FileOutputStream fos = null;
						try {
							C.l(lname);
							// If the file cannot be opened, fos stays null and any exception from
							// retrieveFile is swallowed, which leaves ok false.
							fos = new FileOutputStream(lname);
						} catch (FileNotFoundException e1) {
							e1.printStackTrace();
						}
						try {
							boolean ok = false;
							try{
								ok = ftp.retrieveFile(flist[l], fos);
							}
							catch (Exception e) {
							}
							if (fos != null) {
								fos.close();
							}
							File f=new File(lname);
							// Success needs both a true transfer and a non-empty file; only then
							// is the zip unpacked into fpath, G.zipMsg cleared and the zip
							// deleted, while a failed zip stays on disk.
							if(ok && f.length()>0){
								UnZip.unzipAll(ac, lname, fpath);
								// 正常に終わったのでメッセージ消去
								G.zipMsg = "";
								// zipを消去
								f.delete();
							}
							else{
								C.l(lname+"\nDWL失敗");
								dwlErr = true;
							}
						} catch (IOException e) {
							e.printStackTrace();
							dwlErr = true;
						}
					}
				}
				// Sent after every selected file has been tried, even when some failed, because
				// dwlErr accumulates across files.
				handler.sendEmptyMessage(-1);
			}
		});
    	t.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shared by the handler, the back key and the close button; disconnects the static FTP
	 * connection if one was created.
	 */
	public void Close(View v) {
		if(ftp!=null){
			try {
				ftp.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		Close(null);
	}
}

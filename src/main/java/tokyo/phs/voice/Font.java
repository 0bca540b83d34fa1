/*
 * Lists up to 15 .ttf/.otf files found under the external-storage "fonts" folder and its
 * subfolders, newest first, as radio buttons, and lets the user preview, delete, download or pick
 * one for the current environment. onCreate builds the folder path, then fontList runs foldSearch,
 * which drives _foldSearch over an explicit directory stack to fill the parallel flist and fold
 * arrays. Every button handler indexes those arrays by the checked radio position. Preview, delete
 * confirmation and download all finish in onActivityResult, which rebuilds the list.
 */
package tokyo.phs.voice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;

public class Font extends Activity 
{
	/**
	 * flist and fold are parallel: entry i is a found font file and its directory path ending in
	 * "/", so fold[i] + flist[i].getName() is the full path.
	 */
	File[] flist = new File[15];
	String[] fold = new String[15];
	File folder;
	final static int FTMAX = 15;
	RadioButton[] rb = new RadioButton[FTMAX];
	String fpath, delfn;
	static int lcnt, ftMax;

	/**
	 * _level is the current depth of the directory walk; _lvpt holds each depth's path and _lvst
	 * the listing index to resume from at that depth.
	 */
	int _level;
	int _FMAX = 5000;
	int _LMAX = 100;
	File _fl[] = new File[_FMAX];
	int level[] = new int[_FMAX];
	String _lvpt[] = new String[_LMAX];
	int _lvst[] = new int[_LMAX];


	@Override
	public void onCreate(Bundle bundle) 
	{
		// The full-screen flag is added only when G.stbd is false, before the layout is set.
		if (!G.stbd){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		super.onCreate(bundle);
		setContentView(R.layout.font);
		setTitle("フォント設定");
		
		fpath = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (!fpath.endsWith("/")) fpath += "/";
		fpath += "fonts";

		File f = new File(fpath);
		// Creates the folder on first use so the scan has a directory to list.
		if (!f.exists()) {
			f.mkdir();
			M.Ctoast("書体(ﾌｫﾝﾄ)ﾌｫﾙﾀﾞ作成 ");
			}
		folder = new File(fpath);
		fontList(G.font);
	}
	
	
	void fontList(String defFont)
	{
		ftMax = foldSearch();
		
		// newest files first
		long ltm;
		// Bubble sort on lastModified in descending order; fold is swapped together with flist so
		// each path stays with its file.
		for (int j=0; j < ftMax-1; j++){
			for (int k=ftMax-1; k > j; k--){
				ltm = flist[k].lastModified();
				if (ltm > flist[k-1].lastModified()){
					File ff = flist[k];
					flist[k] = flist[k-1];
					flist[k-1] = ff;
					String ss = fold[k];
					fold[k] = fold[k-1];
					fold[k-1] = ss;
					}
				}
			}
		
		int id; 
		for (int i=0; i < FTMAX; i++){
			// Buttons are looked up by the resource names rb0 to rb14, so the layout must define
			// all 15.
			id = getResources().getIdentifier("rb"+ i, "id", G.pack);
			rb[i] = (RadioButton) findViewById(id);
			
			if (i < ftMax){
				String ftn = flist[i].getName();
				String prif = "";
				
				// The prefix lists the 1-based numbers of environments whose saved font ends with
				// this file name; e.g. with G.fonts[0] ending in "a.ttf" the label is "1 a.ttf",
				// and with no match a blank is used so labels stay aligned.
				for (int k=0; k < G.EvMax; k++){
					if (G.fonts[k] != null && G.fonts[k].endsWith(ftn)) prif += (k + 1); 
					}
				if (prif.length() == 0) prif = " ";
				rb[i].setText(prif + " " + ftn);
				rb[i].setEnabled(true);
				// Matching uses endsWith, so passing "" leaves every button unchecked.
				if (defFont.endsWith(flist[i].getName()))
					rb[i].setChecked(true);
				else
					rb[i].setChecked(false);
				}
			else {
				rb[i].setText("未登録");
				rb[i].setEnabled(false);
				}
			}
	    TextView tv = (TextView) findViewById(R.id.Str);
	    tv.setText("環境" + (G.Ev + 1) + " 書体(ﾌｫﾝﾄ) " + ftMax + "/" + FTMAX);
	    
	    G.ftCnt = ftMax;
	}

	
	// Walks fpath depth-first without recursion; _lvpt and _lvst keep each level's path and resume index
    int foldSearch()
    {
		// Clears the stack, seeds depth 0 with fpath, and calls _foldSearch until it reports that
		// the walk is done or 15 fonts are found.
		for (int i=0; i < _LMAX; i++){
			_lvst[i] = 0;
			_lvpt[i] = "";
			}
		_level = 0;
		lcnt = 0;
		_lvpt[_level] = fpath;
		while(!_foldSearch(_lvpt[_level])) ;

		return lcnt;
    }
	
	
    /**
     * Scans one directory from its saved resume index and returns false to make foldSearch call
     * again with _lvpt[_level], which is either a newly pushed subfolder or the parent to resume.
     * Example: fonts listing a.ttf, sub/ (holding c.ttf) and b.otf in that order adds a.ttf,
     * pushes sub with fonts resuming at 2, adds c.ttf, pops, then adds b.otf and returns true at
     * depth 0.
     */
    boolean _foldSearch(String dirStr)
    {
		_fl = new File(dirStr).listFiles();
		int flen = 0;
		if (_fl != null) flen = _fl.length;
		boolean fend = false;
		
		if (flen > 0){
			if (flen >= _FMAX)
				flen = _FMAX;

			for (int i = _lvst[_level]; i < flen; i++){
				if (_fl[i].isFile()){
					String fn = _fl[i].getName();
					// The extension is matched anywhere in the name and is case-sensitive, so
					// "A.TTF" is skipped and "x.ttf.bak" is taken.
					if (fn.lastIndexOf(".ttf") > -1 || fn.lastIndexOf(".otf") > -1){
						flist[lcnt] = _fl[i];
						fold[lcnt] = dirStr + "/";
						level[lcnt] = _level;
						lcnt++;
						// Stops once all 15 slots are filled; the rest of the tree is not scanned.
						if (lcnt >= FTMAX){
							fend = true;
							break;
							}
						}	
					}
				else {
					// Saves where to resume in this directory (the entry after the subfolder)
					// before descending.
					_lvpt[_level] = dirStr;
					_lvst[_level] = i + 1;
					_level++;
					_lvpt[_level] = dirStr + "/" + _fl[i].getName();
					_lvst[_level] = 0;
					return fend;
					}
				}
			}

		// When the directory is exhausted, the walk returns to the parent; at the root it is done.
		if (_level > 0)
			_level--;
		else
			fend = true;
		
    	return fend;
    }
	
	
	private int rbCheck()
	{	
		// Only the first ftMax buttons can hold a font; returns the first checked index, or -1
		// when none is checked.
		for (int i=0; i < ftMax; i++)
		{
			if (rb[i].isChecked())
				return i;
		}
		return -1;
	}

	public void DownL(View v)
	{
		Intent it = new Intent();
		it.setClassName(G.pack, G.pack + ".Fdwl");
		// The result arrives in onActivityResult under DWL_REQUEST, where the list is rebuilt.
		startActivityForResult(it, R.integer.DWL_REQUEST);
	}
	
	public void Pview(View v)
	{
		int ftn = rbCheck();
		if (ftn > -1){
			String font = fold[ftn] + flist[ftn].getName();
			C.l(font);
			// A font that fails to load is not previewed; the preview returns the chosen name as
			// "Ftn", which becomes the checked font when re-listing.
			if (fontTest(font)){
				Intent it = new Intent();
				it.setClassName(G.pack, G.pack + ".Pview");
				it.putExtra("Font", font);
				startActivityForResult(it, R.integer.FONT_REQUEST);
				}
			}
	}
	
	public void Del(View v)
	{
		int ftn = rbCheck();
		if (ftn > -1){
			// The path is kept in delfn because the file is removed later, in onActivityResult,
			// when the confirmation returns with Num 0.
			delfn = fold[ftn] + flist[ftn].getName();
			M.yesNoDB(this, 0, delfn + "\nを削除しますか？");
			}
	}
	
	
	boolean fontTest(String fn)
	{
		boolean fok = false;
		
		// Paths of three characters or fewer are rejected without a load attempt; any exception
		// from Typeface.createFromFile counts as failure.
		if (fn != null && fn.length() > 3){
			Typeface typf = null;
			try{
				typf = Typeface.createFromFile(fn);
				if (typf != null){
					fok = true;
					}
				}
			catch(Exception e){
				}
			}
		
		if (!fok) {
			M.Ctoast("この書体(ﾌｫﾝﾄ)は\n使用出来ません。");
			}		
		return fok;
	}

	
	public void OK(View v)
	{
		int ftn = rbCheck();
		if (ftn > -1){
			// Unless G.free is set, only the first G.ftLmt (3) entries of the newest-first list
			// may be chosen; e.g. index 3 is refused, and the early return keeps the screen open.
			if (!G.free && ftn >= G.ftLmt){
				M.mesgDB(this, ""
	+ "試用中は先頭の" + G.ftLmt + "書体(ﾌｫﾝﾄ)のみ選択可能です。\n"
	+ "『原起動画面の『制限解除Key購入』ﾎﾞﾀﾝからご購入して頂きますと"
	+ "全ての書体(ﾌｫﾝﾄ)が選択可能になります。"
					);
				return;
				}
			String font = fold[ftn] + flist[ftn].getName();
			// Stores the path both as the current font and in this environment's slot
			// G.fonts[G.Ev], then loads the Typeface.
			if (fontTest(font)){
				G.font = font;
				G.fonts[G.Ev] = G.font;
				G.typf = Typeface.createFromFile(G.font);
				}
			}
		finish();
	}
	
	
	public void Close(View v)
	{
		finish();
	}
	
	@Override
	public void onBackPressed() 
	{
		Close(null);
	}	

	public void Help(View v)
	{
		Intent it = new Intent();
		it.setClassName(G.pack, G.pack + ".Help");
		it.putExtra("ClassName", getClass().getName());
		startActivity(it);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// The options-menu key closes the screen instead of showing a menu.
		Close(null);
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent it)
    {
		super.onActivityResult(requestCode, resultCode, it);
		switch (requestCode){
		case R.integer.FONT_REQUEST:
			if (resultCode == RESULT_OK){
				String fns = it.getStringExtra("Ftn");
				fontList(fns);	
				}
			break;

		case R.integer.YESNO_REQUEST:
	    	if (resultCode == RESULT_OK){
	    		int rc = it.getIntExtra("Num", -1);
	    		if (rc == 0){
				// After the file is gone, re-listing with "" leaves no button checked.
				new File(delfn).delete();
				fontList("");
				M.Ctoast("削除しました。");
	    		}
	    	}
	    	break;
	    	
		case R.integer.DWL_REQUEST:
	    	if (resultCode == RESULT_OK){
	    		fontList("");
	    		M.Ctoast("ダウンロード完了");
	    		}
	    	break;
		}
    }
}

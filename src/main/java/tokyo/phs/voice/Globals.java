/*
 * Copies persisted preferences into G's static fields and writes them back, so both methods must
 * use the same keys. GlobalsAllInit also sets the storage paths G.gsFold and G.keypath from the
 * external storage root. GlobalsAllSave commits all values in one editor.
 */
package tokyo.phs.voice;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

public class Globals extends Application 
{
	public void GlobalsAllInit(int key)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		String dirpath = Environment.getExternalStorageDirectory().toString() + "/";
		G.gsFold = dirpath + getString(R.string.foldName);
		G.keypath = dirpath + "jp/co/ftm/";
		// font and elsp use their current values in G as defaults, so a missing key leaves them
		// unchanged.
		G.font = settings.getString("font", G.font);
		G.vbf = new StringBuffer(settings.getString("vbf", ""));

		G.atSel = settings.getBoolean("atSel", false);
		G.atCr0 = settings.getBoolean("atCr0", false);
		G.atCr1 = settings.getBoolean("atCr1", false);
		G.bkSp = settings.getBoolean("bkSp", true);
		G.bkInp = settings.getBoolean("bkInp", true);
		G.crlf = settings.getBoolean("crlf", false);
		G.efsz = settings.getInt("efsz", 40);
		G.elsp = settings.getInt("elsp", G.elsp);
		G.tout = settings.getInt("tout", 15);
		G.atsv = settings.getInt("atsv", 0);

		// The count is read first, and only that many DicTalkN/DicInpN pairs are loaded, from
		// index 0 to count-1.
		int dcnt = settings.getInt("DicCnt",0);
		G.DicCnt = dcnt;
		for (int i=0; i < dcnt; i++){
			G.DicTalk[i] = settings.getString("DicTalk" + i, "");
			G.DicInp[i] = settings.getString("DicInp" + i, "");
			}
	}

	
	public void GlobalsAllSave(int key)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = settings.edit();
		
		e.putString("font", G.font);
		// The StringBuffer is stored as its string content and rebuilt from it on load.
		e.putString("vbf", new String(G.vbf));
		
		e.putBoolean("atSel", G.atSel);
		e.putBoolean("atCr0", G.atCr0);
		e.putBoolean("atCr1", G.atCr1);
		e.putBoolean("bkSp", G.bkSp);
		e.putBoolean("bkInp", G.bkInp);
		e.putBoolean("crlf", G.crlf);
		e.putInt("efsz", G.efsz);
		e.putInt("elsp", G.elsp);
		e.putInt("tout", G.tout);
		e.putInt("atsv", G.atsv);
	
		e.putInt("DicCnt", G.DicCnt);
		// Writes DicCnt pairs; keys with higher indexes left from an earlier, larger save stay
		// stored but are never read back.
		for (int i=0; i < G.DicCnt; i++){
			e.putString("DicTalk" + i, G.DicTalk[i]);
			e.putString("DicInp" + i, G.DicInp[i]);
			}
		// commit writes synchronously, so the values are stored by the time this method returns.
		e.commit();
	}
}

/*
 * Holds static application-wide settings and state that activities read and write directly.
 * Globals loads and saves many of these fields from shared preferences, and keyGen turns the
 * device's ANDROID_ID into a digit string.
 */
package tokyo.phs.voice;

import android.app.Activity;
import android.app.Application;
import android.graphics.Typeface;
import android.provider.Settings;

class G extends Application
{
	public static int dspW, dspH, dpi, efsz, hfsz, tout, atsv, inpCnt,
						 elsp;
	public static boolean Vert, atSel, atCr0, atCr1, bkSp, bkInp, crlf,
						  free, slep, stbd, welflg, mngMf;
	public static String pack, gsFold, keypath, font = "", zipMsg = "";
	public static StringBuffer vbf;
	public static final int DicMax = 100, inpMax = 30, EvMax = 1, ftLmt = 3;
	public static String[] DicTalk = new String[DicMax],
						   DicInp = new String[DicMax], fonts = new String[EvMax]; 
	public static int DicCnt, ftCnt, Ev;
	public static Typeface typf;
	
	
	// Derives a 16-digit key from the device's ANDROID_ID
    public static String keyGen(Activity activity) 
    {
    	String rstr = "";
 	    String keystr = Settings.Secure.getString(
 			  activity.getContentResolver(), Settings.Secure.ANDROID_ID);
 	   // When no ANDROID_ID is available, a fixed string is returned instead.
 	   if (keystr == null) return "0123456789012345";
 	    // Five zeros are appended before the first 16 characters are taken.
 	    rstr = (enCrypt(keystr, 12) + "00000").substring(0, 16);
    	return rstr;
    }	
    
    
    /**
     * Reads up to the first 17 characters and adds each character code mod num as a base-num
     * digit; e.g. "ab" with num 12 gives 97%12=1, then 1*12 + 98%12 = 14, so "14". With every
     * digit under 12 and at most 17 digits, the value stays below 12^17, which fits in a long.
     */
    private static String enCrypt(String hstr, int num) 
    {
        long cval = 0;
        String rstr;
        int len = hstr.length() - 1;
        if (len > 16) len = 16;

        for (int i=0; i <= len; i++) {
        	cval = cval * num + hstr.charAt(i) % num;
            }
        rstr = String.valueOf(cval);
        return rstr;
    }	
}

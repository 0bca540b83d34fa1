/*
 * Shows bundled HTML help in a WebView, choosing the starting page from the caller's class name or
 * a HelpName extra and mapping 1-based page numbers onto cNames and hTitles. setPage loads a page,
 * and onPageFinished calls urlPage to sync the counter and title with whichever asset actually
 * loaded, including links followed inside pages. Font size lives in the shared G.hfsz, clamped to
 * 12–24 and changed by buttons or a two-finger pinch. When G.welflg is set, a timed guide shows
 * the contents page and then a message.
 */
package tokyo.phs.voice;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class Help extends Activity 
{
	static WebSettings webset;
	WebView web = null;
	static final String fold = "file:///android_asset/";
	/**
	 * cNames and hTitles are indexed by page - 1; each name in lower case is also the asset file
	 * name.
	 */
	static final String[] cNames = {"Voice", "VoiceDic", "Font"};
	static final String[] hTitles = {"音声認識入力", "変換辞書", "フォント"};
	static final int minsz = 12;
	static final int maxsz = 24;
	static final int defsz = 17;
	static final int pgmax = 3;
	/**
	 * page is static, so it persists between Help instances.
	 */
	static int page;

	static boolean guidf = false;
	static long hptime;
	
	/**
	 * Delays in milliseconds for the first-run guide: wait[0] before the contents page, wait[1]
	 * before the message.
	 */
	static int[] wait = {3000, 2500, 2000};
	Activity activity;
	TextView pgv, title;
	int fsdis;
	boolean multi = false;
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (!G.stbd){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        pgv = (TextView) findViewById(R.id.Page);
        title = (TextView) findViewById(R.id.Title);
        this.web = (WebView) findViewById(R.id.webview);
 
        this.web.clearCache(true);
		this.web.setBackgroundColor(0xffebf3ee);
		
				 
		this.webset = this.web.getSettings(); 
		
		// An out-of-range size, such as 0 before any value is set, resets to 17.
		if (G.hfsz < minsz | maxsz < G.hfsz)
			G.hfsz = defsz;
		this.webset.setDefaultFontSize(G.hfsz);
		
		Intent it = getIntent();
		String cname = it.getStringExtra("ClassName");
		// A caller name like "tokyo.phs.voice.Font" is cut to "Font", giving page 3; unknown names
		// give page 1, and Help opening itself passes HelpPage instead.
		if (cname != null && cname.length() > 5){
			int idx = cname.lastIndexOf('.');
			cname = cname.substring(idx + 1);
			if (!cname.equals("Help")){
				page = 1;
				for (int i=0; i < pgmax; i++){
					if (cname.equals(cNames[i])){
						page = i + 1;
						break;
						}
					}
				}
			else {
				page = it.getIntExtra("HelpPage", 1);
				}
			}
		else {
			// Without a usable class name, the HelpName extra picks the page, so callers must
			// supply it.
			String hpg = it.getStringExtra("HelpName");
			page = 1;
			for (int i=0; i < pgmax; i++){
				if (hpg.equals(cNames[i])){
					page = i + 1;
					break;
					}
				}
			}
		
		setPage();
		
		hptime = System.currentTimeMillis();

		this.activity = this;
        this.web.setWebViewClient(
		   new WebViewClient() {
		   		@Override
		   		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		   		{
		   			C.l(url);
		   			// Web links leave the WebView: play.google addresses go to ACTION_VIEW, and
		   			// others go to the app's Web activity with a URL extra. Asset links load in
		   			// place.
		   			if (url.startsWith("http:") || url.startsWith("https:")) {
		   				Help.this.web.stopLoading();
		   				Intent intent;
		   				if (url.indexOf("play.google") < 0){
		   					intent = new Intent();
		   					intent.setClassName(G.pack, G.pack + ".Web");
		   					intent.putExtra("URL", url);
		   					}
		   				else 
		   					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		   				startActivity(intent);
		   				return true;
		   				}
		   			return super.shouldOverrideUrlLoading(view, url);
		   			}

		   		@Override
		   		public void onPageFinished (WebView view, String url)
		   		{
		   			Help.this.setProgressBarIndeterminateVisibility(false);
					// Only local asset pages update the page number and title.
					if (url.startsWith("http:") || url.startsWith("https:")){
						return;
						}
					Help.this.urlPage(url);
					// welflg triggers the one-time guide: the contents page after 3000 ms, then
					// the message 2500 ms later; guidf blocks Back in between.
					if (G.welflg) {
						G.welflg = false;
						guidf = true;
						new Handler().postDelayed(delayFunc, wait[0]);
						}
		   			}
		   		}
		   );
	}

	private final Runnable delayFunc = new Runnable() {
	    @Override
	    public void run() {
	    	Menu(null);
	    	new Handler().postDelayed(delayFunc2, wait[1]);
		    }
		};

	private final Runnable delayFunc2 = new Runnable() {
	    @Override
	    public void run() {
	    	// The guide ends here, which re-enables Back.
	    	guidf = false;
			M.mesgDB(activity, "こ"
		+"れ"
		+"は"
		+"操"
		+"作"
		+"説"
		+"明"
		+"(ﾍﾙﾌﾟ)"
		+"で"
		+"す"
		+"。"
		+"操"
		+"作"
		+"説"
		+"明"
		+"は"
		+"各"
		+"画"
		+"面"
		+"に"
		+"在"
		+"る"
		+"「"
		+"ﾍﾙﾌﾟ"
		+"」"
		+"ﾎﾞﾀﾝ"
		+"か"
		+"ら"
		+"表"
		+"示"
		+"出"
		+"来"
		+"ま"
		+"す"
		+"。"
		+"\n"
		+"\n"
		+"「"
		+"構"
		+"成"
		+"索"
		+"引"
		+"」"
		+"を"
		+"始"
		+"め"
		+"、"
		+"書"
		+"体"
		+"(ﾌｫﾝﾄ)"
		+"な"
		+"ど"
		+"長"
		+"文"
		+"執"
		+"筆"
		+"の"
		+"支"
		+"援"
		+"機"
		+"能"
		+"が"
		+"在"
		+"り"
		+"ま"
		+"す"
		+"。"
		+"快"
		+"適"
		+"な"
		+"執"
		+"筆"
		+"環"
		+"境"
		+"実"
		+"現"
		+"の"
		+"為"
		+"、"
		+"是"
		+"非"
		+"、"
		+"お"
		+"読"
		+"み"
		+"く"
		+"だ"
		+"さ"
		+"い"
		+"。"
		+"\n"
		+"\n"
		+"表"
		+"示"
		+"さ"
		+"れ"
		+"て"
		+"い"
		+"る"
		+"の"
		+"は"
		+"ﾍﾙﾌﾟ"
		+"の"
		+"目"
		+"次"
		+"で"
		+"す"
		+"。"
		+"\n"
		+"「"
		+"戻"
		+"る"
		+"」"
		+"ﾎﾞﾀﾝ"
		+"で"
		+"最"
		+"初"
		+"の"
		+"画"
		+"面"
		+"が"
		+"出"
		+"ま"
		+"す"
		+"。"
					);
		    }
		};

	void setPage()
	{
		String url = fold + cNames[page - 1].toLowerCase() + ".htm";
		C.l(page + " " +  url);
		this.web.loadUrl(url);
	}

	
	void urlPage(String url)
	{
		// Takes the name between the last '/' and the last '.', e.g. ".../font.htm" gives "font"
		// and page 3; names outside cNames, such as helps, keep the page and header unchanged.
		String fn = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
		for (int i=0; i < pgmax; i++){
			if (fn.equals(cNames[i].toLowerCase())){
				page = i + 1;
				pgtlDsp();
				break;
				}
			}
	}
	
	
	void pgtlDsp()
	{
		pgv.setText("操作説明 " + page + " /" + pgmax);
		title.setText(" " + hTitles[page-1]);
	}


	public void LARGE(View view)
	{
		// Steps by one within 12 to 24; G.hfsz is shared, so the size carries over to the next
		// Help screen.
		if (G.hfsz < maxsz){
			G.hfsz += 1;
			this.webset.setDefaultFontSize(G.hfsz);
		}
	}
	

	public void LITTLE(View view)
	{
		if (G.hfsz > minsz){
			G.hfsz -= 1;
			this.webset.setDefaultFontSize(G.hfsz);
		}
	}


	public void GoBack(View v)
	{
		this.web.goBack();
	}

	
	public void GoForw(View v)
	{
		this.web.goForward();
	}

	
	public void Down(View v)
	{
		// Wraps around: Down from page 1 goes to 3, and Up from 3 goes to 1.
		page -= 1;
		if (page < 1)
			page = pgmax;
		setPage();
	}

	
	public void Up(View v)
	{
		page += 1;
		if (page > pgmax)
			page = 1;
		setPage();
		web.clearCache(true);
	}
	

	public void Menu(View v)
	{
		this.web.loadUrl(fold + "helps.htm");
	}

	
	public void Close(View v)
	{
		finish();
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back is ignored while the guide sequence runs.
		if (guidf) return;
	    this.web.goBack();
		super.onBackPressed();
	}	

	
	public void Botn(View v)
	{
		// Both branches load voice.htm; from page 1, the #botn anchor is loaded as well.
		if (page > 1){
			this.web.loadUrl(fold + "voice.htm");
			}
		else {
			this.web.loadUrl(fold + "voice.htm");
			String url = fold + "voice.htm" + "#botn";
			this.web.loadUrl(url);
			}
	}
	
	
	// Two-finger pinch changes the help font size
	@Override    
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		int[] xx=new int[2];
		int[] yy=new int[2];
		
        switch (ev.getAction() & MotionEvent.ACTION_MASK)
        {
        // A second finger records the starting distance between the first two pointers.
        case MotionEvent.ACTION_POINTER_DOWN:
    		for(int i=0; i < 2; i++){
    			xx[i]=(int)ev.getX(i);
    			yy[i]=(int)ev.getY(i);
    			}
    		fsdis = (int)Math.sqrt((xx[0]-xx[1])*(xx[0]-xx[1])
						+(yy[0]-yy[1])*(yy[0]-yy[1]));
           multi = true;
           break;

        case MotionEvent.ACTION_POINTER_UP:
           	break;
           	
        case MotionEvent.ACTION_UP:
           	multi = false;
           	break;

        case MotionEvent.ACTION_MOVE:
        	if (multi){
               final int pointerCount = ev.getPointerCount();
               
               switch (pointerCount)
               {
               case 2:
                   for (int i=0; i < pointerCount; i++){
            			xx[i]=(int)ev.getX(i);
            			yy[i]=(int)ev.getY(i);
                       }

           			int dx = xx[0]-xx[1];
        			int dy = yy[0]-yy[1];
        			int dist = (int)Math.sqrt(dx*dx + dy*dy);
        			boolean zf = false;
           			// Changes under 50 px from the reference distance are ignored; each change of
           			// 50 px or more moves the size by one and resets the reference, e.g. 200 to
           			// 260 px gives +1 and a new reference of 260.
           			int dis = dist - fsdis;
           			if (Math.abs(dis) < 50) break;
        			
        			if (dis > 0){
            			if (G.hfsz < maxsz){
        					G.hfsz += 1;
        					zf = true;
        					}
        				}
        			
        			if (dis < 0){
            			if (G.hfsz > minsz){
            				G.hfsz -= 1;
        					zf = true;
        					}
            			}
        			if (zf){
           				fsdis = dist;
              			this.webset.setDefaultFontSize(G.hfsz);
        				}
                   	break;
               	}
       		}
           		
        }
        // The event always continues to normal dispatch, so the WebView still scrolls and receives
        // taps.
        return super.dispatchTouchEvent(ev);
	}
	
}

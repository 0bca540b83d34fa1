/*
 * Runs continuous speech input into a shared text buffer: each recognition result is written into
 * G.vbf at the cursor edpt, mirrored into the editor, and listening is restarted. The first
 * alternative is run through the user dictionary and its leading control character can move the
 * cursor, delete text or undo the last phrase. Other alternatives fill a candidate panel that a
 * tap or a spoken digit can swap in. On-screen keys and a menu panel edit the same buffer. Almost
 * all state is static, so the recognition listener, the timer and the Activity all share one
 * buffer, cursor and set of panels.
 */
package tokyo.phs.voice;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Voice extends Activity implements View.OnClickListener {
    /**
     * Static handle to the running Activity, needed because the static listener and
     * startSpeechRecognition have no instance of their own.
     */
    public static Activity ac;  // 自身
    private static AudioManager mAudioManager;
    /**
     * Music volume read in onCreate before the stream is set to 0, and written back in onDestroy.
     */
    private static int mStreamVolume;
    private static TextView cnt;
    public static EditText edTx;
    private static ScrollView scrl;
    private static ViewGroup.MarginLayoutParams mlp;
    private static int scrlMrg;
    private static LinearLayout full, keyboad;
    private static int fullH;
    /**
     * Cursor index into G.vbf; every edit path adjusts it, then calls edTx.setSelection(edpt) so
     * the editor follows.
     */
    private static int edpt;
    /**
     * True only while the key row is hidden for the soft keyboard in portrait; the root layout
     * listener clears it when the keyboard closes.
     */
    private static boolean keyHide;
    private static TextView titl;
    private static TextView candi[] = new TextView[5];
    /**
     * Texts of the five candidate slots; an empty string marks a slot with no alternative, and
     * Candi and the spoken-digit path ignore such slots.
     */
    private static String candiS[] = new String[5];
    /**
     * Text most recently inserted by a result or candidate; Candi, Cmd and the digit path delete
     * that many characters before the cursor to replace or remove it.
     */
    private static String sVal;
    private static FrameLayout CanFl;
    private static FrameLayout MenFl;
    /**
     * Last candidate-panel visibility seen by its layout listener, so the scroll margin is changed
     * only when visibility actually flips.
     */
    private static int CanVisib;
    /**
     * flTmOut counts timer ticks until the candidate panel hides; -1 never reaches 0, so the panel
     * stays until closed otherwise.
     */
    private static int blkId, flTmOut;
    private static String Version;
    /**
     * Results since the last automatic save, compared against G.atsv in onResults.
     */
    private static int atsvCnt;
    private static int phsCnt;
    private static final int phsMax = 10;
    /**
     * Undo history: row 0 holds the cursor position just after each insert, row 1 its length;
     * phsCnt entries are valid, oldest first.
     */
    private static int[][] phrase=new int[2][phsMax];   //変換後の長さと住所

    private static  int dicBkMode;

    static View viewBlk;
    static View editBlk;
    static BlinkTimer bkt;
    /**
     * Ticks once a second for the life of the Activity and refreshes the counter label. It also
     * hides the candidate panel when flTmOut runs down to 0.
     */
    public class BlinkTimer extends CountDownTimer {
        int blink = 0;
        boolean ofsv = false;
        public BlinkTimer(long startTime, long interval) { super(startTime, interval); }
        public void onFinish() { }
        public void onTick(long millisUntilFinished) {
            int mlen = G.vbf.length();
            if ( G.free ) {
                // Unlimited mode shows cursor over length, e.g. "12/40"; trial mode shows inputs
                // used out of 30, e.g. "5/30".
                cnt.setText(edpt + "/" + mlen);
            } else {
                cnt.setText(G.inpCnt + "/30");
            }
            // Decrement stops at 0, so the hide on the next line fires on the tick that reaches 0
            // and again on every later tick until flTmOut is reset.
            if ( flTmOut > 0) flTmOut -- ;
            if ( flTmOut == 0) CanFl.setVisibility(View.GONE);
        }
    }

    /**
     * Row n drives button R.id.Btn0 + n, so the button ids must be consecutive in this order.
     * Column 0 is the label and column 1 the action. An empty action means the label itself is
     * inserted, and a row with both empty is ignored.
     */
    private static String[][] key = {
            {"、", ""}, {"。", ""}, {"「」", ""}, {"『』", ""}, {"（）", ""}, {"［］", ""},
            {"？", ""}, {"！", ""}, {"‐", ""}, {"♯", ""},
            {"BS", "\b"}, {"改行", "\n"}, {"SP", " "}, {"￩", "←"}, {"￫", "→"},
            {"", ""}, {"", ""}, {"", ""}, {"終了", "close"}, {"", ""}, {"IME", "ime"}, {"ﾒﾆｭｰ", "menu"}
    };
    /**
     * Labels for R.id.Menu0..Menu6 in order; the index matches the case numbers in Menu.
     */
    private static String[] mnTtl ={
            "ﾎﾞｰﾄﾞにｺﾋﾟｰ", "共　有", "クリア", "変換辞書", "設　定", "ヘルプ", "閉じる"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        C.l(getString(R.string.app_name) + " Start! ----------------------");

        // One-time setup runs only when no retained instance is handed over. It resets the trial
        // counter, the undo history and the autosave counter.
        if (getLastNonConfigurationInstance() == null) {
            M.ac = this;
            this.ac = this;
            new M().init_proc(this.ac);
            Bill.SetUp( ac );
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            String ver = "";
            int verCode = 0;
            PackageManager pkgManager = getPackageManager();
            try {
                PackageInfo pi = pkgManager.getPackageInfo(ac.getPackageName(), PackageManager.GET_ACTIVITIES);
                ver = pi.versionName;
                verCode = pi.versionCode;
            } catch (Exception e) {
            }
            // Gives e.g. "ver.1.2 - 12"; if the package lookup throws, ver stays "" and verCode 0.
            Version = "ver." + ver + " - " + verCode;
            G.inpCnt = 0;
            phsCnt=0;
            atsvCnt=0;
        }

        setContentView(R.layout.vois);
        full = (LinearLayout) findViewById(R.id.Full);
        // Starting high means the first layout pass can never look like the root growing.
        fullH = 10000;
        full.getViewTreeObserver().addOnGlobalLayoutListener
                (new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        int tH = full.getHeight();
                        // Growth of the root while the keys are hidden signals the soft keyboard
                        // closing. Once the height is within 100 px of the display (e.g. 1920 vs
                        // 1850), the key row returns and the editor text is copied back into
                        // G.vbf.
                        if (keyHide && tH > fullH) {
                            C.l(G.dspH + " " + fullH + "→" + tH);
                            if (G.dspH - tH < 100) {
                                keyboad.setVisibility(View.VISIBLE);
                                keyHide = false;
                                G.vbf = new StringBuffer(edTx.getText().toString());

                            }
                        }
                        fullH = tH;
                    }
                });
        keyboad = (LinearLayout) findViewById(R.id.Keyboad);
        edTx = (EditText) findViewById(R.id.View);
        scrl = (ScrollView) findViewById(R.id.Scrl);
        titl = (TextView) findViewById(R.id.Titl);
        cnt = (TextView) findViewById(R.id.Cnt);
        mlp = (ViewGroup.MarginLayoutParams) scrl.getLayoutParams();
        // Original bottom margin of the scroll view, restored when the candidate panel hides.
        scrlMrg = mlp.bottomMargin;
        String titleS = getString(R.string.app_name) +
                " <small>連続音声入力 " + Version + "</small>";
        titl.setText(Html.fromHtml(titleS));

        for (int n = 0; n < key.length; n++) {
            TextView b = (TextView) findViewById(R.id.Btn0 + n);
            b.setText(key[n][0]);
            b.setOnClickListener(this);
        }

        keyHide = false;
        // Rebuilds the editor from the shared buffer and puts the cursor at its end, e.g. a
        // 40-character buffer gives edpt 40.
        edTx.setText(G.vbf);
        edpt = G.vbf.length();
        edTx.setSelection(edpt);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mStreamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        flTmOut = -1;
        // Integer.MAX_VALUE ms is about 24.8 days, so in practice the timer only stops through
        // bkt.cancel in onDestroy.
        bkt = new BlinkTimer(Integer.MAX_VALUE, 1000);
        bkt.start();

        edTx.addTextChangedListener(   // 文字入力後のイベント
                new TextWatcher() {
                    int incnt;
                    // Every editor change, including those made by edTx.setText(G.vbf), replaces
                    // G.vbf with a fresh copy of the editor text. Typing through the soft keyboard
                    // therefore reaches the buffer the recognizer writes into.
                    public void afterTextChanged(Editable s) {
                        G.vbf = new StringBuffer(s.toString());
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        incnt = count;
                    }
                }
        );
    }

    /**
     * Runs on every focus change. It records display size and orientation and builds the two
     * overlay panels only while their static fields are null. The permission check and first
     * recognizer start happen only when the menu panel is first built.
     */
    public void onWindowFocusChanged(boolean hf) {
        super.onWindowFocusChanged(hf);

        C.l("");
        Display dsp = this.ac.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        dsp.getSize(size);
        G.dspW = size.x;
        G.dspH = size.y;
        G.Vert = G.dspW < G.dspH;
        if (CanFl == null) {
            CanFl = CanFlInit(this);
            CanFl.setVisibility(View.GONE);
            CanVisib = CanFl.getVisibility();
            CanFl.getViewTreeObserver().addOnGlobalLayoutListener
                    (new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            int visib = CanFl.getVisibility();
                            if (G.Vert && visib != CanVisib) {
                                // In portrait, showing the panel sets the bottom margin so text
                                // stays above it, e.g. panel 600, keys 300, scrlMrg 20 gives 280.
                                // Hiding it restores scrlMrg.
                                int g = scrlMrg;
                                if (visib == View.VISIBLE) {
                                    g = CanFl.getHeight() - keyboad.getHeight() - scrlMrg;
                                }
                                mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, g);
                                scrl.setLayoutParams(mlp);
                                CanVisib = visib;
                            }
                        }
                    });
        }
        if (MenFl == null) {
            MenFl = MenuFlInit(this);
            MenFl.setVisibility(View.GONE);

            C.l( "Perm:" + checkPermission());

            if (checkPermission()) {
                VoiceDic.dicLoad(this.ac);
                startSpeechRecognition();
                M.Ctoast("話してください。\n認識中はｽﾘｰﾌﾟしません。");
            } else {
                // The 0 passed here is the number that the case 0 branch of onActivityResult
                // handles by requesting permissions.
                G.welflg = true;    // ヘルプの初回案内
                M.yesDB(this.ac, 0,
                        "『" + getString(R.string.app_name) + "』のｲﾝｽﾄｰﾙをありがとうございます。「ﾒﾆｭｰ」ﾎﾞﾀﾝからﾍﾙﾌﾟをご覧ください。\n"
                                + "試用中は、1度の起動で入力(発話･認識)出来る回数は 30 回に制限されています。\n"
                                + "右上に入力回数が表示されます。\n"
                                + "終了時に制限解除ﾎﾞﾀﾝが表示されます。");
            }
        }
        C.l("" + edpt);
        edTx.setSelection(edpt);
        edTx.setTextSize(TypedValue.COMPLEX_UNIT_PX, G.efsz);
        if (G.typf != null) edTx.setTypeface(G.typf);

        // Maps the line-spacing setting to a multiplier: 0 gives 1.1, 30 gives 1.3, 150 gives 2.1.
        float fff = 1.1f + (float) G.elsp / 150f;
        C.l(G.elsp + "→" + fff);
        edTx.setLineSpacing(1.0f, fff);
    }

    /**
     * Key handler. It resolves the pressed button's action from key, applies it to G.vbf and edpt,
     * then redraws the editor. It also closes an open menu unless the menu key itself was pressed.
     */
    public void onClick(View v) {
        int n = v.getId() - R.id.Btn0;
        String kS = key[n][1];
        if (kS.length() < 1) {
            kS = key[n][0];
            if (kS.length() < 1) return;
        }
        C.l(n + " " + kS);
        int len = G.vbf.length();
        int menuGon = View.VISIBLE;
        switch (kS) {
            case "\b":
                if (edpt > 0) {
                    // Deletes the single character before the cursor; at position 0 nothing
                    // happens.
                    G.vbf.delete(edpt - 1, edpt);
                    edpt--;
                }
                break;
            case "←":
                if (edpt > 0) edpt--;
                break;
            case "→":
                if (edpt < len) edpt++;
                break;
            case "close": {
                // Returns before the redraw below, since the buffer is unchanged.
                closeProc();
                return;
            }
            case "ime":
                // The key row is hidden only in portrait; keyHide lets the layout listener bring
                // it back when the keyboard closes.
                if (G.Vert) {
                    keyboad.setVisibility(View.GONE);
                    keyHide = true;
                }
                setInputMethodEditor(true, this.ac, edTx);
                break;
            case "menu":
                if ( MenFl.getVisibility() == View.VISIBLE ) menuGon = View.GONE; else menuGon = View.VISIBLE;
                MenFl.setVisibility(menuGon);
                break;
            default:
                G.vbf.insert(edpt, kS);
                // Cursor advances by one even for two-character labels, so "「」" leaves the cursor
                // between the brackets.
                edpt++;
                break;
        }
        edTx.setText(G.vbf);
        edTx.setSelection(edpt);

        // メニュー以外のキーでは表示中のメニューを閉じる
        if ( !kS.equals("menu") &&  MenFl.getVisibility() == menuGon ) MenFl.setVisibility(View.GONE);
    }

    /**
     * Menu actions by offset from R.id.Menu0. Offset 2 asks for confirmation numbered 1, which
     * onActivityResult's case 1 turns into clearing the buffer. Offset 6 has no case and only
     * hides the menu.
     */
    public void Menu(View v) {
        Intent intent = new Intent();
        switch (v.getId() - R.id.Menu0) {
            case 0:
                ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                String data = edTx.getText().toString();
                cb.setPrimaryClip(ClipData.newPlainText("", data));
                M.Ctoast(data.length() + " 文字を\nクリップボードに\nコピーしました。");
                break;
            case 1:
                intent.setClassName(G.pack, G.pack + ".VoiceShare");
                startActivity(intent);
                break;
            case 2:
                M.yesNoDB(this.ac, 1, "全ての文字を削除しますか？\n実行すると元に戻せません。");
                break;
            case 3:
                intent.setClassName(G.pack, G.pack + ".VoiceDic");
                startActivity(intent);
                break;
            case 4:
                intent.setClassName(G.pack, G.pack + ".VoiceEnv");
                intent.putExtra("ClassName", getClass().getName());
                startActivity(intent);
                break;
            case 5:
                intent.setClassName(G.pack, G.pack + ".Help");
                intent.putExtra("ClassName", getClass().getName());
                startActivity(intent);
                break;
        }
        MenFl.setVisibility(View.GONE);
    }

    /**
     * Tapping the editor moves the cursor to the tapped selection start. It hides the soft
     * keyboard unless the key row was swapped out for it.
     */
    public void Edit(View v) {
        int spt = edTx.getSelectionStart();

        C.l(edpt + "→" + spt);
        edpt = spt;
        if (keyHide == false) {
            setInputMethodEditor(false, this.ac, v);
        }
    }

    public static void setInputMethodEditor(boolean onoff, Context c, View v) {
        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (onoff) {
            imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
        } else {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Replaces the last inserted text with the tapped candidate. For example, with sVal of length
     * 3 and edpt 10, characters 7..10 are removed and the candidate goes in at 7. The removal is
     * clamped to edpt, and an empty slot is ignored.
     */
    public void Candi(View v) {
        int n = v.getId() - R.id.Candi0;
        if (candiS[n].length() == 0) return;
        if (edpt > 0) {
            int len = sVal.length();
            if (len > edpt) len = edpt;
            C.l(len + " " + sVal);
            G.vbf.delete(edpt - len, edpt);
            edpt -= len;
        }
        sVal = candiS[n];
        C.l(n + " " + sVal);
        G.vbf.insert(edpt, sVal);
        edpt += sVal.length();
        edTx.setText(G.vbf);
        edTx.setSelection(edpt);
        CanFl.setVisibility(View.GONE);
    }

    /**
     * Candidate-panel commands by offset from R.id.Cmd0. 0 closes the panel. 1 deletes the last
     * inserted text, clamped like Candi, and closes the panel only when the cursor was past 0.
     */
    public void Cmd(View v) {
        switch (v.getId() - R.id.Cmd0) {
            case 0:
                CanFl.setVisibility(View.GONE);
                break;
            case 1:  // 選択を削除
                if (edpt > 0) {
                    int len = sVal.length();
                    if (len > edpt) len = edpt;
                    C.l(len + " " + sVal);
                    G.vbf.delete(edpt - len, edpt);
                    edpt -= len;
                    edTx.setText(G.vbf);
                    edTx.setSelection(edpt);
                    CanFl.setVisibility(View.GONE);
                }
                break;
        }
    }

    private final int REQUEST_MULTI_PERMISSION = 1000;
    String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Both the microphone and storage permissions must be granted for the direct start path in
     * onWindowFocusChanged.
     */
    public boolean checkPermission() {
        return (ActivityCompat.checkSelfPermission(this.ac, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this.ac, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    public void requestPermission() {
        ActivityCompat.requestPermissions(this.ac, PERMISSIONS, REQUEST_MULTI_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each permission is handled on its own: a granted microphone starts listening, and
        // granted storage loads the dictionary, so a partial grant still enables that half.
        if (requestCode == REQUEST_MULTI_PERMISSION && grantResults.length > 0) {
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        startSpeechRecognition();
                        M.Ctoast("話してください。\n認識中はｽﾘｰﾌﾟしません。");
                    } else {
                        M.mesgDB(this.ac, "ﾏｲｸの使用許可は聞取りに必要です。");
                    }
                } else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        VoiceDic.dicLoad(this.ac);
                    } else {
                        M.mesgDB(this.ac, "ｽﾄﾚｰｼﾞ許可は変換辞書のﾊﾞｯｸｱｯﾌﾟに必要です。");
                    }
                }
            }
        }
    }

    private static SpeechRecognizer mRecognizer;
    private static RecognitionListener mRecognitionListener = new RecognitionListener() {
        public void onBeginningOfSpeech() {
        }

        public void onBufferReceived(byte[] buffer) {
        }

        public void onEndOfSpeech() {
        }

        // Timeout and no-match restart listening so input continues through silence. Every other
        // error is only logged and does not restart listening here.
        public void onError(int error) {
            if (error != SpeechRecognizer.ERROR_SPEECH_TIMEOUT && error != SpeechRecognizer.ERROR_NO_MATCH) {
                C.l("Recognition Error: " + error);
            } else {
                startSpeechRecognition();
            }
        }

        public void onEvent(int type, Bundle bundle) {
        }

        public void onPartialResults(Bundle partialResults) {
        }

        public void onReadyForSpeech(Bundle params) {
        }

        public void onResults(Bundle results) {
            ArrayList<String> rst = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // The limit is checked before counting, so in trial mode the 31st result is dropped.
            // Returning here also skips the restart at the end, so listening stops.
            if (G.free == false && G.inpCnt >= 30) {
                M.mesgDB(ac, "試用中の入力制限回数 30 に達しました。\n" +
                        "入力文書は次回起動時に再表示されます。お手数ですが、再起動してご試用ください。");
                return;
            }
            G.inpCnt++;
            C.l(G.inpCnt + "");

            // When auto-select is off and candidates are showing, speech may be a command choosing
            // a slot. The first alternative that starts with a digit 0 to 6 and is at most 5
            // characters long wins, e.g. "3番".
            if (G.atSel == false && CanFl.getVisibility() == View.VISIBLE) {
                int i = 0;
                for (int n = R.id.Candi0; n <= R.id.Candi4; n++) {
                    candi[i] = (TextView) ac.findViewById(n);
                    i++;
                }
                // 候補番号の発話を探す
                String c1Solo = "";
                for (int j = 0; j < rst.size(); j++) {
                    String candidate = rst.get(j);
                    for (int l = 0; l <= 6; l++) {
                        String digit = Integer.toString(l);
                        if (candidate.startsWith(digit) && candidate.length() <= 5) {
                            c1Solo = digit;
                            break;
                        }
                    }
                    if (c1Solo.length() > 0) break;
                }
                if (c1Solo.length() > 0) {
                    C.l(rst.size() + " " + c1Solo);
                    try {
                        int l = Integer.parseInt(c1Solo);
                        if (l >= 0 && l <= 6) {
                            if (l > 0) {
                                boolean change = false;
                                // Digit 6, or a digit naming a non-empty slot, removes the last
                                // inserted text. Digits 1 to 5 then insert that slot's text and
                                // color its label red.
                                if (l == 6 || (l < 6 && candiS[l - 1].length() > 0)) change = true;
                                if (change && edpt > 0) {
                                    int len = sVal.length();
                                    C.l(len + " " + sVal);
                                    G.vbf.delete(edpt - len, edpt);
                                    edpt -= len;
                                }
                                if (l < 6) {
                                    l--;
                                    sVal = candiS[l];
                                    C.l(l + " " + sVal);
                                    if ( change ) {
                                        G.vbf.insert(edpt, sVal);
                                        edpt += sVal.length();
                                        candi[l].setTextColor(0xffa00000);
                                    }
                                }
                                edTx.setText(G.vbf);
                                edTx.setSelection(edpt);
                            }
                            // For 1 to 5 blkId is the 0-based slot, e.g. spoken 3 gives 2; digit 6
                            // gives 6, which the blink runnables skip. After the blink the labels
                            // are reset, listening restarts, and the normal insert below is
                            // skipped.
                            blkId = l;
                            new Handler().postDelayed(delayFunc, 1000);
                            startSpeechRecognition();
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // Shows the panel and restarts its timeout; G.tout is counted in timer ticks of one
            // second.
            CanFl.setVisibility(View.VISIBLE);
            flTmOut = G.tout;
            // Characters per candidate line: panel width, halved in landscape, divided by font
            // pixels. For example, 1080 / 1 / 54 = 20, so longer candidates are wrapped in small
            // text.
            int bt = (CanFl.getWidth() > 0 ? CanFl.getWidth() : G.dspW) / (G.Vert ? 1 : 2) / G.efsz;
            for (int n = 0; n < candi.length; n++) {
                if (n < rst.size()) {
                    candiS[n] = rst.get(n);
                    candi[n].setTextColor(Color.BLACK);
                } else {
                    candiS[n] = "";
                }

                candi[n].setTextSize(TypedValue.COMPLEX_UNIT_PX, G.efsz * 0.9F);
                String bii = (candiS[n].length() > bt ? "<small>" : "");
                String s = (n + 1) + ". " + bii + candiS[n];
                candi[n].setText(Html.fromHtml(s));
            }
            // Only the first alternative is inserted; the rest are only offered in the panel.
            sVal = rst.get(0);
            if (sVal.equals("海様")) sVal = "改行";
            // The first dictionary entry whose spoken form equals the result replaces it. The ￥
            // markers in the replacement become control characters that choose the action in the
            // switch below.
            for (int j = 0; j < G.DicCnt; j++) {
                if (sVal.equals(G.DicTalk[j])) {
                    sVal = G.DicInp[j];
                    sVal = sVal.replace("￥f", "\\");
                    sVal = sVal.replace("￥h", "\t");
                    sVal = sVal.replace("￥e", "\f");
                    sVal = sVal.replace("￥b", "\b");
                    sVal = sVal.replace("￥n", "\n");
                    sVal = sVal.replace("￥s", "　");
                    C.s(sVal, sVal.length());
                    break;
                }
            }

            int pl = G.vbf.length();
            // Only the first character decides the action. Form feed moves the cursor to the end
            // and tab moves it to the start; neither inserts anything.
            switch ( sVal.charAt(0)) {
                case '\f':
                    edpt = G.vbf.length();
                    break;
                case '\t':
                    edpt = 0;
                    break;
                case '\b':
                    // Deletes one character before the cursor per character of sVal, e.g. three
                    // backspaces delete 3; clamped so it stops at position 0.
                    int len = sVal.length();
                    if (len > edpt) len = edpt;
                    G.vbf.delete(edpt - len, edpt);
                    edpt -= len;
                    break;
                case '\\':   // 一語戻す
                    if ( phsCnt > 0) {
                        phsCnt--;
                        C.l(pl + " " +phsCnt + " --- ﾎﾟｲﾝﾄ･長さ --- "+ phrase[0][phsCnt] + " " + phrase[1][phsCnt]);
                        // Stored positions are not shifted by later edits, so both are clamped to
                        // the current buffer. For example, end 15 and length 4 with a 12-character
                        // buffer deletes 8..12 and leaves the cursor at 8.
                        int end = Math.min(phrase[0][phsCnt], G.vbf.length());
                        int plen = Math.min(phrase[1][phsCnt], end);
                        G.vbf.delete( end - plen,  end );
                        edpt = end - plen  ;
                    } else {
                        M.Ctoast("削除出来る語句は在りません。");
                    }
                    break;
                default:
                    // Optional automatic line break after a spoken closing bracket or full stop,
                    // controlled by two settings flags.
                    if ((G.atCr0 && sVal.equals("」")) || (G.atCr1 && sVal.equals("。"))) {
                        sVal += "\n";
                    }
                    G.vbf.insert(edpt, sVal);
                    C.l(edpt + " " + sVal);

                    int slen = sVal.length();
                    edpt += slen;

                    // When the history is full, the oldest entry is dropped. phsCnt 10 becomes 9,
                    // indexes 1..9 move to 0..8, and the new entry is written at 9.
                    if ( phsCnt >= phsMax){
                        phsCnt--;
                        C.l("---- 語句入力 ---- " + phsCnt + " " + phsMax );
                        System.arraycopy(phrase[0], 1, phrase[0], 0, phsCnt);
                        System.arraycopy(phrase[1], 1, phrase[1], 0, phsCnt);
                    }
                    phrase[0][phsCnt] = edpt;
                    phrase[1][phsCnt] = slen;

                    phsCnt ++ ;
                    C.l("---- 語句入力 ---- " + phsCnt + " " + slen);
                    break;
            }
            edTx.setText(G.vbf);
            edTx.setSelection(edpt);

            // Saves every G.atsv results, e.g. every 5th when G.atsv is 5; 0 or less disables it.
            if ( G.atsv > 0 ) {
                atsvCnt ++ ;
                C.l(atsvCnt + "/" + G.atsv);
                if ( atsvCnt >= G.atsv ) {
                    ((Globals) ac.getApplication()).GlobalsAllSave(-1);
                    M.Ctoast("自動保存実行 ");
                    atsvCnt = 0;
                }
            }
            // Restarting after each result is what makes input continuous.
            startSpeechRecognition();
        }

        // Blink sequence for a chosen slot: hidden after 1 s, shown again 400 ms later, and 1 s
        // after that every label is reset to its bare number.
        private final Runnable delayFunc = new Runnable() {
            public void run() {
                if (blkId < candi.length) candi[blkId].setTextColor(Color.TRANSPARENT);
                new Handler().postDelayed(delayFunc2, 400);
            }
        };
        private final Runnable delayFunc2 = new Runnable() {
            public void run() {
                if (blkId < candi.length) candi[blkId].setTextColor(Color.BLACK);
                new Handler().postDelayed(delayFunc3, 1000);
            }
        };
        private final Runnable delayFunc3 = new Runnable() {
            public void run() {
                int i = 0;
                for (int j = 0; j < candi.length; j++) {
                    candi[i++].setText((j + 1) + ". ");
                }
            }
        };

        public void onRmsChanged(float rmsdB) {
        }
    };

    /**
     * Each start destroys the previous recognizer and creates a new one bound to ac with the same
     * listener. ac must already be set by onCreate.
     */
    private static void startSpeechRecognition() {
        if (mRecognizer != null) {
            try {
                mRecognizer.destroy();
            } catch (Exception e) {
                C.l("------- mRecognizer.destroy() Error ------");
            }
        }
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(ac);
        mRecognizer.setRecognitionListener(mRecognitionListener);

        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        mRecognizer.startListening(intent);
    }

    public void onBackPressed() {
        C.l("onBackPressed()");
        closeProc();
    }

    /**
     * In trial mode with the limit reached, the Activity closes at once. Otherwise a confirmation
     * screen is opened with number 2, and an OK result finishes the Activity in onActivityResult.
     */
    private void closeProc() {
        if ( !G.free && G.inpCnt >= 30) {
            finish();
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(G.pack, G.pack + ".Db");
        if ( !G.free ) intent.putExtra("Voice", true);
        intent.putExtra("YN", true);
        intent.putExtra("Num", 2);
        intent.putExtra("Mesg", "終了しますか？");
        this.ac.startActivityForResult(intent, R.integer.YESNO_REQUEST);
    }

    /**
     * Cancels the timer and releases the recognizer. The static panels are cleared so the next
     * onWindowFocusChanged rebuilds them. Volume and the keep-screen-on flag set in onCreate are
     * restored.
     */
    protected void onDestroy() {
        super.onDestroy();

        if (bkt != null) { bkt.cancel(); }
        if (mRecognizer != null) {
            try {
                mRecognizer.destroy();
                mRecognizer = null;
            } catch (Exception e) {
                C.l("------- mRecognizer.destroy() Error ------");
            }
        }
        if (CanFl != null) {
            CanFl.removeAllViews();
            CanFl = null;
        }
        if (MenFl != null) {
            MenFl.removeAllViews();
            MenFl = null;
        }

        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mStreamVolume, 0);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        new M().exit_proc(this.ac);
    }

    protected void onActivityResult(int req, int resp, Intent data) {
        super.onActivityResult(req, resp, data);
        // Purchase result. A successful result whose data parses as JSON is recorded with
        // Bill.KeySave; a parse failure only shows a toast.
        if ( req == R.integer.BILL_REQUEST) {
            C.l("Bill ---- " + data.getIntExtra("RESPONSE_CODE", 0) );
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if ( resp == RESULT_OK ) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    Toast.makeText(this.ac, "購入成功!",
                            Toast.LENGTH_LONG).show();
                    Bill.KeySave( ac, true);
                }
                catch (JSONException e) {
                    Toast.makeText(this.ac, "Failed to parse purchase data.",
                            Toast.LENGTH_LONG).show();
                }
            } else {
                M.Ctoast( "購入は完了しませんでした。");
            }
            return;
        }
        if (req == R.integer.YESNO_REQUEST) {
            if ( resp == RESULT_OK )  {
                // Confirmation results are matched by the number sent with the request: 2 exits, 0
                // asks for permissions, and 1 empties the buffer and resets the cursor to 0.
                switch (data.getIntExtra("Num", -1)) {
                    case 2:
                        finish();
                        break;
                    case 0:
                        requestPermission();
                        M.mesgDB(ac, "初回のみ、ﾏｲｸとｽﾄﾚｰｼﾞの使用許可が必要です。\n次のｼｽﾃﾑ画面で「許可」をﾀｯﾌﾟしてください。");
                        break;
                    case 1:
                        int len = G.vbf.length();
                        G.vbf.setLength(0);
                        edTx.setText(G.vbf);
                        edpt = 0;
                        edTx.setSelection(edpt);
                        M.Ctoast(len + " 文字を\n削除しました。");
                        break;
                }
            }
            return;
        }
    }

    /**
     * Builds the candidate overlay. Rows span the display width in portrait and the display height
     * in landscape. Row height is 30 dp × 1.5 × 0.85; at density 3 that is 90 → 135 → 114 px,
     * which replaces the measured text size. The two command buttons get half the width each.
     */
    static FrameLayout CanFlInit(Activity act) {
        FrameLayout fl = FlInit(act, G.Vert, R.layout.voice_candi);
        int w;
        if ( G.Vert) w = G.dspW; else  w = G.dspH;
        C.l(G.dspW + "x" + G.dspH + " " + w);
        int size = (int) (((TextView) fl.findViewById(R.id.Candi0)).getTextSize());
        int em = (int) (30 * act.getResources().getDisplayMetrics().density);
        size = (int) (em * 1.5);
        size = (int) (size * 0.85F);

        int i = 0;
        for (int n = R.id.Candi0; n <= R.id.Candi4; n++) {
            candi[i] = (TextView) act.findViewById(n);
            candi[i].setWidth(w);
            candi[i].setHeight(size);
            i++;
        }
        for (int n = R.id.Cmd0; n <= R.id.Cmd1; n++) {
            TextView tv = (TextView) act.findViewById(n);
            tv.setWidth(w / 2);
            tv.setHeight(size);
        }
        return fl;
    }

    /**
     * Builds the menu overlay at a third of the short display side plus 20, e.g. 1080 → 380 px,
     * with rows sized like the candidate panel and labeled from mnTtl.
     */
    static FrameLayout MenuFlInit(Activity act) {
        FrameLayout mf = FlInit(act, G.Vert, R.layout.voice_menu);
        int w;
        if ( G.Vert) w = G.dspW; else  w = G.dspH;
        w = w / 3 + 20;
        C.l(G.dspW + "x" + G.dspH + " " + w);
        int size = (int) (((TextView) mf.findViewById(R.id.Menu0)).getTextSize());
        int em = (int) (30 * act.getResources().getDisplayMetrics().density);
        size = (int) (em * 1.5);
        size = (int) (size * 0.85F);

        int i = 0;
        for (int n = R.id.Menu0; n <= R.id.Menu6; n++) {
            TextView tv = (TextView) act.findViewById(n);
            tv.setText( mnTtl[i] );
            tv.setWidth(w);
            tv.setHeight(size);
            i++;
        }
        return mf;
    }

    /**
     * Inflates the layout without a parent and layers it over the content view. It is anchored
     * bottom-left in portrait and top-right in landscape.
     */
    static FrameLayout FlInit(Activity act, boolean vertical, int resource) {
        FrameLayout fl = (FrameLayout) act.getLayoutInflater().inflate(resource, null);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.gravity = (vertical ? Gravity.BOTTOM | Gravity.LEFT : Gravity.TOP | Gravity.RIGHT);
        act.addContentView(fl, flp);
        return fl;
    }

}

/*
 * Edits the speech-recognition settings held in static fields of G: four on/off options shown as
 * check boxes, and four integers shown as seek bars with number labels. onCreate copies G into the
 * views, setting each seek bar position to the value minus the lower bound of its range pair.
 * onProgressChanged turns a position back into a value and writes it into the label. OK parses the
 * labels back into G and finishes, while Close finishes without writing anything, so edits are
 * dropped.
 */
package tokyo.phs.voice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

// 音声認識環境設定

public class VoiceEnv extends Activity implements SeekBar.OnSeekBarChangeListener {
	CheckBox	atsel, atcr0, atcr1, crlf;
	TextView	num0, num05, num1, num2;
	TextView	t0, t05, t1, t2;
	SeekBar		sb0, sb05, sb1, sb2;

	/**
	 * Each pair is {lower, upper} for one setting. The lower bound is the seek bar offset, and
	 * both bounds appear in the titles; for example, EFSZ gives the title range 30-50.
	 */
	static final int[]	EFSZ = {30,  50}, ELSZ = {  0, 100},	// 入力文字サイズ、行間隔
						TOUT = { 3,  30}, ATSV = {  0,  30};	// 候補ウィンドウ表示秒数、自動保存認識回数毎

	@Override public void onCreate(Bundle sis) {
		// Full screen unless G.stbd is set; the window flag is added before super.onCreate and
		// setContentView.
		if (!G.stbd)	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(sis);
		setContentView(R.layout.voice_env);

		atsel = (CheckBox)findViewById(R.id.AtSel);
		atcr0 = (CheckBox)findViewById(R.id.AtCr0);
		atcr1 = (CheckBox)findViewById(R.id.AtCr1);
		crlf  = (CheckBox)findViewById( R.id.Crlf);
		atsel.setChecked(G.atSel);
		atcr0.setChecked(G.atCr0);
		atcr1.setChecked(G.atCr1);
		crlf.setChecked( G.crlf);

		t0  = (TextView)findViewById(R.id.T0);	// Title
		t05 = (TextView)findViewById(R.id.T05);
		t1  = (TextView)findViewById(R.id.T1);
		t2  = (TextView)findViewById(R.id.T2);
		t0 .setText("文字ｻｲｽﾞ("   +EFSZ[0]+"-"+EFSZ[1]+")");
		t05.setText("行間隔[%] ("+ELSZ[0]+"-"+ELSZ[1]+")");
		t1 .setText("候補ｳｨﾝﾄﾞｳ表示秒数("+TOUT[0]+"-"+TOUT[1]+")");
		t2 .setText("自動保存[認識回数毎]("+ATSV[0]+"-"+ATSV[1]+")");

		num0  = (TextView)findViewById(R.id.Num0);	// Num
		num05 = (TextView)findViewById(R.id.Num05);
		num1  = (TextView)findViewById(R.id.Num1);
		num2  = (TextView)findViewById(R.id.Num2);
		num0 .setText(""+G.efsz);
		num05.setText(""+G.elsp);
		num1 .setText(""+G.tout);
		num2 .setText(""+G.atsv);
		// An auto-save count below 1 is shown in red, matching the colouring that
		// onProgressChanged applies later.
		if (G.atsv < 1) num2.setTextColor(Color.RED);

		sb0  = (SeekBar)findViewById(R.id.Sb0);		// SeekBar
		sb05 = (SeekBar)findViewById(R.id.Sb05);
		sb1  = (SeekBar)findViewById(R.id.Sb1);
		sb2  = (SeekBar)findViewById(R.id.Sb2);
		// Example: a G.efsz of 40 puts sb0 at position 10, and onProgressChanged later shows 30 +
		// 10 = 40.
		sb0 .setProgress(G.efsz-EFSZ[0]);
		sb05.setProgress(G.elsp-ELSZ[0]);
		sb1 .setProgress(G.tout-TOUT[0]);
		sb2 .setProgress(G.atsv-ATSV[0]);
		// Listeners are attached only after setProgress, so the initial positions are not reported
		// to onProgressChanged.
		sb0.setOnSeekBarChangeListener(this);
		sb05.setOnSeekBarChangeListener(this);
		sb1.setOnSeekBarChangeListener(this);
		sb2.setOnSeekBarChangeListener(this);
	}

	@Override public void onProgressChanged(SeekBar sb, int progress, boolean fromTouch) {
		if (sb == sb0) num0.setText( ""+(EFSZ[0]+progress));
		if (sb == sb05)num05.setText(""+(ELSZ[0]+progress));
		if (sb == sb1) num1.setText( ""+(TOUT[0]+progress));
		// The colour is reset to black on every change of sb2, so the label stays red only while
		// the value is 0.
		if (sb == sb2){
			num2.setText(""+(ATSV[0]+progress));
			int color = Color.BLACK;
			if (progress+ATSV[0] == 0) color = Color.RED;
			num2.setTextColor(color);
		}
	}

	@Override public void onStartTrackingTouch(SeekBar seekBar) {}	// 使用しない
	@Override public void onStopTrackingTouch(SeekBar seekBar)  {}

	public void OK(View v){
		G.atSel = atsel.isChecked();
		G.atCr0 = atcr0.isChecked();
		G.atCr1 = atcr1.isChecked();
		G.crlf  = crlf.isChecked();
		// Values are read back from the label text, which is written only by onCreate and
		// onProgressChanged as a decimal integer.
		G.efsz = Integer.valueOf(num0.getText().toString());
		G.elsp = Integer.valueOf(num05.getText().toString());
		G.tout = Integer.valueOf(num1.getText().toString());
		G.atsv = Integer.valueOf(num2.getText().toString());
		Close(null);
	}

	public void Font(View v){
		Intent it = new Intent();
		it.setClassName(G.pack, G.pack+".Font");
		startActivity(it);
	}

	public void Help(View v){
		Intent it = new Intent();
		it.setClassName(G.pack, G.pack+".Help");
		it.putExtra("HelpName", "Voice");
		startActivity(it);
	}

	public void Close(View v){ finish(); }
}

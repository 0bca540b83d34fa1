/*
 * Shows a message dialog configured entirely by intent extras: Mesg sets the text, Voice reveals a
 * warning panel, YN keeps the No button, Mf adds a checkbox bound to G.mngMf, and Ypos moves the
 * layout. Yes returns RESULT_OK and hands Num back only when Num is zero or more, while No returns
 * RESULT_CANCELED.
 */
package tokyo.phs.voice;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Db extends Activity {
	boolean modif;
	boolean yesno;
	TextView str;
	int num;
	int ypos;
	Intent data;
	CheckBox mf;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fullscreen flag is set before setContentView so it applies from the first layout.
		if (!G.stbd) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.db);
		str = (TextView) findViewById(R.id.Str);
		float adds = 1.2f;
		if (G.typf != null) {
			str.setTypeface(G.typf);
			adds = 1.3f;
		}
		str.setLineSpacing(1.0f, adds);
		Intent it = getIntent();
		boolean voice = it.getBooleanExtra("Voice", false);
		if (voice == true) {
			LinearLayout warning = (LinearLayout) findViewById(R.id.Warn);
			warning.setVisibility(View.VISIBLE);
		}
		yesno = it.getBooleanExtra("YN", false);
		modif = it.getBooleanExtra("Mf", false);
		num = it.getIntExtra("Num", -1);
		ypos = it.getIntExtra("Ypos", -1);

		if (yesno == false) {
			Button yes = (Button) findViewById(R.id.Yes);
			yes.setText("確 認");
			Button No = (Button) findViewById(R.id.No);
			No.setVisibility(View.GONE);
		}
		if (modif == true) {
			mf = (CheckBox) findViewById(R.id.Modif);
			mf.setVisibility(View.VISIBLE);
			// mf is assigned only in this branch, and Yes reads it only under the same modif
			// check.
			mf.setChecked(G.mngMf);
		}

		String mesg = it.getStringExtra("Mesg");
		str.setText(mesg);
		data = new Intent();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// setY exists only from Honeycomb on, and the move is repeated on every focus change.
		if (ypos > -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			LinearLayout full = (LinearLayout) findViewById(R.id.Full);
			full.setY(ypos);
		}
	}

	public void Yes(View v) {
		// With Num at -1 nothing is set, so the caller sees the default RESULT_CANCELED.
		if (num > -1) {
			if (modif == true) {
				G.mngMf = mf.isChecked();
			}
			data.putExtra("Num", num);
			setResult(Activity.RESULT_OK, data);
		}
		finish();
	}

	public void No(View v) {
		setResult(Activity.RESULT_CANCELED, data);
		data.putExtra("Num", num);
		finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	public void Bill(View v) {
		// 料金処理
		C.l("Bill -------------------------------");
		// Buy runs against Voice.ac, so the purchase result lands in that activity; a true return,
		// meaning reply code 7, saves the key with false, which picks the already-purchased
		// message.
		if (Bill.Buy(Voice.ac)) {
			Bill.KeySave(Voice.ac, false);
		}
	}
}

/*
 * Callers like Bill and Fdwl still evaluate arguments such as concatenated strings before calling
 * l; the output simply goes nowhere.
 */
package tokyo.phs.voice;

/* デバッグ出力用のクラス。
 * どのメソッドも何もしない。
 */
public class C {
	public static final String Num() {
		return "";
	}
	public static final String getTag() {
		return "";
	}
	public static final void l(String s) {
	}
	public static final void ls() {
	}
	public static final void s(String s, int r) {
	}
	public static final void hb(byte[] b, int length) {
	}
	public static final void h(Byte[] b, int length) {
	}
	public static final void beep() {
	}
}

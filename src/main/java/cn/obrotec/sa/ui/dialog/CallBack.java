/*
 * Callback contract carrying an int result code and an untyped payload.
 */
package cn.obrotec.sa.ui.dialog;

public interface CallBack {
	public void callBack(int resultCode, Object obj);
}

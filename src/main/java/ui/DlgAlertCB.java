/*
 * Single-method callback interface; implementers receive one integer code through cb.
 */
package ui;

public interface DlgAlertCB {
	public void cb(int code);
}

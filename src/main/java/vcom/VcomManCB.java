/*
 * Single-method callback contract: implementers receive one VPath argument through cb.
 */
package vcom;

public interface VcomManCB {
	public void cb(VPath vp);
}

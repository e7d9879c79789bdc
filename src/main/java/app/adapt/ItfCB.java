/*
 * Callback taking a state code, plus data bytes for receive events.
 */
package app.adapt;

public interface ItfCB {
	public static final int STATE_CONNECTED = 0;
	public static final int STATE_DISCONN = 1;
	public static final int STATE_RECEIVED = 2;
		
	public abstract void cb(int state ,byte[] data);
}

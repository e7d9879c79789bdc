/*
 * Single-method callback taking an integer error code and an untyped result object.
 */
package device;

public interface JcmdCB {
	void cb(int errCode, Object obj);
}

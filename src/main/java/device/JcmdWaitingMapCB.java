/*
 * Single-method callback that receives one JcmdWaiting instance; usable as a lambda.
 */
package device;

public interface JcmdWaitingMapCB {
	void cb(JcmdWaiting jw);
}

/*
 * Single-method callback that receives a Device and returns a boolean result.
 */
package device;

public interface DeviceManCB {
    boolean cb(Device dev);
}

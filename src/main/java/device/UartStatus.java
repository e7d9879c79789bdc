/*
 * Snapshot of a configuration string plus byte and frame counters for received, sent and failed
 * traffic. The no-argument constructor leaves every counter at zero. The second constructor takes
 * all seven values in field order, and copy overwrites all seven from another snapshot.
 */
package device;

public class UartStatus {
	public String uartCfg;
	public int uartRecvByte;
	public int uartRecvFrame;
	public int uartSendByte;
	public int uartSendFrame;
	public int uartFailByte;
	public int uartFailFrame;
	
	/**
	 * uartCfg starts as an empty string rather than null.
	 */
	public UartStatus() {
		uartCfg = "";
	}
	
	public UartStatus(String uartCfg, int uartRecvByte,
			int uartRecvFrame, int uartSendByte, int uartSendFrame,
			int uartFailByte, int uartFailFrame) {
		this.uartCfg = uartCfg;
		this.uartRecvByte = uartRecvByte;
		this.uartRecvFrame = uartRecvFrame;
		this.uartSendByte = uartSendByte;
		this.uartSendFrame = uartSendFrame;
		this.uartFailByte = uartFailByte;
		this.uartFailFrame = uartFailFrame;
	}
	
	public void copy(UartStatus status) {
		this.uartCfg = status.uartCfg;
		this.uartRecvByte = status.uartRecvByte;
		this.uartRecvFrame = status.uartRecvFrame;
		this.uartSendByte = status.uartSendByte;
		this.uartSendFrame = status.uartSendFrame;
		this.uartFailByte = status.uartFailByte;
		this.uartFailFrame = status.uartFailFrame;
	}
}

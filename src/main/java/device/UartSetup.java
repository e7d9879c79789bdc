/*
 * Mutable serial port settings with no constructor logic, so every field starts at the Java
 * default (zero, false or null) except gapTime. copy overwrites all nineteen fields from another
 * instance, so a new instance that is then copied matches its source.
 */
package device;

public class UartSetup {
	public int baudrate;
	public int databits;
	public int stopbits;
	public String parity;
	public String flowCtrl;
	public int bufSize;   /*internal buffer size*/
	public String proto;
	public int frameLen;
	public int frameTime;
	public boolean tagEn;
	public int tagStart;
	public int tagEnd;
	public boolean swFlowCtrl;
	public int xon;
	public int xoff;
	public String cliGetin;
	public String serialString;
	public int cliWaitTime;
	/**
	 * The only field with an explicit start value; a fresh instance has gapTime 50 until copy or a
	 * caller changes it.
	 */
	public int gapTime = 50;
	
	public void copy(UartSetup uart) {
		this.baudrate = uart.baudrate;
		this.databits = uart.databits;
		this.stopbits = uart.stopbits;
		this.parity = uart.parity;
		this.flowCtrl = uart.flowCtrl;
		this.bufSize = uart.bufSize;
		this.proto = uart.proto;
		this.frameLen = uart.frameLen;
		this.frameTime = uart.frameTime;
		this.tagEn = uart.tagEn;
		this.tagStart = uart.tagStart;
		this.tagEnd = uart.tagEnd;
		this.swFlowCtrl = uart.swFlowCtrl;
		this.xon = uart.xon;
		this.xoff = uart.xoff;
		this.cliGetin = uart.cliGetin;
		this.serialString = uart.serialString;
		this.cliWaitTime = uart.cliWaitTime;
		this.gapTime = uart.gapTime;
	}
}

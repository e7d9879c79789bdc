/*
 * Base for transport adapters. It holds a TYPE_ code and an event callback, and declares connect,
 * send, close, remove and status operations for subclasses.
 */
package app.adapt;

public abstract class ItfAdapt {
	public final static int TYPE_UART = 0;
	public final static int TYPE_TCPS = 1;
	public final static int TYPE_TCPC = 2;
	public final static int TYPE_TCPS_MODBUS = 3;
	public final static int TYPE_TCPC_MODBUS = 4;
	
	public int type;
	public ItfCB callback;

	public ItfAdapt(int type,ItfCB callback){
		this.type = type;
		this.callback = callback;
	}
	
	public abstract void doConnect();
	public abstract void doSend(byte[] buf);
	public abstract void doClose();
	public abstract void doRemove();
	public abstract boolean isConnect();
}

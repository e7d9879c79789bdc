/*
 * Serial-port adapter built on the gnu.io library. The constructor starts a reader thread at once,
 * SetPara stores the port settings, and doConnect opens the port and notifies the callback. The
 * reader idles until SetPara has run and doConnect has succeeded. It then gathers each burst of
 * incoming bytes and passes it to the callback as STATE_RECEIVED. doRemove ends the reader loop.
 */
package app.adapt;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import util.EUtil;

public class Uart extends ItfAdapt
		implements Runnable {
	private String portName = "COM3";
	private int baudRate = 115200;
	private int databits = SerialPort.DATABITS_8;
	private int stopbits =  SerialPort.STOPBITS_1;
	private int parity =  SerialPort.PARITY_NONE;
	private SerialPort serialPort;
	private OutputStream out;
	private InputStream in;
	private CommPortIdentifier portIdentifier;  
	private boolean inited = false;
	private boolean connected = false;
	private boolean removed = false;
	/**
	 * Collects the bytes of one received burst; capacity 1024.
	 */
	private ByteBuffer dataBuffer = ByteBuffer.allocate(1024);	

	public Uart(int type,ItfCB callback) {
		super(type,callback);

		Thread thread = new Thread(this);
		thread.start();		
	}	

	public void SetPara(String port,int baud,int db,int sb,String p)
	{
		// Names starting with a slash are kept as given; others are upper-cased, so com3 becomes
		// COM3.
		portName = port.startsWith("/") ? port : port.toUpperCase();
		baudRate = baud;
		databits = db;
		stopbits = sb;
		// Parity text is matched ignoring case; anything other than EVEN or ODD falls back to no
		// parity.
		if(p.equalsIgnoreCase("None"))
			parity = SerialPort.PARITY_NONE;
		else if(p.equalsIgnoreCase("EVEN"))
			parity = SerialPort.PARITY_EVEN;
		else if(p.equalsIgnoreCase("ODD"))
			parity = SerialPort.PARITY_ODD;
		else
			parity = SerialPort.PARITY_NONE;
		// Lets the reader thread begin reading once the port is also connected.
		inited = true;
	}
	
	public void doConnect() {
		// Repeated calls while connected do nothing.
		if(connected) return;
		try {
			portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
			if (portIdentifier.isCurrentlyOwned())
			{
				System.out.println("Error: Port is currently in use");
			}
			else
			{
				// Waits up to 2000 ms for ownership, registering this class's name as owner.
				CommPort commPort = portIdentifier.open(this.getClass().getName(),2000);
				if ( commPort instanceof SerialPort)	
				{			        	
					serialPort = (SerialPort) commPort;
					serialPort.setSerialPortParams(baudRate,databits,stopbits,parity);
					out = serialPort.getOutputStream();
					in = serialPort.getInputStream();
					
					connected = true;
					if(callback!=null){
						callback.cb(ItfCB.STATE_CONNECTED, null);
					}
				}
			}		
		} catch (NoSuchPortException | PortInUseException | UnsupportedCommOperationException | IOException e) {
			e.printStackTrace();
		}			
	}
	
	public void doSend(byte[] buf) {	
		if(connected == false) return;
		try {
			System.out.println("UART Send:"+EUtil.printByte(buf));
			
			int len = buf.length;						
			byte[] b = new byte[len];
			for(int i=0;i<len;i++){							
				b[i] = buf[i] ;
			}
			out.write(b);
			// The pause after each write spaces consecutive frames at least 10 ms apart.
			Thread.sleep(10);	
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}	
	}
	
	public void doClose() {
		// Closing only when connected makes repeated closes harmless; afterwards the reader loop
		// goes back to idling.
		if(connected == true){
			serialPort.close();
			connected = false;
		}
	}
	
	public void doRemove()
	{
		System.out.println("do Remove!!!");
		doClose();
		
		// Set after closing; the reader thread sees it on its next pass and exits.
		removed = true;
	}
	
	public boolean isConnect()
	{
		return connected;
	}
	
	public void run() {
		while(removed == false){			
			// Polls every 300 ms until the port is both configured and open.
			if(inited==false || connected == false){
				EUtil.sleep(300);
				continue;
			}	

			try {
				byte[] buffer = new byte[1024];  
				int len = in.read(buffer); 
				dataBuffer.clear();
				// Keeps appending while more bytes are available after each 300 ms pause, so a
				// frame split across reads arrives as one array. For example, reads of 5 then 3
				// bytes give one 8-byte callback. If the first read returns no bytes, the callback
				// still receives an empty array.
				while(len>0){
					dataBuffer.put(buffer, 0, len);
					EUtil.sleep(300);
					len = in.available() > 0 ? in.read(buffer) : 0; 
				}						
				dataBuffer.flip();
				if(callback!=null){
					byte[] b = new byte[dataBuffer.remaining()];
					dataBuffer.get(b);
					System.out.println("UART Recv:"+EUtil.printByte(b));									
					callback.cb(ItfCB.STATE_RECEIVED, b);
				}						
			} catch (IOException e) {
				// A read failure closes the port, and the loop then idles until doConnect succeeds
				// again.
				e.printStackTrace();
				doClose();
			}							
		}

		doClose();
		
		EUtil.sleep(500);
	}
}

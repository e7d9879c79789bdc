/*
 * Keeps a local copy of an 8-channel I/O device's state (digital inputs and outputs, analog
 * inputs, input counters and settings) and exchanges Modbus frames with it over a TCP server, a
 * TCP client or a serial adapter. Every request method builds a frame, records the expected reply
 * in cmdWait and sends it through doSend. didReceive decodes the reply, uses cmdWait to tell which
 * register block the values belong to, updates the arrays, clears cmdWait and usually refreshes
 * the view. Callers space out requests by polling until cmdWait is null, and doWait clears it
 * after a timeout if no reply comes. A self-rescheduling timer reads the counters every refresh
 * interval while connected.
 */
package app.io;

import app.adapt.ItfAdapt;
import app.adapt.ItfCB;
import app.adapt.TcpClient;
import app.adapt.TcpServer;
import app.adapt.Uart;

import database.DBDevIOSet;

import java.util.Timer;
import java.util.TimerTask;

import util.EUtil;

public class DevIO {
	/**
	 * Key used to load the saved setup for this device.
	 */
	private String devMac = "";
	public ItfAdapt adapt;
	public boolean[] DIList = new boolean[8];
	public boolean[] DOList = new boolean[8];
	public int[] AIList = new int[8];
	public int[] DICountList = new int[8];
	/**
	 * An entry is null for any channel whose count interval is 0.
	 */
	public CountSave[] CountSaveList;
	public DevIOSetup devIoSetup;
	/**
	 * The outstanding request: null means a new request may be sent, otherwise it tells didReceive
	 * how to read the reply.
	 */
	public CmdWait cmdWait;

	public int baudrate;
	public boolean report;
	public int version;
	public long lastRefresh = 0;
	private FMAppIO fmAppIO;
	public boolean autoRefresh=true;
	public String protocol;
	public int modbusDevId;
	/**
	 * Sequence counter, incremented for each TCP frame and written into header bytes 1 to 4.
	 */
	private int modbusSN=0;

	public DevIO() {
		devIoSetup = new DevIOSetup();
		updateCountSaveList();
	}

	public void updateCountSaveList(){
		// Must run again whenever devIoSetup changes. The interval is converted to a number of
		// refresh periods, e.g. interval 60 with refreshTimer 5 gives 12. refreshTimer must be
		// nonzero whenever any interval is nonzero, or the integer division throws.
		CountSaveList=new CountSave[8];
		for(int i=0;i<8;i++){
			if(devIoSetup.DICountIntervalList[i]!=0){
				CountSaveList[i]=new CountSave(devIoSetup.DICountIntervalList[i]/devIoSetup.refreshTimer);
			}else{
				CountSaveList[i]=null;
			}
		}
	}

	public void setDevMac(String devMac) {
		this.devMac = devMac;
		// 根据设备mac地址查询保存的设置
		DevIOSetup setup=DBDevIOSet.getDevIOSetupByMac(devMac);
		if(setup!=null)
			devIoSetup=setup;
		updateCountSaveList();
	}

	public String getDevMac() {
		return devMac;
	}

	public void close() {
	}

	public void setFMAppIO(FMAppIO fm) {
		this.fmAppIO = fm;
	}

	public boolean isConnect() {
		if (adapt != null) {
			return adapt.isConnect();
		} else
			return false;
	}

	public void setAdaptTCPServer(int localPort) {
		// All three adapter setters use the same callback: connect notifies fmAppIO, received
		// bytes go to didReceive, and disconnect is ignored.
		TcpServer tcpServer = new TcpServer(ItfAdapt.TYPE_TCPS, new ItfCB() {

			@Override
			public void cb(int state, byte[] buf) {
				if (state == ItfCB.STATE_CONNECTED) {
					if (fmAppIO != null) {
						fmAppIO.connectOK();
					}
				} else if (state == ItfCB.STATE_DISCONN) {

				} else if (state == ItfCB.STATE_RECEIVED) {
					didReceive(buf);
				}
			}
		});
		tcpServer.SetPara(localPort);
		tcpServer.doConnect();
		adapt = tcpServer;
	}

	public void setAdaptTCPClient(String servAddr, int servPort, int localPort) {
		TcpClient tcpClient = new TcpClient(ItfAdapt.TYPE_TCPC, new ItfCB() {

			@Override
			public void cb(int state, byte[] buf) {
				if (state == ItfCB.STATE_CONNECTED) {
					if (fmAppIO != null) {
						fmAppIO.connectOK();
					}
				} else if (state == ItfCB.STATE_DISCONN) {

				} else if (state == ItfCB.STATE_RECEIVED) {
					didReceive(buf);
				}
			}
		});
		tcpClient.SetPara(servAddr, servPort, localPort);
		tcpClient.doConnect();
		adapt = tcpClient;
	}

	public void setAdaptUART(String port, int baud, int databits, int stopbits, String parity) {
		Uart uart = new Uart(ItfAdapt.TYPE_UART, new ItfCB() {

			@Override
			public void cb(int state, byte[] buf) {
				if (state == ItfCB.STATE_CONNECTED) {
					if (fmAppIO != null) {
						fmAppIO.connectOK();
					}
				} else if (state == ItfCB.STATE_DISCONN) {

				} else if (state == ItfCB.STATE_RECEIVED) {
					didReceive(buf);
				}
			}
		});

		uart.SetPara(port, baud, databits, stopbits, parity);
		uart.doConnect();
		adapt = uart;

	}

	/**
	 * 初始化数据
	 */
	public void initData() {

		Timer timer = new Timer();
		// Runs once after 100 ms on its own timer thread and issues requests 0 to 6 in order, each
		// one waiting until the previous one is answered or times out.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				for (int j = 0; j < 7; j++) {
					while (cmdWait != null) {
						EUtil.sleep(100);
					}
					sendWait(j, 5000);
				}

			}
		}, 100);

	}

	Timer timerRefresh = new Timer();
	private boolean refreshRun = false;

	// one refresh chain: a later Connect leaves the running one
	public synchronized void startRefresh() {
		if (refreshRun)
			return;
		// Set under the lock so that only one refresh chain is ever started.
		refreshRun = true;
		scheduleRefresh();
	}

	private void scheduleRefresh() {
		// Each run schedules the next, so the gap is refreshTimer seconds plus the time of the
		// run. refreshTimer is read again each time, so a change applies from the next cycle. When
		// autoRefresh is off or the link is down the chain keeps running and only skips the read.
		timerRefresh.schedule(new TimerTask() {

			@Override
			public void run() {
				if(autoRefresh)
				if (adapt != null && adapt.isConnect()) {
					doRefresh();
				}
				scheduleRefresh();
			}
		}, devIoSetup.refreshTimer * 1000);
	}

	private void doRefresh() {
		// Blocks the refresh thread until no request is pending, then reads the counters (request
		// 1).
		while (cmdWait != null) {
			EUtil.sleep(100);
		}
		sendWait(1, 5000);
	}

	/**
	 * 设置波特率和主动上报
	 * 
	 */
	public void doSetBaudReport(int baud, boolean repEn) {
		// A command is sent only when the value differs from the one last read from the device.
		if (baud != baudrate) {
			while (cmdWait != null) {
				EUtil.sleep(100);
			}
			sendSetBaudWait(5000, baud);
		}
		if (repEn != report) {
			while (cmdWait != null) {
				EUtil.sleep(100);
			}
			sendSetRepEnWait(5000, repEn);
		}
	}

	public void doSetCountInit(int idx,int val){
		while (cmdWait != null) {
			EUtil.sleep(100);
		}
		// Counter registers start at 0x44, so idx 2 writes register 0x46.
		sendSetCountInit(5000,0x44+idx, val);
	}

	Timer waitTimer = null;

	private void sendSetBaudWait(int wait, int baud) {
		doSetBaudrate(baud);
		doWait(wait);
	}

	private void sendSetRepEnWait(int wait, boolean rpen) {
		doSetReportEn(rpen);
		doWait(wait);
	}

	private void sendSetCountInit(int wait,int regAdd, int val) {
		doSetCounts(regAdd,val);
		doWait(wait);
	}

	private void sendWait(int i, int wait) {
		// Maps a request index to a read; indices outside 0 to 6 send nothing and start no
		// timeout.
		if (i == 0) {
			doGetDigital(false);
		} else if (i == 1) {
			doGetCounts();
		} else if (i == 2) {
			doGetAIAll();
		} else if (i == 3) {
			doGetDigital(true);
		} else if (i == 4) {
			doGetBaudrate();
		} else if (i == 5) {
			doGetReportEn();
		} else if (i == 6) {
			doGetVersion();
		} else {
			return;
		}
		doWait(wait);
	}

	// 超时清除cmdWait
	private void doWait(int wait) {
		// Only one timeout timer exists at a time; starting a new one cancels the previous one.
		if (waitTimer != null) {
			waitTimer.cancel();
			waitTimer.purge();
		}
		final CmdWait cw = cmdWait;
		final Timer timer = waitTimer = new Timer();
		waitTimer.schedule(new TimerTask() {
			public void run() {
				// The timeout clears cmdWait only if it still holds the request captured here, so
				// a newer request is never released by an older timeout.
				if (cmdWait != null && cmdWait == cw) {
					cmdWait = null;
				}
				timer.cancel();
				if (waitTimer == timer)
					waitTimer = null;
			}
		}, wait);
	}

	/**
	 * 响应回调，保存DO数据
	 * 
	 * @param regAdd
	 * @param regVal
	 */
	public void setDORegist(int regAdd, int regVal) {
		// Coil addresses 16 to 23 map to DO channels 0 to 7, e.g. 0x12 sets index 2.
		if (regAdd >= 16 && regAdd <= 23) {
			int idx = regAdd - 16;
			DOList[idx] = (regVal != 0);
		}
	}

	public void setDORegistAll(byte val) {
		// Bit i sets channel i, e.g. 0x05 switches channels 0 and 2 on and the rest off.
		int idx = 0, mask = 0x1;
		for (int i = 0; i < 8; i++) {
			if ((val & (mask << idx)) == 0) {
				DOList[i] = false;
			} else
				DOList[i] = true;
			idx++;
		}
	}

	public void setDIRegistAll(byte val) {
		int idx = 0, mask = 0x1;
		for (int i = 0; i < 8; i++) {
			if ((val & (mask << idx)) == 0) {
				DIList[i] = false;
			} else
				DIList[i] = true;
			idx++;
		}
	}

	public void setAIRegist(Integer[] ais) {
		// Needs at least 8 values; didReceive only calls this after checking for a length of 8.
		for (int i = 0; i < 8; i++) {
			AIList[i] = ais[i];
		}
	}

	public void setSetupRegist(int reg, int val) {
		// 0x3f is the report flag, 0x40 is a baud index converted to a rate, and 0x41 is the
		// version.
		if (reg == 0x3f) {
			report = (val != 0);
		} else if (reg == 0x40) {
			baudrate = Regists.idxToBaud(val);
		} else if (reg == 0x41) {
			version = val;
		}

		if(reg >= 0x44 && reg<=0x4b){
			int idx=reg-0x44;
			// delt is the change since the last reading, e.g. 100 then 130 gives 30. The first
			// reading after start is measured from 0.
			int delt=val-DICountList[idx];
			DICountList[idx]=val;
			if(CountSaveList[idx]!=null)
				CountSaveList[idx].addDelt(delt);
		}
	}

	public void setSetupRegist(int reg, Integer[] val) {
		// Only a block read starting at 0x44 is handled; a shorter reply updates just the leading
		// counters.
		if (reg == 0x44) {
			for(int i=0;i<8 && i<val.length;i++){
				int delt=val[i]-DICountList[i];
				DICountList[i]=val[i];
				if(CountSaveList[i]!=null)
					CountSaveList[i].addDelt(delt);
			}
		}
	}

	private void doSend(byte[] bcmd) {
		if (protocol != null && protocol.indexOf("TCP") >= 0) {
			// For TCP the last two bytes of the frame are dropped and a 6-byte header is
			// prepended: device id, a 4-byte little-endian sequence number and the payload length.
			// An 8-byte frame becomes 12 bytes with b[5] equal to 6.
			byte[] b = new byte[bcmd.length - 2 + 6];
			b[0] = (byte) (modbusDevId & 0xff);
			modbusSN++;
			b[1] = (byte) (modbusSN & 0xff);
			b[2] = (byte) ((modbusSN >> 8) & 0xff);
			b[3] = (byte) ((modbusSN >> 16) & 0xff);
			b[4] = (byte) ((modbusSN >> 24) & 0xff);
			b[5] = (byte) (bcmd.length - 2);

			for (int i = 0; i < bcmd.length - 2; i++) {
				b[6 + i] = bcmd[i];
			}
			adapt.doSend(b);
		} else {
			adapt.doSend(bcmd);
		}
	}

	public void doSetDO(int idx, boolean isOpen) {
		byte[] bcmd = Modbus.writePack(1, 5, idx, isOpen ? 0xFF00 : 0x0000);
		cmdWait = new CmdWait(5, idx);
		doSend(bcmd);
	}

	public void doSetDO(int valAll) {
		byte[] bcmd = Modbus.writePack(1, 15, 0x10, 8, valAll);
		cmdWait = new CmdWait(15, 0x10);
		doSend(bcmd);
		// DOList is updated locally at once; the code-15 reply only releases cmdWait.
		setDORegistAll((byte) (valAll & 0xff));
	}

	public void doGetDigital(boolean isDO) {
		byte[] bcmd = null;
		if (isDO) {
			bcmd = Modbus.readPack(1, 1, 0x10, 8);
			cmdWait = new CmdWait(1, 0x10);
		} else {
			bcmd = Modbus.readPack(1, 1, 0x0, 8);
			cmdWait = new CmdWait(1, 0x0);
		}
		doSend(bcmd);
	}

	public void doGetAIAll() {
		byte[] bcmd = Modbus.readPack(1, 4, 0, 8);
		cmdWait = new CmdWait(4, 0);
		doSend(bcmd);
	}

	public void doSetReportEn(boolean enable) {
		byte[] bcmd = Modbus.writePack(1, 6, 0x3f, enable ? 1 : 0);
		cmdWait = new CmdWait(6, 0x3f);
		doSend(bcmd);
	}

	public void doGetReportEn() {
		byte[] bcmd = Modbus.writePack(1, 3, 0x3f, 1);
		cmdWait = new CmdWait(3, 0x3f);
		doSend(bcmd);
	}

	public void doSetBaudrate(int baud) {
		int baudIdx = Regists.baudToIdx(baud);
		byte[] bcmd = Modbus.writePack(1, 6, 0x40, baudIdx);
		cmdWait = new CmdWait(6, 0x40);
		doSend(bcmd);

	}

	public void doGetBaudrate() {
		byte[] bcmd = Modbus.writePack(1, 3, 0x40, 1);
		cmdWait = new CmdWait(3, 0x40);
		doSend(bcmd);

	}

	public void doGetVersion() {

		byte[] bcmd = Modbus.readPack(1, 3, 0x41, 1);
		cmdWait = new CmdWait(3, 0x41);
		doSend(bcmd);
	}

	public void doSetCounts(int regAdd,int val) {
		byte[] bcmd = Modbus.writePack(1, 6, regAdd, val);
		cmdWait = new CmdWait(6, regAdd);
		doSend(bcmd);

	}

	public void doGetCounts() {
		byte[] bcmd = Modbus.readPack(1, 3, 0x44, 8);
		cmdWait = new CmdWait(3, 0x44);
		doSend(bcmd);
	}

	public void didReceive(byte[] recv) {
		if (recv == null) {
			return;
		}
		if (protocol != null && protocol.indexOf("TCP") >= 0) {
			if (recv.length < 6) {
				return;
			}
			// Reverses the TCP framing: strips the header and appends a freshly computed CRC so
			// the same parser handles both transports, e.g. 12 bytes become 6 payload bytes plus 2
			// CRC bytes.
			byte[] tmp = new byte[recv.length - 6 + 2];
			for (int i = 0; i < tmp.length - 2; i++) {
				tmp[i] = recv[i + 6];
			}
			int crcCode = Modbus.crcCalculate(tmp, tmp.length - 2);
			tmp[tmp.length - 2] = (byte) (crcCode & 0xff);
			tmp[tmp.length - 1] = (byte) ((crcCode >> 8) & 0xff);
			recv = tmp;
		}
		int stackAdd = Modbus.parseStatckAdd(recv);
		int ctrCode = -1;
		Integer[] vals = null;
		// Every request in this class addresses station 1; station 0 frames are handled only for
		// code 5 and leave cmdWait untouched.
		if (stackAdd == 1) {
			ctrCode = Modbus.parseCtrlCode(recv);
			switch (ctrCode) {
			case 1:
				vals = Modbus.parseRegList(recv);
				if (vals != null && vals.length == 1) {
					// A coil read reply does not say which block it came from, so cmdWait.regAdd
					// decides between DI (0x0) and DO (0x10).
					if (cmdWait != null && cmdWait.ctrCode == 1) {
						if (cmdWait.regAdd == 0x0) {
							setDIRegistAll((byte) (vals[0] & 0xff));
						} else if (cmdWait.regAdd == 0x10) {
							setDORegistAll((byte) (vals[0] & 0xff));
						}
					}
				}
				// cmdWait is cleared and the view refreshed even when parsing failed. fmAppIO must
				// be set before replies with codes 1, 3, 4 or 5 arrive.
				cmdWait = null;
				fmAppIO.updateView();
				break;
			case 3:
				vals = Modbus.parseRegList(recv);
				// One value goes to the single-register setter; several values go to the block
				// setter, which only acts for 0x44.
				if (vals != null && vals.length == 1) {
					if (cmdWait != null && cmdWait.ctrCode == 3) {
						setSetupRegist(cmdWait.regAdd, vals[0]);
					}
				}else if(vals != null){
					if (cmdWait != null && cmdWait.ctrCode == 3) {
						setSetupRegist(cmdWait.regAdd, vals);
					}
				}
				cmdWait = null;
				fmAppIO.updateView();
				break;
			case 4:
				vals = Modbus.parseRegList(recv);
				if (vals != null && vals.length == 8) {
					if (cmdWait != null && cmdWait.ctrCode == 4) {
						setAIRegist(vals);
					}
				}
				cmdWait = null;
				fmAppIO.updateView();
				break;
			case 5:
				int regAdd = Modbus.parseRegAdd(recv);
				int regVal = Modbus.parseRegValue(recv);
				setDORegist(regAdd, regVal);
				cmdWait = null;
				fmAppIO.updateView();
				break;
			case 6:
				// A write reply echoes the register and value, so the written value is applied
				// locally.
				setSetupRegist(Modbus.parseRegAdd(recv), Modbus.parseRegValue(recv));
				cmdWait = null;
				break;
			case 15:
				cmdWait = null;
				break;
			}
		} else if (stackAdd == 0) {
			ctrCode = Modbus.parseCtrlCode(recv);
			// A station 0 frame with code 5 is treated as an unsolicited output change.
			if (ctrCode == 5) {
				int regAdd = Modbus.parseRegAdd(recv);
				int regVal = Modbus.parseRegValue(recv);
				setDORegist(regAdd, regVal);
			}
		}
	}

}

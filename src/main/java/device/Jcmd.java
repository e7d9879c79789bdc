/*
 * Builds and reads the JSON messages exchanged with a device, and moves raw XML and script bodies
 * over the device channel. Static builders return request strings carrying a CID and "JCMD":1.
 * parse checks a reply's RC, hands its PL object to a per-command handler that writes into the
 * Device's status, setup and list fields, and asks for the next part when Remain is set. Broadcast
 * messages keyed by Agent are built by cmdUdpBroadCast and read by cmdUdpBroadCastRsp, which also
 * allocates the per-UART arrays that the UART handlers index. Config changes are sent as diffs
 * between a Device and an edited copy. XML and script bodies bypass JSON: they are read on a timer
 * thread that polls channelRead, between startReadDelay and stopReadDelay.
 */
package device;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import main.Prof;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.ELog;
import util.EUtil;

/**
 * All members are static, and each handler writes into the Device passed to it; the
 * isReadingScript flag is the only state the class holds.
 */
public class Jcmd {
	//MINI code base
	public static final int JCMD_CODE_MINI = 10000;
	//Get State Command
	public static final int JCMD_GET_STATE_REQ = (JCMD_CODE_MINI+1);
	/**
	 * Each response code is its request code plus one (here 10001 and 10002); parse depends on
	 * this when it asks for the next part of a reply with cid - 1.
	 */
	public static final int JCMD_GET_STATE_RSP = (JCMD_CODE_MINI+2);
	//Get Config Command
	public static final int JCMD_GET_CONFIG_REQ = (JCMD_CODE_MINI+3);
	public static final int JCMD_GET_CONFIG_RSP = (JCMD_CODE_MINI+4);
	//Set Config Command
	public static final int JCMD_SET_CONFIG_REQ = (JCMD_CODE_MINI+5);
	public static final int JCMD_SET_CONFIG_RSP = (JCMD_CODE_MINI+6);
	//Get Config Xml Command
	public static final int JCMD_GET_CONFIG_XML_REQ = (JCMD_CODE_MINI+7);
	public static final int JCMD_GET_CONFIG_XML_RSP = (JCMD_CODE_MINI+8);
	//Set Config Xml Command
	public static final int JCMD_SET_CONFIG_XML_REQ = (JCMD_CODE_MINI+9);
	public static final int JCMD_SET_CONFIG_XML_RSP = (JCMD_CODE_MINI+10);
	//WiFi Scan Command
	public static final int JCMD_WIFISCAN_REQ = (JCMD_CODE_MINI+11);
	public static final int JCMD_WIFISCAN_RSP = (JCMD_CODE_MINI+12);
	
	/**
	 * Script transfer codes are 10013/10014 and 10015/10016; the script body itself travels as raw
	 * bytes next to these JSON messages.
	 */
	public static final int JCMD_GET_SCRIPT_REQ = (JCMD_CODE_MINI+13);
	public static final int JCMD_GET_SCRIPT_RSP = (JCMD_CODE_MINI+14);
	
	public static final int JCMD_SET_SCRIPT_REQ = (JCMD_CODE_MINI+15);
	public static final int JCMD_SET_SCRIPT_RSP = (JCMD_CODE_MINI+16);
	
	/**
	 * Built by cmdSetFsettingReq; parse has no case for JCMD_SET_FSETTING_RSP, so such a reply
	 * only returns its CID.
	 */
	public static final int JCMD_SET_FSETTING_REQ = (JCMD_CODE_MINI+17);
	public static final int JCMD_SET_FSETTING_RSP = (JCMD_CODE_MINI+18);
	
	/**
	 * Only the get response of this pair has a handler in parse, which keeps the ParaList as text.
	 */
	public static final int JCMD_SET_FLASH_PARA_REQ = (JCMD_CODE_MINI+19);
	public static final int JCMD_SET_FLASH_PARA_RSP = (JCMD_CODE_MINI+20);
	
	public static final int JCMD_GET_FLASH_PARA_REQ = (JCMD_CODE_MINI+21);
	public static final int JCMD_GET_FLASH_PARA_RSP = (JCMD_CODE_MINI+22);
	//Do Reload Command
	public static final int JCMD_DO_RELOAD_REQ = (JCMD_CODE_MINI*2+1);
	/**
	 * Action codes start at 2 × 10000, so JCMD_DO_RELOAD_REQ is 20001 and JCMD_DO_RESTART_REQ is
	 * 20003.
	 */
	public static final int JCMD_DO_RELOAD_RSP = (JCMD_CODE_MINI*2+2);
	//Do Restart Command
	public static final int JCMD_DO_RESTART_REQ = (JCMD_CODE_MINI*2+3);
	public static final int JCMD_DO_RESTART_RSP = (JCMD_CODE_MINI*2+4);
	//Do Upgrade Command
	public static final int JCMD_DO_UPGRADE_REQ = (JCMD_CODE_MINI*2+5);
	public static final int JCMD_DO_UPGRADE_RSP = (JCMD_CODE_MINI*2+6);
	//Do Data Send Command
	public static final int JCMD_DO_DATASEND_REQ = (JCMD_CODE_MINI*3+1);
	/**
	 * Codes 30001 and 30002; parse gives these no handler and returns the CID unchanged.
	 */
	public static final int JCMD_DO_DATASEND_RSP = (JCMD_CODE_MINI*3+2);
	//Log Command
	public static final int JCMD_LOG_REQ = (JCMD_CODE_MINI*4+1);
	/**
	 * Codes 40001 and 40002.
	 */
	public static final int JCMD_LOG_RSP = (JCMD_CODE_MINI*4+2);
	
	//Connected Command
	public static final int JCMD_CONNECTED = (JCMD_CODE_MINI*9);

	/**
	 * Value of the Remain field meaning no further parts; parse also uses it when Remain is
	 * absent.
	 */
	public static final int JCMD_REMAIN = 0;
	/**
	 * Result codes 0 to 8 are compared with the RC field and returned by parse; all lie below
	 * 10000, so a caller can tell an error or HASMORE from a returned response CID.
	 */
	public static final int JCMD_ERR_SUCCUSS = 0;
	public static final int JCMD_ERR_FAILED = 1;
	public static final int JCMD_ERR_NEED_PL = 2;
	public static final int JCMD_ERR_NEED_SOCK_NAME = 3;
	/**
	 * Returned by parse only after it has already sent the request for the next part.
	 */
	public static final int JCMD_ERR_HASMORE = 4;
	/**
	 * Returned by parse for a message with an Agent field but no CID, the shape read by
	 * cmdUdpBroadCastRsp.
	 */
	public static final int JCMD_ERR_JCMDKEEPER = 5;
	public static final int JCMD_ERR_DISCONNECT = 6;
	public static final int JCMD_ERR_TIMEOUT = 7;
	public static final int JCMD_ERR_DONOTHING = 8;
	
	/**
	 * Builds the broadcast JSON from the shared Prof instance; booleans go out as 1 or 0 and the
	 * port is prof.jcmdTcpPort. Returns null only if a put throws JSONException.
	 */
	public static String cmdUdpBroadCast(String connMode, String strIp, String mac) {
		Prof prof = Prof.sharedInstance();
		JSONObject jsonPL = new JSONObject();

		try {
			jsonPL.put("Agent", 0);
			jsonPL.put("Type", prof.type);
			// The version is a fixed literal in the message, not read from Prof.
			jsonPL.put("Version", "2.0.11c");
			jsonPL.put("ServEn", (prof.servEn) ? 1 : 0);
			String servIp = EUtil.getServerIp(strIp);
			if (servIp == null)
				servIp = "0.0.0.0";
			jsonPL.put("ServAddr", servIp);
			// DevMac is optional and left out when mac is null.
			if (mac != null)
				jsonPL.put("DevMac", mac);
			jsonPL.put("PasswordEn", (prof.pwdEn) ? 1 : 0);
			jsonPL.put("ClientEn", (prof.clientEn) ? 1 : 0);
			jsonPL.put("Zone", prof.zone);
			jsonPL.put("ConnectMode", connMode);
			jsonPL.put("ServPort", prof.jcmdTcpPort);

			return jsonPL.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Applies a broadcast reply to dev. Only Agent 0 is accepted, each optional key overwrites its
	 * Status field, and the device is then flagged local and online. A missing Agent, a mistyped
	 * value or malformed text raises JSONException, which is printed and leaves any fields already
	 * set in place.
	 */
	public static void cmdUdpBroadCastRsp(String cmd, Device dev) {
		try {
			JSONObject json = new JSONObject(cmd);
			int agent;
			agent = json.getInt("Agent");
			if (agent == 0) {
				if (json.has("Type")) {
					String pid = json.getString("Type");
					// UART arrays are rebuilt only when the product type is new or changed,
					// because their length comes from DevType.getUartNumber. Rebuilding replaces
					// every UartStatus and UartSetup with fresh objects, so earlier values are
					// lost; repeated replies with the same type keep the existing arrays.
					if (dev.status.productID == null || !dev.status.productID.equals(pid)) {
						dev.status.productID = json.getString("Type");
						int uartNo = DevType.getUartNumber(dev.status.productID);
						dev.status.uartStatus = new UartStatus[uartNo];
						dev.uartSetup = new UartSetup[uartNo];
						for (int i = 0; i < uartNo; i++) {
							dev.status.uartStatus[i] = new UartStatus();
							dev.uartSetup[i] = new UartSetup();
						}			
					}
				}	
				if (json.has("CustomerID"))
					dev.status.custID = json.getString("CustomerID");
				if (json.has("HostName"))
					dev.status.hostName = json.getString("HostName");
				if (json.has("Version"))
					dev.status.swVer = json.getString("Version");
				if (json.has("Uptime"))
					dev.status.upTime = json.getString("Uptime");
				if (json.has("MAC"))
					dev.status.mac = json.getString("MAC");
				if (json.has("State"))
					dev.status.jcmdState = json.getString("State");
				if (json.has("Zone"))
					dev.status.zone = json.getString("Zone");
				// udpJcmdSupport becomes true only for the value 1; any other number sets it
				// false.
				if (json.has("UdpSupport"))
					dev.udpJcmdSupport = (json.getInt("UdpSupport") == 1);
				// Reached only when every present key was read without error, so the device is
				// marked local and online whichever optional keys came.
				dev.isLocal = true;
				dev.status.position = "Local";
				dev.isOnline = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads one reply from dev. It returns the response CID when the reply is complete, a nonzero
	 * RC copied from the reply, JCMD_ERR_HASMORE after requesting the next part,
	 * JCMD_ERR_JCMDKEEPER for Agent messages, or JCMD_ERR_FAILED when the text or a required key
	 * cannot be read.
	 */
	public static int parse(Device dev, String strRpl) {
		try {
			JSONObject jsonCmd = new JSONObject(strRpl);
			// Agent messages without a CID are returned before logging and before any handler
			// runs, leaving them to the caller.
			if (!jsonCmd.has("CID") && jsonCmd.has("Agent")) {
				return JCMD_ERR_JCMDKEEPER;
			}
			ELog.Log(ELog.BOTHLOG, "Recv(" + dev.status.mac + "):" + jsonCmd.toString());

			// CID and RC are required; if either is missing, getInt throws and the method returns
			// JCMD_ERR_FAILED.
			int cid = jsonCmd.getInt("CID");
			int rc = jsonCmd.getInt("RC");
			// A failing RC is returned as is, e.g. RC 7 equals JCMD_ERR_TIMEOUT, and the PL is not
			// applied.
			if (rc != JCMD_ERR_SUCCUSS)
				return rc;
			int remain = JCMD_REMAIN;
			if (jsonCmd.has("Remain")) {
				remain = jsonCmd.getInt("Remain");
			}
			JSONObject jsonPL;
			// The handler runs before the Remain check, so each part of a multi-part reply is
			// applied as it arrives. CIDs without a case, such as JCMD_SET_CONFIG_RSP, are applied
			// nowhere and just returned.
			switch (cid) {
			case JCMD_GET_STATE_RSP:
				jsonPL = jsonCmd.getJSONObject("PL");
				cmdGetStateRsp(dev, jsonPL);
				break;
			case JCMD_GET_CONFIG_RSP:
				jsonPL = jsonCmd.getJSONObject("PL");
				cmdGetConfigRsp(dev, jsonPL);
				break;
			case JCMD_GET_CONFIG_XML_RSP:
				System.out.println("JCMD_GET_CONFIG_XML_RSP");
				// The XML body is not in the PL; the handler schedules a task that reads raw bytes
				// from the channel and returns at once.
				cmdGetConfigXmlRsp(dev, null);
				break;
			case JCMD_SET_CONFIG_XML_RSP:
				// A set-XML response starts streaming the local XML file to the device over the
				// channel.
				cmdSetConfigXmlRsp(dev, null);
				break;
			case JCMD_WIFISCAN_RSP:
				jsonPL = jsonCmd.getJSONObject("PL");
				cmdWifiScanRsp(dev, jsonPL);
				break;
			case JCMD_GET_SCRIPT_RSP:
				jsonPL = jsonCmd.getJSONObject("PL");
				cmdGetConfigScriptRsp(dev, jsonPL);
				break;
			case JCMD_SET_SCRIPT_RSP:
				// A set-script response starts streaming the local script file over the channel.
				cmdSetConfigScriptRsp(dev, null);
				break;
			case JCMD_GET_FLASH_PARA_RSP:
				jsonPL = jsonCmd.getJSONObject("PL");
				cmdGetFlashParaRsp(dev, jsonPL);
				break;
			}
			if (remain == JCMD_REMAIN) {
				return cid;
			}
			// More data pending: request the next part (CID of the request)
			String str = cmdGetMore(cid - 1, dev);
			// The follow-up goes out at once through dev.jcmdSend; e.g. a JCMD_GET_CONFIG_RSP
			// (10004) with Remain 1 sends {"CID":10003,"Remain":1,"JCMD":1}.
			dev.jcmdSend(str);
			return JCMD_ERR_HASMORE;
		} catch (JSONException e) {
			// On a parse error the raw reply text is printed rather than the stack trace.
			System.out.println(strRpl);
			return JCMD_ERR_FAILED;
		}
	}
	/**
	 * Builds a JCMD_SET_FSETTING_REQ whose PL holds Action "Set" when isSet is true and "Clear"
	 * otherwise.
	 */
	public static String cmdSetFsettingReq(boolean isSet) {
		JSONObject jsonCmd = new JSONObject();
		try {
			JSONObject jsonPL = new JSONObject();

			String action = isSet ? "Set" : "Clear";
			jsonPL.put("Action", action);
			jsonCmd.put("PL", jsonPL);

			jsonCmd.put("CID", JCMD_SET_FSETTING_REQ);
			jsonCmd.put("JCMD", 1);

			return jsonCmd.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Builds the follow-up request for a multi-part reply: the given CID with Remain set to 1 and
	 * no PL.
	 */
	private static String cmdGetMore(int cid, Device dev) {
		JSONObject jsonCmd = new JSONObject();
		try {
			jsonCmd.put("CID", cid);
			jsonCmd.put("Remain", 1);
			jsonCmd.put("JCMD", 1);

			return jsonCmd.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Replaces dev.wifiScanList with a new list built from the List array, one WifiScanItem per
	 * entry in order; Security 1 maps to true. The new list is assigned before parsing, so a
	 * JSONException partway leaves a partial list on dev.
	 */
	public static void cmdWifiScanRsp(Device dev, JSONObject jsonPL) throws JSONException {
		dev.wifiScanList = new ArrayList<WifiScanItem>();
		JSONArray jsonList = jsonPL.getJSONArray("List");
		int num = jsonList.length();
		for (int i = 0; i < num; i++) {
			JSONObject jsonItem = jsonList.getJSONObject(i);
			int channel = jsonItem.getInt("Channel");
			String ssid = jsonItem.getString("SSID");
			String mac = jsonItem.getString("MAC");
			int rssi = jsonItem.getInt("RSSI");
			boolean security = (jsonItem.getInt("Security") == 1);
			WifiScanItem item = new WifiScanItem(channel, ssid, mac, rssi, security);
			dev.wifiScanList.add(item);
		}
	}
	
	/**
	 * Streams dev.xmlFileName to the device as raw bytes between the text markers "xml start\r\n"
	 * and "xml end", the same markers cmdGetConfigXmlRsp looks for when receiving. Chunks of up to
	 * 1024 bytes are sent while each channelSend returns true.
	 */
	public static void cmdSetConfigXmlRsp(Device dev, JSONObject jsonPL) {
		String str = "xml start\r\n";
		// If the start marker cannot be sent, the loop never runs, but the end marker is still
		// sent below.
		boolean state = dev.channelSend(str);
		
		FileInputStream in = null;
		try {
			in = new FileInputStream(dev.xmlFileName);
			while(state) {
				byte b[] = new byte[1024];
				int readn;
				readn = in.read(b);
				if (readn <= 0)
					break;
				// Only the bytes read are copied, so a short final read sends exactly readn bytes
				// rather than the full 1024.
				byte sendb[] = new byte[readn];
				System.arraycopy(b, 0, sendb, 0, readn);
				state = dev.channelSend(sendb);
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		// A missing file or read error ends the body silently; the stream is closed here and the
		// end marker still goes out.
		try {
			if (in != null)
			   in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		str = "xml end";
		state = dev.channelSend(str);
	}
	
	/**
	 * Sends dev.scriptFileName raw in chunks of up to 512 bytes with no markers, stopping after
	 * the first failed channelSend; does nothing when no script file name is set. An empty name
	 * passes this check and ends in the FileNotFoundException branch.
	 */
	public static void cmdSetConfigScriptRsp(Device dev, JSONObject jsonPL) {
		if (dev.scriptFileName == null)
			return;

		FileInputStream in = null;
		try {
			boolean state = true;
			in = new FileInputStream(dev.scriptFileName);
			while(state) {
				byte b[] = new byte[512];
				int readn;
				readn = in.read(b);
				if (readn <= 0)
					break;
				byte sendb[] = new byte[readn];
				System.arraycopy(b, 0, sendb, 0, readn);
				state = dev.channelSend(sendb);
			}
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}
		try {
			if (in != null)
			   in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps the ParaList array as its JSON text in dev.flashPara; a missing ParaList throws back
	 * to parse, which returns JCMD_ERR_FAILED.
	 */
	public static void cmdGetFlashParaRsp(Device dev, JSONObject jsonPL) throws JSONException{
		JSONArray paraList = jsonPL.getJSONArray("ParaList");
		
		dev.flashPara = paraList.toString();
	}
	
	/**
	 * One flag for all devices: set when a script read is scheduled and cleared when the polling
	 * task finishes, whether or not a valid script arrived.
	 */
	public static boolean isReadingScript = false; 
	
	/**
	 * Receives a script whose body arrives after the JSON reply as raw bytes. PL gives Length and
	 * CheckSum; with no script file set, or Length 0 or unreadable, nothing is read, otherwise one
	 * polling task is scheduled 100 ms later.
	 */
	public static void cmdGetConfigScriptRsp(final Device dev, final JSONObject jsonPL) {
		int length = 0;
		
		if (dev.scriptFileName == null || dev.scriptFileName.equals(""))
			return;

		try {
			length = jsonPL.getInt("Length");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A missing Length stays 0 after the printed exception, so such a reply is ignored.
		if (length == 0)
			return;

		isReadingScript = true;
		// startReadDelay is matched by stopReadDelay at the end of the task, on every path out of
		// the loop.
		dev.startReadDelay();
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Length and CheckSum are read again inside the task; if CheckSum is missing it
				// stays 0.
				int length = 0;
				long checkSum = 0;
				try {
					length = jsonPL.getInt("Length");
					checkSum = jsonPL.getLong("CheckSum");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				int readn = 0;
				int timeout = 0;
				// Polls channelRead up to 50 times. A read is accepted only if this single buffer
				// holds exactly Length bytes and EUtil.checkSum32 over them, seeded with 0, equals
				// CheckSum; a body split over several reads, or with extra bytes, is not saved and
				// polling goes on to the limit.
				do {
					ByteBuffer buf = dev.channelRead();
					// The buffer is used in write mode: its position is the byte count, and flip
					// prepares it for get.
					readn = buf.position();
					System.out.println("cmdGetConfigScriptRsp::readn=" + readn);
					buf.flip();

					if (readn > 0) {
						byte b[] = new byte[readn];
						buf.get(b);
						long cs = EUtil.checkSum32(b, readn, 0);
						if (readn == length && checkSum == cs) {
							// saveScriptCfg overwrites the script file with the received bytes.
							saveScriptCfg(b, dev.scriptFileName);
							break;
						}
					}
				} while (++timeout < 50);

				isReadingScript = false;
				dev.stopReadDelay();
			}
		}, 100);
	}
	
	/**
	 * Receives the XML config that follows a JCMD_GET_CONFIG_XML_RSP as raw UTF-8 text. A task
	 * scheduled 100 ms later reads chunks, drops everything before "xml start\r\n", gathers text
	 * up to "xml end", saves it to dev.xmlFileName and calls dev.doJcmdGetConfigXmlOK. Without an
	 * end marker within the read limit it only calls stopReadDelay.
	 */
	public static void cmdGetConfigXmlRsp(final Device dev, final JSONObject jsonPL) {
		dev.startReadDelay();
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				String xml = "";
				int readn = 0;
				int timeout = 0;
				Charset charset = null;
				CharsetDecoder decoder = null;
				// CharsetDecoder.decode resets the decoder each call and reports malformed or
				// incomplete input by throwing CharacterCodingException, which is an IOException
				// and lands in the catch below.
				charset = Charset.forName("UTF-8");
				decoder = charset.newDecoder();
				
				// start turns true once the start marker is seen; pending holds undecoded bytes
				// carried to the next read.
				boolean start = false;
				ByteBuffer pending = null;

				// A decode error keeps the bytes (a character split between two reads) and reads on
				while (true) {
					// The counter timeout is shared by reads and decode errors, so the task makes
					// at most 50 attempts across both.
					try {
						do {
							ByteBuffer buf = dev.channelRead();
							readn = buf.position();
							System.out.println("cmdGetConfigXmlRsp::readn=" + readn);
							buf.flip();

							if (readn > 0) {
								String data;

								// Bytes left from a failed decode go before the new ones; e.g. a
								// 3-byte character arriving as 2 bytes then 1 makes the first
								// decode throw, keeps the 2 bytes, and decodes all 3 together on
								// the next read.
								if (pending != null)
									buf = ByteBuffer.allocate(pending.remaining() + readn).put(pending).put(buf).flip();
								// pending is set to a duplicate before decoding and cleared after,
								// so it stays non-null only when decode threw; the duplicate has
								// its own position and still covers all undecoded bytes.
								pending = buf.duplicate();
								CharBuffer charBuffer = decoder.decode(buf);
								pending = null;
								data = charBuffer.toString();
								// Text before the start marker is dropped; each chunk is searched
								// on its own, so the marker text must arrive within a single read.
								if (!start) {
									int pos;
									pos = data.indexOf("xml start\r\n");
									if (pos >= 0) {
										pos += ("xml start\r\n").length();
										data = data.substring(pos);
										start = true;
									}
								}

								if (start) {
									int pos;
									// The end marker may sit in the same chunk as the start
									// marker; any text after it is dropped.
									pos = data.indexOf("xml end");
									if (pos >= 0) {
										xml += data.substring(0, pos);
										System.out.println("Get Xml:\r\n" + xml);
										saveXmlCfg(xml, dev.xmlFileName);
										// On success stopReadDelay runs before
										// doJcmdGetConfigXmlOK, and returning ends the task.
										dev.stopReadDelay();
										dev.doJcmdGetConfigXmlOK();
										return;
									}
									xml += data;
								}
							}
						} while (++timeout < 50);
						// All attempts used without an end marker: nothing is saved.
						dev.stopReadDelay();
						return;
					} catch (IOException e) {
						e.printStackTrace();
						if (++timeout >= 50) {
							dev.stopReadDelay();
							return;
						}
					}
				}
			}
		}, 100);
	}

	/**
	 * Writes the text as UTF-8, replacing any existing file; errors are only printed.
	 */
	private static void saveXmlCfg(String data, String fileName) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(fileName));
			out.write(data.getBytes("utf-8"));
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the bytes unchanged, replacing any existing file; errors are only printed.
	 */
	private static void saveScriptCfg(byte[] data, String fileName) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(fileName));
			out.write(data);
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies a get-config PL to dev. SYS updates dev.sysSetup in place, one UART entry is applied
	 * to the slot named by UartID, and each SOCK entry updates the matching SockSetup or registers
	 * a new one; each section is optional and applied on its own.
	 */
	private static void cmdGetConfigRsp(Device dev, JSONObject jsonPL) throws JSONException {
		if (jsonPL.has("SYS")) {
			JSONObject jsonSys;
			jsonSys = jsonPL.getJSONObject("SYS");
			SysSetup sys = dev.sysSetup;
			cmdGetConfigSysSetupRsp(jsonSys, sys);
		}

		if (jsonPL.has("UART")) {
			JSONObject jsonUart = jsonPL.getJSONObject("UART");
			// UartID defaults to 0; the entry is parsed into a new UartSetup, and an index outside
			// dev.uartSetup discards it.
			int uartNo = 0;
			if (jsonUart.has("UartID"))
				uartNo = jsonUart.getInt("UartID");
			UartSetup uart = new UartSetup();
			cmdGetConfigUartSetupRsp(jsonUart, uart);
			if (uartNo >= 0 && uartNo < dev.uartSetup.length)
				dev.uartSetup[uartNo].copy(uart);
		}

		if (jsonPL.has("SOCK")) {
			JSONArray jsonSockArray = jsonPL.getJSONArray("SOCK");
			int num = jsonSockArray.length();
			for (int i = 0; i < num; i++) {
				JSONObject jsonSock = (JSONObject) jsonSockArray.get(i);
				// SOCK entries without a Name are skipped.
				if (jsonSock.has("Name")) {
					String name = jsonSock.getString("Name");
					SockSetup sock = dev.findSockSetup(name);
					if (sock != null) {
						cmdGetConfigSockSetupRsp(jsonSock, sock);
					} else {
						// Unknown names get a new SockSetup for the device's product ID, filled
						// from the reply and registered with updateSockSetup.
						sock = new SockSetup(name, dev.status.productID);
						cmdGetConfigSockSetupRsp(jsonSock, sock);
						dev.updateSockSetup(sock);
					}
					// The entry is looked up again by name; on products with more than one UART a
					// route of plain "uart" is renamed "uart0".
					sock = dev.findSockSetup(name);
					if (sock != null) {
						if(DevType.getUartNumber(dev.status.productID) > 1){
							if (sock.rout.equals("uart")) {
								sock.rout = "uart0";
							}
						}
					}
				}
			}
			return;
		}
	}
	
	/**
	 * Splits a raw HTTP head on CRLF; the first line's first three space-separated tokens give
	 * type, path and version. Example: "GET /a HTTP/1.0\r\nHost: h\r\n\r\n" gives GET, /a, 1.0 and
	 * httpOther "Host: h\r\n", since String.split drops trailing empty strings.
	 */
	private static void httpHeadParse(SockSetup sock, String strHead) {
		String splits[];
		String line[] = strHead.split("\r\n");
		if (line.length > 0) {
			splits = line[0].split(" ");
			// A first line with fewer than three tokens leaves all HTTP fields unchanged.
			if (splits.length >= 3) {
				sock.httpType = splits[0];
				sock.httpPath = splits[1];
				// Any version token not containing "1.0" is stored as "1.1", e.g. "HTTP/2" becomes
				// "1.1".
				if (splits[2].indexOf("1.0") < 0) {
					sock.httpVersion = "1.1";
				} else {
					sock.httpVersion = "1.0";
				}
				
				// httpOther is replaced only when lines follow the first, each getting its CRLF
				// back; with a request line alone the previous httpOther stays.
				if (line.length > 1) {
					sock.httpOther = "";
					for (int i = 1; i < line.length; i++) {
						sock.httpOther += line[i] + "\r\n";
					}
				}				
			}		
		}		
	}

	/**
	 * Copies each present key into sock and leaves absent ones as they were; HttpHead is split
	 * into parts by httpHeadParse, and HeartBeatEn counts as enabled only for 1.
	 */
	private static void cmdGetConfigSockSetupRsp(JSONObject jsonSock, SockSetup sock) throws JSONException {
		if (jsonSock.has("Protocol"))
			sock.protocol = jsonSock.getString("Protocol");
		if (jsonSock.has("HttpHead")) {
			String strHead = jsonSock.getString("HttpHead");
			httpHeadParse(sock, strHead);
		}
		if (jsonSock.has("Server"))
			sock.servAddress = jsonSock.getString("Server");
		if (jsonSock.has("ServerPort"))
			sock.servPort = jsonSock.getInt("ServerPort");
		if (jsonSock.has("LocalPort"))
			sock.localPort = jsonSock.getInt("LocalPort");
		if (jsonSock.has("BufSize"))
			sock.bufSize = jsonSock.getInt("BufSize");
		if (jsonSock.has("KeepAlive"))
			sock.keepAlive = jsonSock.getInt("KeepAlive");
		if (jsonSock.has("Timeout"))
			sock.timeOut = jsonSock.getInt("Timeout");
		if (jsonSock.has("Security"))
			sock.security = jsonSock.getString("Security");
		if (jsonSock.has("SecuKey"))
			sock.secuKey = jsonSock.getString("SecuKey");
		if (jsonSock.has("ConnectMode"))
			sock.connectMode = jsonSock.getString("ConnectMode");
		if (jsonSock.has("StopSerial"))
			sock.stopSerial = jsonSock.getString("StopSerial");
		if (jsonSock.has("Rout"))
			sock.rout = jsonSock.getString("Rout");
		if (jsonSock.has("VcomEn"))
			sock.vcomEn = jsonSock.getInt("VcomEn");
		if (jsonSock.has("HeartBeatEn"))
			sock.heartBeatEn = (jsonSock.getInt("HeartBeatEn") == 1);
		if (jsonSock.has("HeartBeatCode"))
			sock.heartBeatSerial = jsonSock.getString("HeartBeatCode");
		if (jsonSock.has("maxAccept"))		
			sock.maxClientNum = jsonSock.getInt("maxAccept");
	}

	/**
	 * Fills uart from present keys only. Xon, Xoff, TagHead and TagTail arrive as hex text parsed
	 * base 16, so "1B" becomes 27; text that is not hex throws NumberFormatException, which is not
	 * a JSONException and so passes parse's catch.
	 */
	private static void cmdGetConfigUartSetupRsp(JSONObject jsonUart, UartSetup uart) throws JSONException {
		if (jsonUart.has("Baudrate"))
			uart.baudrate = jsonUart.getInt("Baudrate");
		if (jsonUart.has("Databits"))
			uart.databits = jsonUart.getInt("Databits");
		if (jsonUart.has("Stopbits"))
			uart.stopbits = jsonUart.getInt("Stopbits");
		if (jsonUart.has("Parity"))
			uart.parity = jsonUart.getString("Parity");
		if (jsonUart.has("BufSize"))
			uart.bufSize = jsonUart.getInt("BufSize");
		if (jsonUart.has("FlowCtrl")) {
			// FlowCtrl is an integer converted by DevHelper.cnvToFlowCtrl; deviceUpdateCmdUart
			// writes it with DevHelper.cnvFromFlowCtrl.
			int en = jsonUart.getInt("FlowCtrl");
			uart.flowCtrl = DevHelper.cnvToFlowCtrl(en);
		}
		if (jsonUart.has("SoftwareFlowCtrl")) {
			int en = jsonUart.getInt("SoftwareFlowCtrl");
			uart.swFlowCtrl = (en == 1);
		}
		if (jsonUart.has("Xon")) {
			uart.xon = Integer.parseInt(jsonUart.getString("Xon"), 16);
		}
		if (jsonUart.has("Xoff")) {
			uart.xoff = Integer.parseInt(jsonUart.getString("Xoff"), 16);
		}
		if (jsonUart.has("CliGetIn"))
			uart.cliGetin = jsonUart.getString("CliGetIn");
		// This reader and deviceUpdateCmdUart both use the key SerailString.
		if (jsonUart.has("SerailString"))
			uart.serialString = jsonUart.getString("SerailString");
		if (jsonUart.has("CliWaitTime"))
			uart.cliWaitTime = jsonUart.getInt("CliWaitTime");
		if (jsonUart.has("UartProto"))
			uart.proto = jsonUart.getString("UartProto");
		if (jsonUart.has("FrameLen"))
			uart.frameLen = jsonUart.getInt("FrameLen");
		if (jsonUart.has("FrameTime"))
			uart.frameTime = jsonUart.getInt("FrameTime");
		if (jsonUart.has("TagEnable")) {
			int en = jsonUart.getInt("TagEnable");
			uart.tagEn = (en == 1);
		}
		if (jsonUart.has("TagHead")) {
			uart.tagStart = Integer.parseInt(jsonUart.getString("TagHead"), 16);
		}
		if (jsonUart.has("TagTail")) {
			uart.tagEnd = Integer.parseInt(jsonUart.getString("TagTail"), 16);
		}
		if (jsonUart.has("GapTime"))
			uart.gapTime = jsonUart.getInt("GapTime");
	}

	/**
	 * Copies each present key into sys. Flags such as DhcpEn, TelnetEn and WebEn are true only for
	 * 1, while VPN, PortForward and WiFiHideSSID are true for any nonzero value.
	 */
	private static void cmdGetConfigSysSetupRsp(JSONObject jsonSys, SysSetup sys) throws JSONException {
		if (jsonSys.has("User"))
			sys.user = jsonSys.getString("User");
		if (jsonSys.has("Password"))
			sys.password = jsonSys.getString("Password");
		if (jsonSys.has("DhcpEn")) {
			int en = jsonSys.getInt("DhcpEn");
			sys.dhcpEn = (en == 1);
		}
		if (jsonSys.has("IpAddr"))
			sys.ipAddress = jsonSys.getString("IpAddr");
		if (jsonSys.has("Mask"))
			sys.mask = jsonSys.getString("Mask");
		if (jsonSys.has("GateWay"))
			sys.gateWay = jsonSys.getString("GateWay");
		if (jsonSys.has("Dns"))
			sys.dns = jsonSys.getString("Dns");
		if (jsonSys.has("HostName"))
			sys.hostName = jsonSys.getString("HostName");
		if (jsonSys.has("TelnetEn")) {
			int en = jsonSys.getInt("TelnetEn");
			sys.telnetEn = (en == 1);
		}
		if (jsonSys.has("TelnetPort"))
			sys.telnetPort = jsonSys.getInt("TelnetPort");
		if (jsonSys.has("TelnetEcho")) {
			int en = jsonSys.getInt("TelnetEcho");
			sys.telnetEcho = (en == 1);
		}
		if (jsonSys.has("WebEn")) {
			int en = jsonSys.getInt("WebEn");
			sys.webEn = (en == 1);
		}
		if (jsonSys.has("WebPort"))
			sys.webPort = jsonSys.getInt("WebPort");
		if (jsonSys.has("Ipv6En")) {
			int en = jsonSys.getInt("Ipv6En");
			sys.ipv6En = (en == 1);
		}
		if (jsonSys.has("Ipv6Addr"))
			sys.ipv6Addr = jsonSys.getString("Ipv6Addr");
		if (jsonSys.has("Ipv6DhcpEn")) {
			int en = jsonSys.getInt("Ipv6DhcpEn");
			sys.ipv6DhcpEn = (en == 1);
		}
		if (jsonSys.has("ntpEn")) {
			int en = jsonSys.getInt("ntpEn");
			sys.ntpEn = (en == 1);
		}
		if (jsonSys.has("ntpServer"))
			sys.ntpServer = jsonSys.getString("ntpServer");
		if (jsonSys.has("ntpPort"))
			sys.ntpPort = jsonSys.getInt("ntpPort");
		
		// Both spellings of the GMT key are read; if both appear, ntpGMT comes second and wins.
		if (jsonSys.has("ntpGmt"))
			sys.ntpGmt = jsonSys.getInt("ntpGmt");
		if (jsonSys.has("ntpGMT"))
			sys.ntpGmt = jsonSys.getInt("ntpGMT");
			
		if (jsonSys.has("NetworkMode")) {
			sys.networkMode = jsonSys.getString("NetworkMode");
		}
		if (jsonSys.has("WiFiMode")) {
			sys.wifiMode = jsonSys.getString("WiFiMode");
		}
		if (jsonSys.has("WiFiAPSSID")) {
			sys.wifiAPSSID = jsonSys.getString("WiFiAPSSID");
		}
		if (jsonSys.has("WiFiAPKey")) {
			sys.wifiAPKey = jsonSys.getString("WiFiAPKey");
		}
		if (jsonSys.has("WiFiSTASSID")) {
			sys.wifiStaSSID = jsonSys.getString("WiFiSTASSID");
		}
		if (jsonSys.has("WiFiSTAKey")) {
			sys.wifiStaKey = jsonSys.getString("WiFiSTAKey");
		}
		if (jsonSys.has("LanIpAddress")) {
			sys.lanIpAddr = jsonSys.getString("LanIpAddress");
		}
		if (jsonSys.has("LanMarsk")) {
			sys.lanMarsk = jsonSys.getString("LanMarsk");
		}
		if (jsonSys.has("LanDhcpEn")) {
			int en = jsonSys.getInt("LanDhcpEn");
			sys.lanDhcpEn = (en == 1);
		}
		if (jsonSys.has("APN")) {
			sys.apn = jsonSys.getString("APN");
		}
		if (jsonSys.has("APNUser")) {
			sys.apnUser = jsonSys.getString("APNUser");
		}
		if (jsonSys.has("APNPasswd")) {
			sys.apnPasswrod = jsonSys.getString("APNPasswd");
		}
		if (jsonSys.has("VPN")) {
			sys.vpnEn = jsonSys.getInt("VPN") != 0;
		}
		if (jsonSys.has("PptpServer")) {
			sys.pptpServer = jsonSys.getString("PptpServer");
		}
		if (jsonSys.has("PptpUser")) {
			sys.pptpUser = jsonSys.getString("PptpUser");
		}
		if (jsonSys.has("PptpPasswd")) {
			sys.pptpPassword = jsonSys.getString("PptpPasswd");
		}
		if (jsonSys.has("PortForward")) {
			sys.portForwardEn = jsonSys.getInt("PortForward") != 0;
		}
		if (jsonSys.has("WiFiHideSSID")) {
			sys.hideSsid = jsonSys.getInt("WiFiHideSSID") != 0;
		}
		if (jsonSys.has("EthernetMode")) {
			// ethWan is true for any EthernetMode other than LAN in any letter case, e.g. "wan" or
			// an empty string both give true.
			sys.ethWan = !jsonSys.getString("EthernetMode").equalsIgnoreCase("LAN");
		}
		// Rules are semicolon-separated entries of comma-separated fields: address, source port,
		// destination port, protocol and an optional comment. Example: "ip,80,8080,2" gives a UDP
		// rule from 80 to 8080 with an empty comment; entries with other field counts are skipped.
		if (jsonSys.has("PortForwardRules")) {
			String rules = jsonSys.getString("PortForwardRules");
			String splits[];
			splits = rules.split(";");
			ArrayList<PortForwardInfo> list = new ArrayList<PortForwardInfo>();
			for (int i = 0; i < splits.length; i++) {
				String item[] = splits[i].split(",");
				if (item.length == 5 || item.length == 4) {
					PortForwardInfo info = new PortForwardInfo();
					info.strIp = item[0];
					// Port text is converted with EUtil.strToi.
					info.srcPort = EUtil.strToi(item[1]);
					info.desPort = EUtil.strToi(item[2]);
					// Protocol 1 is TCP, 2 is UDP, and anything else, including 3, is TCP and UDP.
					if (item[3].equals("1")) {
						info.protocal = PortForwardInfo.PROTO_TCP;
					} else if (item[3].equals("2")) {
						info.protocal = PortForwardInfo.PROTO_UDP;
					} else {
						info.protocal = PortForwardInfo.PROTO_TCPUDP;
					}
					if (item.length == 5)
						info.comments = item[4];
					else
						info.comments = "";
					
					list.add(info);
				}
			}
			// An empty or wholly unparsed rule string leaves the existing list in place.
			if (list.size() > 0) {
				sys.portForwardList = list;
			}
		}
		if (jsonSys.has("WiFiRoamingEn")) {
			sys.wifiRoadmingEn = (jsonSys.getInt("WiFiRoamingEn") == 1);
		}
		if (jsonSys.has("ScanRSSIThreshold")) {
			sys.scanRssiThreshold = (jsonSys.getInt("ScanRSSIThreshold"));
		}
		if (jsonSys.has("ConnectRSSIThreshold")) {
			sys.connectRssiThreshold = (jsonSys.getInt("ConnectRSSIThreshold"));
		}
	}

	/**
	 * Applies a get-state PL to dev.status: SYS fields, one UART's counters, and per-socket states
	 * keyed by SockName, creating a SockStatus for names not yet known.
	 */
	private static void cmdGetStateRsp(Device dev, JSONObject jsonPL) throws JSONException {
		Status sta = dev.status;
		if (jsonPL.has("SYS")) {
			JSONObject jsonSys = jsonPL.getJSONObject("SYS");
			cmdGetStateSysStatusRsp(jsonSys, sta);
		}
		if (jsonPL.has("UART")) {
			JSONObject jsonUart = jsonPL.getJSONObject("UART");
			cmdGetStateUartStatusRsp(jsonUart, sta);
		}
		if (jsonPL.has("SOCK")) {
			JSONArray jsonSockArray = jsonPL.getJSONArray("SOCK");
			int num = jsonSockArray.length();
			for (int i = 0; i < num; i++) {
				JSONObject jsonSock = (JSONObject) jsonSockArray.get(i);
				// State replies name sockets with SockName, while config replies use Name.
				if (jsonSock.has("SockName")) {
					String name = jsonSock.getString("SockName");
					SockStatus sock = dev.findSockStatus(name);
					if (sock != null) {			
						cmdGetStateSockStatusRsp(jsonSock, sock);				
					} else {
						sock = new SockStatus();
						sock.name = name;
						cmdGetStateSockStatusRsp(jsonSock, sock);
						dev.updateSockStatus(sock);
					}
				}
			}
			return;
		}
	}

	/**
	 * Copies present counters and strings into the SockStatus; absent keys keep their values.
	 */
	private static void cmdGetStateSockStatusRsp(JSONObject jsonSock, SockStatus sta) throws JSONException {
		if (jsonSock.has("RecvBytes"))
			sta.recvByte = jsonSock.getInt("RecvBytes");
		if (jsonSock.has("Protocol"))
			sta.protocol = jsonSock.getString("Protocol");
		if (jsonSock.has("State"))
			sta.status = jsonSock.getString("State");
		if (jsonSock.has("ClientIP"))
			sta.clientIp = jsonSock.getString("ClientIP");
		if (jsonSock.has("RecvFrames"))
			sta.recvFrame = jsonSock.getInt("RecvFrames");
		if (jsonSock.has("SendBytes"))
			sta.sendByte = jsonSock.getInt("SendBytes");
		if (jsonSock.has("SentFrames"))
			sta.sendFrame = jsonSock.getInt("SentFrames");
		if (jsonSock.has("FailedBytes"))
			sta.failByte = jsonSock.getInt("FailedBytes");
		if (jsonSock.has("FailedFrames"))
			sta.failFrame = jsonSock.getInt("FailedFrames");
	}

	/**
	 * UartID defaults to 0, and an index outside sta.uartStatus returns with no change; the array
	 * must already exist, as cmdUdpBroadCastRsp allocates it when it learns the product type.
	 */
	private static void cmdGetStateUartStatusRsp(JSONObject jsonUart, Status sta) throws JSONException {
		int uartNo = 0;
		if (jsonUart.has("UartID"))
			uartNo = jsonUart.getInt("UartID");
		if (uartNo < 0 || uartNo >= sta.uartStatus.length)
			return;
		if (jsonUart.has("Config"))
			sta.uartStatus[uartNo].uartCfg = jsonUart.getString("Config");
		if (jsonUart.has("RecvBytes"))
			sta.uartStatus[uartNo].uartRecvByte = jsonUart.getInt("RecvBytes");
		if (jsonUart.has("RecvFrames"))
			sta.uartStatus[uartNo].uartRecvFrame = jsonUart.getInt("RecvFrames");
		if (jsonUart.has("SendBytes"))
			sta.uartStatus[uartNo].uartSendByte = jsonUart.getInt("SendBytes");
		if (jsonUart.has("SentFrames"))
			sta.uartStatus[uartNo].uartSendFrame = jsonUart.getInt("SentFrames");
		if (jsonUart.has("FailedBytes"))
			sta.uartStatus[uartNo].uartFailByte = jsonUart.getInt("FailedBytes");
		if (jsonUart.has("FailedFrames"))
			sta.uartStatus[uartNo].uartFailFrame = jsonUart.getInt("FailedFrames");
	}

	/**
	 * Copies present keys into Status; DhcpEn and CfgProtected are true only for 1.
	 */
	private static void cmdGetStateSysStatusRsp(JSONObject jsonSys, Status sta) throws JSONException {
		if (jsonSys.has("RunTime"))
			sta.upTime = jsonSys.getString("RunTime");
		if (jsonSys.has("SystemTime"))
			sta.systemTime = jsonSys.getString("SystemTime");
		if (jsonSys.has("SoftwareVer"))
			sta.swVer = jsonSys.getString("SoftwareVer");
		if (jsonSys.has("TotalFreeMem"))
			sta.freeMemory = jsonSys.getInt("TotalFreeMem");
		if (jsonSys.has("MaxBlockSize"))
			sta.maxBlockSize = jsonSys.getInt("MaxBlockSize");
		if (jsonSys.has("MAC"))
			sta.mac = jsonSys.getString("MAC");
		if (jsonSys.has("IpAddress"))
			sta.ipAddress = jsonSys.getString("IpAddress");
		if (jsonSys.has("GateWay"))
			sta.gateWay = jsonSys.getString("GateWay");
		if (jsonSys.has("HostName"))
			sta.hostName = jsonSys.getString("HostName");
		if (jsonSys.has("DhcpEn")) {
			int val = jsonSys.getInt("DhcpEn");
			sta.dhcpEn = (val == 1);
		}
		if (jsonSys.has("DNS"))
			sta.dns = jsonSys.getString("DNS");
		if (jsonSys.has("WiFiState")) {
			sta.wifiStatus = jsonSys.getString("WiFiState");
		}
		if (jsonSys.has("WiFiRssi")) {
			sta.wifiRssi= jsonSys.getInt("WiFiRssi");
		}
		if (jsonSys.has("CfgProtected")) {
			sta.cfgProtected = jsonSys.getInt("CfgProtected") == 1;
		}
	}

	/**
	 * The restart request carries only CID and JCMD.
	 */
	public static String cmdRestart(Device dev) {
		JSONObject jsonCmd = new JSONObject();
		try {
			jsonCmd.put("CID", JCMD_DO_RESTART_REQ);
			jsonCmd.put("JCMD", 1);

			return jsonCmd.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reload request whose PL lists the three sections SYS, UART and SOCK.
	 */
	public static String cmdReload(Device dev) {
		JSONArray jsonPL = new JSONArray();
		JSONObject jsonCmd = new JSONObject();
		try {
			jsonPL.put("SYS");
			jsonPL.put("UART");
			jsonPL.put("SOCK");

			jsonCmd.put("CID", JCMD_DO_RELOAD_REQ);
			jsonCmd.put("PL", jsonPL);
			jsonCmd.put("JCMD", 1);

			return jsonCmd.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The matching response is applied by cmdWifiScanRsp.
	 */
	public static String cmdWifiScanReq(Device dev) {
		JSONObject jsonCmd = new JSONObject();
		try {
			jsonCmd.put("CID", JCMD_WIFISCAN_REQ);
			jsonCmd.put("JCMD", 1);

			return jsonCmd.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Asks for the XML config; parse then calls cmdGetConfigXmlRsp, which reads the body from the
	 * channel.
	 */
	public static String cmdGetConfigXmlReq(Device dev) {
		JSONObject jsonCmd = new JSONObject();
		try {
			jsonCmd.put("CID", JCMD_GET_CONFIG_XML_REQ);
			jsonCmd.put("JCMD", 1);

			return jsonCmd.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * When the response arrives, parse calls cmdSetConfigXmlRsp to stream the file.
	 */
	public static String cmdSetConfigXmlReq(Device dev) {
		JSONObject jsonCmd = new JSONObject();
		try {
			jsonCmd.put("CID", JCMD_SET_CONFIG_XML_REQ);
			jsonCmd.put("JCMD", 1);

			return jsonCmd.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The response's PL gives Length and CheckSum for the raw body read by cmdGetConfigScriptRsp.
	 */
	public static String cmdGetConfigScriptReq(Device dev) {
		try {
			JSONObject jsonCmd = new JSONObject();
			jsonCmd.put("CID", JCMD_GET_SCRIPT_REQ);
			jsonCmd.put("JCMD", 1);

			return jsonCmd.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds a set-script request whose PL gives the script file's length and checksum, summed
	 * chunk by chunk with EUtil.checkSum32 seeded by the running total. With no file name it sends
	 * Length 0 and CheckSum 0; if the file is missing or unreadable it returns null.
	 */
	public static String cmdSetConfigScriptReq(Device dev) {
		FileInputStream in = null;
		try {
			boolean state = true;
			long checkSum = 0;
			int fileLen = 0;
			if (dev.scriptFileName == null || dev.scriptFileName.equals("")) {
				fileLen = 0;
				checkSum = 0L;
			} else {
				in = new FileInputStream(dev.scriptFileName);
				while(state) {
					byte b[] = new byte[512];
					Arrays.fill(b, (byte)0);
					int readn;
					readn = in.read(b);
					if (readn <= 0)
						break;
					// Each chunk feeds the previous sum back in; e.g. a 1200-byte file is summed
					// as 512, 512 and 176 bytes and Length becomes 1200.
					checkSum = EUtil.checkSum32(b, readn, checkSum);
					fileLen += readn;
				}
				in.close();
			}
			JSONObject jsonCmd = new JSONObject();
			jsonCmd.put("CID", JCMD_SET_SCRIPT_REQ);
			jsonCmd.put("JCMD", 1);
			JSONObject jsonPL = new JSONObject();
			jsonPL.put("Length", fileLen);
			jsonPL.put("CheckSum", checkSum);
			jsonCmd.put("PL", jsonPL);
			
			return jsonCmd.toString();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only after an exception; closes the stream if it was opened and returns null.
		try {
			if (in != null)
			   in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * State request listing SYS, UART and SOCK, the sections cmdGetStateRsp reads.
	 */
	public static String cmdGetStateReq(Device dev) {
		JSONObject jsonCmd = new JSONObject();
		try {
			jsonCmd.put("CID", JCMD_GET_STATE_REQ);
			jsonCmd.put("JCMD", 1);
			JSONArray jsonPL = new JSONArray();
			jsonPL.put("SYS");
			jsonPL.put("UART");
			jsonPL.put("SOCK");
			jsonCmd.put("PL", jsonPL);

			return jsonCmd.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Config request for the same three sections, read back by cmdGetConfigRsp.
	 */
	public static String cmdGetConfigReq(Device dev) {
		JSONObject jsonCmd = new JSONObject();
		try {
			jsonCmd.put("CID", JCMD_GET_CONFIG_REQ);
			jsonCmd.put("JCMD", 1);
			JSONArray jsonPL = new JSONArray();
			jsonPL.put("SYS");
			jsonPL.put("UART");
			jsonPL.put("SOCK");
			jsonCmd.put("PL", jsonPL);

			return jsonCmd.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Removes a socket by sending SET_CONFIG with a SOCK object holding its Name and Delete 1.
	 */
	public static String cmdDelSock(Device dev, String sockName) {
		JSONObject jsonPL = new JSONObject();
		JSONObject json = new JSONObject();
		JSONObject jsonCmd = new JSONObject();

		try {
			json.put("Name", sockName);
			json.put("Delete", 1);
			jsonPL.put("SOCK", json);

			jsonCmd.put("CID", JCMD_SET_CONFIG_REQ);
			jsonCmd.put("JCMD", 1);
			jsonCmd.put("PL", jsonPL);

			return jsonCmd.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends a full SockSetup as one SET_CONFIG SOCK entry. HttpHead is added only for HTTP,
	 * heartbeat keys only for TCP-CLIENT and maxAccept only for TCP-SERVER; protocol must be
	 * non-null, since equals is called on it.
	 */
	public static String cmdAddNewSock(Device dev, SockSetup sock) {
		JSONObject jsonPL = new JSONObject();
		JSONObject json = new JSONObject();
		JSONObject jsonCmd = new JSONObject();

		try {
			json.put("Name", sock.name);
			json.put("Protocol", sock.protocol);
			if (sock.protocol.equals("HTTP"))
				json.put("HttpHead", getStrHttpHead(sock));
			json.put("Server", sock.servAddress);
			json.put("ServerPort", sock.servPort);
			json.put("LocalPort", sock.localPort);
			json.put("KeepAlive", sock.keepAlive);
			json.put("Timeout", sock.timeOut);
			json.put("Rout", sock.rout);
			json.put("BufSize", sock.bufSize);
			json.put("Security", sock.security);
			json.put("SecuKey", sock.secuKey);
			json.put("ConnectMode", sock.connectMode);
			json.put("StopSerial", sock.stopSerial);
			json.put("VcomEn", sock.vcomEn);
			if (sock.protocol.equals("TCP-CLIENT")) {
				json.put("HeartBeatEn", sock.heartBeatEn ? 1 : 0);
				json.put("HeartBeatCode", sock.heartBeatSerial);
			}
			if (sock.protocol.equals("TCP-SERVER")) {
				json.put("maxAccept", sock.maxClientNum);
			}
			jsonPL.put("SOCK", json);

			jsonCmd.put("CID", JCMD_SET_CONFIG_REQ);
			jsonCmd.put("JCMD", 1);
			jsonCmd.put("PL", jsonPL);

			return jsonCmd.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Wraps the diff from deviceUpdateCmd in a SET_CONFIG request, or returns null when nothing
	 * differs.
	 */
	public static String cmdDeviceUpdate(Device dev, Device devNew) {
		JSONObject jsonCmd = new JSONObject();
		try {
			JSONObject jsonPL;
			jsonPL = deviceUpdateCmd(dev, devNew);
			if (jsonPL == null)
				return null;
			jsonCmd.put("CID", JCMD_SET_CONFIG_REQ);
			jsonCmd.put("JCMD", 1);
			jsonCmd.put("PL", jsonPL);
			return jsonCmd.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Wraps the port-forward diff from deviceUpdatePortForward the same way, returning null when
	 * it is empty.
	 */
	public static String cmdDeviceUpdatePortForward(Device dev, Device devNew) {
		JSONObject jsonCmd = new JSONObject();
		try {
			JSONObject jsonPL;
			jsonPL = deviceUpdatePortForward(dev, devNew);
			if (jsonPL == null)
				return null;
			jsonCmd.put("CID", JCMD_SET_CONFIG_REQ);
			jsonCmd.put("JCMD", 1);
			jsonCmd.put("PL", jsonPL);
			return jsonCmd.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The reply's ParaList is kept as text by cmdGetFlashParaRsp.
	 */
	public static String cmdGetFlashPara() {
		JSONObject jsonCmd = new JSONObject();
		try {
			jsonCmd.put("CID", JCMD_GET_FLASH_PARA_REQ);
			jsonCmd.put("JCMD", 1);
			return jsonCmd.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Wraps the given array as the ParaList of a set request.
	 */
	public static String cmdSetFlashPara(JSONArray paraList) {
		JSONObject jsonCmd = new JSONObject();
		try {
			jsonCmd.put("CID", JCMD_SET_FLASH_PARA_REQ);
			jsonCmd.put("JCMD", 1);
			JSONObject jsonPL = new JSONObject();
			jsonPL.put("ParaList", paraList);
			jsonCmd.put("PL", jsonPL);
			return jsonCmd.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Rebuilds an HTTP head from the SockSetup parts and ends it with a blank line. The request
	 * line alone is at least nine characters, so the four charAt checks stay in range.
	 */
	private static String getStrHttpHead(SockSetup sockNew) {
		String strHead = String.format("%s %s HTTP/%s\r\n", sockNew.httpType, sockNew.httpPath, sockNew.httpVersion);
		strHead += sockNew.httpOther;
		
		// Make sure the head ends with an empty line
		int len = strHead.length();
		// Four trailing CR/LF characters count as complete, two get one more CRLF, otherwise two
		// are added. Example: "GET /a HTTP/1.1\r\n" plus "Host: h\r\n" ends in CRLF preceded by
		// 'h', so one CRLF is appended.
		if ((strHead.charAt(len - 1) == '\r' || strHead.charAt(len - 1) == '\n') &&
		    (strHead.charAt(len - 2) == '\r' || strHead.charAt(len - 2) == '\n') &&
		    (strHead.charAt(len - 3) == '\r' || strHead.charAt(len - 3) == '\n') &&
		    (strHead.charAt(len - 4) == '\r' || strHead.charAt(len - 4) == '\n'))
			
		{
			/*OK*/
		} else if (((strHead.charAt(len - 1) == '\r') || strHead.charAt(len - 1) == '\n') &&
				((strHead.charAt(len - 2) == '\r') || strHead.charAt(len - 2) == '\n')) {
			strHead += "\r\n";
		} else {
			strHead += "\r\n";
			strHead += "\r\n";
		}
		
		return strHead;
	}
	
	/**
	 * Gathers SYS, UART and SOCK diffs between dev and devNew into one PL, or null when none
	 * differ. Only the first UART with changes is included, tagged with its index as UartID;
	 * dev.uartSetup must be at least as long as devNew's, since both are indexed by the same i.
	 */
	private static JSONObject deviceUpdateCmd(Device dev, Device devNew) {	
		JSONObject jsonPL = new JSONObject();
		try {
			JSONObject jsonSys = deviceUpdateCmdSys(dev.sysSetup, devNew.sysSetup);
			JSONObject jsonUart = null;
			for (int i = 0; i < devNew.uartSetup.length; i++) {
				jsonUart = deviceUpdateCmdUart(dev.uartSetup[i], devNew.uartSetup[i]);
				if (jsonUart != null) {
					jsonUart.put("UartID", i);
					break;
				}
			}
			// deviceUpdateCmdSock also appends sockets new in devNew to dev.sockSetupList, so this
			// call changes dev even when no SOCK key results.
			JSONObject jsonSock = deviceUpdateCmdSock(dev, devNew);
			if (jsonSys != null)
				jsonPL.put("SYS", jsonSys);
			if (jsonUart != null) {
				jsonPL.put("UART", jsonUart);
			}
			if (jsonSock != null) {
				jsonPL.put("SOCK", jsonSock);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (jsonPL.length() == 0) {
			return null;
		}
		return jsonPL;
	}
	
	/**
	 * Joins devNew's rules in the form the reader splits: address, source, destination, protocol
	 * code (1 TCP, 2 UDP, 3 otherwise) and comment, each entry ending in ';'. Example: one UDP
	 * rule from 80 to 8080 with comment "cam" gives "ip,80,8080,2,cam;", and an empty list gives
	 * "".
	 */
	private static String getPortForwardRules(Device devNew) {
		String str = "";
		for (int i = 0; i < devNew.sysSetup.portForwardList.size(); i++) {
			PortForwardInfo info = devNew.sysSetup.portForwardList.get(i);
			str += "" + info.strIp + "," + info.srcPort + "," + info.desPort + ",";
			if (info.protocal == PortForwardInfo.PROTO_TCP) {
				str += "1,";
			} else if (info.protocal == PortForwardInfo.PROTO_UDP) {
				str += "2,";
			} else {
				str += "3,";
			}
			str += info.comments + ";";
		}
		return str;
	}

	/**
	 * Builds a SYS PL holding PortForward when the enable flag changed, and the full rule string
	 * whenever forwarding is enabled in devNew, changed or not; null when neither applies.
	 */
	private static JSONObject deviceUpdatePortForward(Device dev, Device devNew) {
		JSONObject jsonPL = new JSONObject();
		JSONObject jsonSys = new JSONObject();
		try {
			if (dev.sysSetup.portForwardEn != devNew.sysSetup.portForwardEn) {
				jsonSys.put("PortForward", devNew.sysSetup.portForwardEn ? 1 : 0);
			}
			if (devNew.sysSetup.portForwardEn) {
				jsonSys.put("PortForwardRules", getPortForwardRules(devNew));
			}
			if (jsonSys.length() != 0) {
				jsonPL.put("SYS", jsonSys);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (jsonPL.length() == 0) {
			return null;
		}
		return jsonPL;
	}
	
	/**
	 * Walks devNew's sockets in order. A name not found on dev is appended to dev.sockSetupList
	 * without JSON; the first known socket with differences returns its diff after both devices'
	 * SockStatus for that name are set to Disconnect, and later sockets are not examined.
	 */
	private static JSONObject deviceUpdateCmdSock(Device dev, Device devNew) throws JSONException {
		int num = devNew.sockSetupList.size();
		for (int i = 0; i < num; i++) {
			SockSetup sockNew = devNew.sockSetupList.get(i);
			SockSetup sockOld = dev.findSockSetup(sockNew.name);
			if (sockOld == null) {
				dev.sockSetupList.add(sockNew);
			} else {
				JSONObject json = deviceUpdateCmdOneSock(sockOld, sockNew);
				if (json != null) {
					SockStatus sockStatus = dev.findSockStatus(sockNew.name);
					if (sockStatus !=null)
						sockStatus.status = "Disconnect";
					sockStatus = devNew.findSockStatus(sockNew.name);
					if (sockStatus !=null)
						sockStatus.status = "Disconnect";
					return json;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns only changed SockSetup fields plus Name, or null if none changed; string fields are
	 * compared with equals on the new value, so they must be non-null in sockNew.
	 */
	private static JSONObject deviceUpdateCmdOneSock(SockSetup sockOld, SockSetup sockNew) throws JSONException {
		JSONObject json = new JSONObject();

		// Protocol is sent when it changed, or when it is the same but any of the four HTTP parts
		// differ; in both cases HttpHead is added only for HTTP, and the HTTP comparison needs all
		// four new parts non-null.
		if (!sockNew.protocol.equals(sockOld.protocol)) {
			json.put("Protocol", sockNew.protocol);
			if (sockNew.protocol.equals("HTTP"))
				json.put("HttpHead", getStrHttpHead(sockNew));
		} else 
		if (sockNew.httpType != null && sockNew.httpPath != null && sockNew.httpVersion != null && sockNew.httpOther != null
		    && (!sockNew.httpType.equals(sockOld.httpType) || 
		    	!sockNew.httpPath.equals(sockOld.httpPath) ||
		    	!sockNew.httpVersion.equals(sockOld.httpVersion) ||
		    	!sockNew.httpOther.equals(sockOld.httpOther))) {
			json.put("Protocol", sockNew.protocol);
			if (sockNew.protocol.equals("HTTP"))
				json.put("HttpHead", getStrHttpHead(sockNew));		
		}
		if (!sockNew.servAddress.equals(sockOld.servAddress))
			json.put("Server", sockNew.servAddress);
		if (sockNew.servPort != sockOld.servPort)
			json.put("ServerPort", sockNew.servPort);
		if (sockNew.localPort != sockOld.localPort)
			json.put("LocalPort", sockNew.localPort);
		if (sockNew.keepAlive != sockOld.keepAlive)
			json.put("KeepAlive", sockNew.keepAlive);
		if (sockNew.timeOut != sockOld.timeOut)
			json.put("Timeout", sockNew.timeOut);
		if (!sockNew.rout.equals(sockOld.rout))
			json.put("Rout", sockNew.rout);
		if (sockNew.bufSize != sockOld.bufSize)
			json.put("BufSize", sockNew.bufSize);
		if (!sockNew.security.equals(sockOld.security))
			json.put("Security", sockNew.security);
		if (!sockNew.secuKey.equals(sockOld.secuKey))
			json.put("SecuKey", sockNew.secuKey);
		if (sockNew.heartBeatEn != sockOld.heartBeatEn)
			json.put("HeartBeatEn", sockNew.heartBeatEn ? 1 : 0);
		if (!sockNew.heartBeatSerial.equals(sockOld.heartBeatSerial))
			json.put("HeartBeatCode", sockNew.heartBeatSerial);
		if (!sockNew.connectMode.equals(sockOld.connectMode))
			json.put("ConnectMode", sockNew.connectMode);
		if (!sockNew.stopSerial.equals(sockOld.stopSerial))
			json.put("StopSerial", sockNew.stopSerial);
		if (sockNew.maxClientNum != sockOld.maxClientNum)
			json.put("maxAccept", sockNew.maxClientNum);
		if (json.length() == 0)
			return null;

		// Name is added after the emptiness check, so it alone never makes a diff.
		json.put("Name", sockNew.name);
		return json;
	}

	/**
	 * Returns changed UART fields or null. Byte-valued fields go out as two-digit upper-case hex,
	 * e.g. tagStart 10 becomes "0A", matching the base-16 parse used when reading.
	 */
	private static JSONObject deviceUpdateCmdUart(UartSetup uartOld, UartSetup uartNew) throws JSONException {
		JSONObject json = new JSONObject();

		if (uartNew.baudrate != uartOld.baudrate)
			json.put("Baudrate", uartNew.baudrate);
		if (uartNew.databits != uartOld.databits)
			json.put("Databits", uartNew.databits);
		if (uartNew.stopbits != uartOld.stopbits)
			json.put("Stopbits", uartNew.stopbits);
		if (!uartNew.parity.equals(uartOld.parity))
			json.put("Parity", uartNew.parity);
		if (uartNew.flowCtrl != uartOld.flowCtrl)
			json.put("FlowCtrl", DevHelper.cnvFromFlowCtrl(uartNew.flowCtrl));
		if (uartNew.bufSize != uartOld.bufSize)
			json.put("BufSize", uartNew.bufSize);
		if (!uartNew.proto.equals(uartOld.proto))
			json.put("UartProto", uartNew.proto);
		if (uartNew.frameLen != uartOld.frameLen)
			json.put("FrameLen", uartNew.frameLen);
		if (uartNew.frameTime != uartOld.frameTime)
			json.put("FrameTime", uartNew.frameTime);
		if (uartNew.tagEn != uartOld.tagEn)
			json.put("TagEnable", uartNew.tagEn ? 1 : 0);
		if (uartNew.tagStart != uartOld.tagStart)
			json.put("TagHead", String.format("%02X", uartNew.tagStart));
		if (uartNew.tagEnd != uartOld.tagEnd)
			json.put("TagTail", String.format("%02X", uartNew.tagEnd));
		if (uartNew.swFlowCtrl != uartOld.swFlowCtrl)
			json.put("SoftwareFlowCtrl", uartNew.swFlowCtrl ? 1 : 0);
		if (uartNew.xon != uartOld.xon)
			json.put("Xon", String.format("%02X", uartNew.xon));
		if (uartNew.xoff != uartOld.xoff)
			json.put("Xoff", String.format("%02X", uartNew.xoff));
		if (!uartNew.cliGetin.equals(uartOld.cliGetin))
			json.put("CliGetIn", uartNew.cliGetin);
		if (!uartNew.serialString.equals(uartOld.serialString))
			json.put("SerailString", uartNew.serialString);
		if (uartNew.cliWaitTime != uartOld.cliWaitTime)
			json.put("CliWaitTime", uartNew.cliWaitTime);
		if (uartNew.gapTime != uartOld.gapTime)
			json.put("GapTime", uartNew.gapTime);
		if (json.length() == 0)
			return null;

		return json;
	}

	/**
	 * Returns changed SYS fields or null. Booleans become 1 or 0; ntpServer is compared only when
	 * the new value is non-null, and every other string field must be non-null in sysNew.
	 */
	private static JSONObject deviceUpdateCmdSys(SysSetup sysOld, SysSetup sysNew) throws JSONException {
		JSONObject json = new JSONObject();

		if (!sysNew.user.equals(sysOld.user))
			json.put("User", sysNew.user);
		if (!sysNew.password.equals(sysOld.password))
			json.put("Password", sysNew.password);
		if (!sysNew.hostName.equals(sysOld.hostName))
			json.put("HostName", sysNew.hostName);
		if (sysNew.dhcpEn != sysOld.dhcpEn)
			json.put("DhcpEn", sysNew.dhcpEn ? 1 : 0);
		if (!sysNew.ipAddress.equals(sysOld.ipAddress))
			json.put("IpAddr", sysNew.ipAddress);
		if (!sysNew.mask.equals(sysOld.mask))
			json.put("Mask", sysNew.mask);
		if (!sysNew.gateWay.equals(sysOld.gateWay))
			json.put("GateWay", sysNew.gateWay);
		if (!sysNew.dns.equals(sysOld.dns))
			json.put("Dns", sysNew.dns);
		if (sysNew.telnetEn != sysOld.telnetEn)
			json.put("TelnetEn", sysNew.telnetEn ? 1 : 0);
		if (sysNew.telnetPort != sysOld.telnetPort)
			json.put("TelnetPort", sysNew.telnetPort);
		if (sysNew.telnetEcho != sysOld.telnetEcho)
			json.put("TelnetEcho", sysNew.telnetEcho ? 1 : 0);
		if (sysNew.webEn != sysOld.webEn)
			json.put("WebEn", sysNew.webEn ? 1 : 0);
		if (sysNew.webPort != sysOld.webPort)
			json.put("WebPort", sysNew.webPort);

		if (sysNew.ipv6En != sysOld.ipv6En)
			json.put("Ipv6En", sysNew.ipv6En ? 1 : 0);
		if (!sysNew.ipv6Addr.equals(sysOld.ipv6Addr))
			json.put("Ipv6Addr", sysNew.ipv6Addr);
		if (sysNew.ipv6DhcpEn != sysOld.ipv6DhcpEn)
			json.put("Ipv6DhcpEn", sysNew.ipv6DhcpEn ? 1 : 0);

		if (sysNew.ntpEn != sysOld.ntpEn)
			json.put("ntpEn", sysNew.ntpEn ? 1 : 0);
		if (sysNew.ntpServer != null && !sysNew.ntpServer.equals(sysOld.ntpServer))
			json.put("ntpServer", sysNew.ntpServer);
		if (sysNew.ntpPort != sysOld.ntpPort)
			json.put("ntpPort", sysNew.ntpPort);
		if (sysNew.ntpGmt != sysOld.ntpGmt)
			json.put("ntpGmt", sysNew.ntpGmt);
		
		if (!sysNew.networkMode.equals(sysOld.networkMode))
			json.put("NetworkMode", sysNew.networkMode);
		if (!sysNew.wifiMode.equals(sysOld.wifiMode))
			json.put("WiFiMode", sysNew.wifiMode);
		if (!sysNew.wifiAPSSID.equals(sysOld.wifiAPSSID))
			json.put("WiFiAPSSID", sysNew.wifiAPSSID);
		if (!sysNew.wifiAPKey.equals(sysOld.wifiAPKey))
			json.put("WiFiAPKey", sysNew.wifiAPKey);
		if (!sysNew.wifiStaSSID.equals(sysOld.wifiStaSSID))
			json.put("WiFiSTASSID", sysNew.wifiStaSSID);
		if (!sysNew.wifiStaKey.equals(sysOld.wifiStaKey))
			json.put("WiFiSTAKey", sysNew.wifiStaKey);
		if (!sysNew.lanIpAddr.equals(sysOld.lanIpAddr))
			json.put("LanIpAddress", sysNew.lanIpAddr);
		if (!sysNew.lanMarsk.equals(sysOld.lanMarsk))
			json.put("LanMarsk", sysNew.lanMarsk);
		if (sysNew.lanDhcpEn != sysOld.lanDhcpEn)
			json.put("LanDhcpEn", sysNew.lanDhcpEn ? 1 : 0);
		
		if (!sysNew.apn.equals(sysOld.apn))
			json.put("APN", sysNew.apn);
		if (!sysNew.apnUser.equals(sysOld.apnUser))
			json.put("APNUser", sysNew.apnUser);
		if (!sysNew.apnPasswrod.equals(sysOld.apnPasswrod))
			json.put("APNPasswd", sysNew.apnPasswrod);
		
		if (sysNew.vpnEn != sysOld.vpnEn)
			json.put("VPN", sysNew.vpnEn ? 1 : 0);
		if (!sysNew.pptpServer.equals(sysOld.pptpServer))
			json.put("PptpServer", sysNew.pptpServer);
		if (!sysNew.pptpUser.equals(sysOld.pptpUser))
			json.put("PptpUser", sysNew.pptpUser);
		if (!sysNew.pptpPassword.equals(sysOld.pptpPassword))
			json.put("PptpPasswd", sysNew.pptpPassword);
		// The enable flag is diffed here as well, while the rule list is sent only through
		// deviceUpdatePortForward.
		if (sysNew.portForwardEn != sysOld.portForwardEn)
			json.put("PortForward", sysNew.portForwardEn ? 1 : 0);
			
		if (sysNew.hideSsid != sysOld.hideSsid)
			json.put("WiFiHideSSID", sysNew.hideSsid ? 1 : 0);
		
		// ethWan maps back to the text WAN or LAN, which the reader turns into a boolean again.
		if (sysNew.ethWan != sysOld.ethWan) {
			if (sysNew.ethWan)
				json.put("EthernetMode", "WAN");
			else
				json.put("EthernetMode", "LAN");
		}
			
		if (sysNew.wifiRoadmingEn != sysOld.wifiRoadmingEn)
			json.put("WiFiRoamingEn", sysNew.wifiRoadmingEn ? 1 : 0);
		
		if (sysNew.scanRssiThreshold != sysOld.scanRssiThreshold)
			json.put("ScanRSSIThreshold", sysNew.scanRssiThreshold);
		
		if (sysNew.connectRssiThreshold != sysOld.connectRssiThreshold)
			json.put("ConnectRSSIThreshold", sysNew.connectRssiThreshold);
		
		if (json.length() == 0)
			return null;

		return json;
	}
}

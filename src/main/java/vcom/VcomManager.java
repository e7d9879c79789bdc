/*
 * Keeps the shared list of Vcom and Vthrough paths, loads it from vcoms.xml when the single
 * instance is built, and writes it back on save. A 100-permit semaphore works as a reader-writer
 * lock: each read takes one permit and each write takes all 100, so a write waits for every reader
 * and holds off new ones. Lookups by com number, MAC or address scan the list under a read lock,
 * and each hands every path to a callback with the lock released. A timer started in the
 * constructor sends heartbeats to the modules over the vcomudp and vcomtcp channels, and
 * reconnects paths whose last beat is older than the configured timeout.
 */
package vcom;

import app.AppIOHelper;

import dalnovel.Channel;
import dalnovel.ChannelManager;
import dalnovel.Client;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import main.Prof;
import main.Resource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

import util.EUtil;

public class VcomManager {
	/**
	 * Built at class load, so vcoms.xml is read and the heartbeat timer starts at that moment.
	 */
	private static VcomManager instance = new VcomManager();
	
	private Semaphore semaphore;
	public ArrayList<VPath> vpathList = new ArrayList<VPath>(); //Vcom and vthrough
	
	private VcomManager() {
		// Has to exist before parserXml runs, because loading reaches find and add, which both
		// lock.
		semaphore = new Semaphore(100); //limited to 100 thread
		parserXml(Resource.resFold + "vcoms.xml");
		vcomBeating();
	}
	
	public static VcomManager sharedInstance() {
		return instance;
	}
	
	public void add(VPath vp) {
		lock("W");
		vpathList.add(vp);
		unlock("W");
	}
	
	/**
	 * Removes the first path with this MAC and also drops the MAC from AppIOHelper; an unknown MAC
	 * changes nothing.
	 */
	public void remove(String mac) {
		VPath vp = find(mac);
		if(vp != null) {
			remove(vp);
			AppIOHelper.remove(mac);
		}
	}
	
	/**
	 * A Vthrough is deleted and its MAC dropped from AppIOHelper before the list entry goes;
	 * ArrayList.remove drops only the first entry equal to vp.
	 */
	public void remove(VPath vp) {
		if(vp.type.equals(VPath.PATH_VTHROUGH)) {
			Vthrough vth = (Vthrough)vp;
			vth.delete();
			AppIOHelper.remove(vth.devMac);
		}
		lock("W");
		vpathList.remove(vp);
		unlock("W");
	}
	
	//find the vcoms bound to a com number
	public ArrayList<Vcom> find(int vcomNo) {
		// An empty list, never null, comes back when nothing matches.
		ArrayList<Vcom> list = new ArrayList<Vcom>();
		lock("R");
		for(int i = 0; i < vpathList.size(); i++) {
			VPath vp = vpathList.get(i);
			if(vp.type.equals(VPath.PATH_VCOM)) {
				Vcom tmp = (Vcom)vp;
				// The first three characters of com are skipped and the rest is read as a number,
				// so a com of COM12 yields 12.
				int icom = EUtil.strToInt(tmp.com.substring(3));
				if(icom == vcomNo) {
					list.add(tmp);
				}
			}
		}
		unlock("R");
		return list;
	}
	
	//search according to macAddr
	public VPath find(String mac) {
		// Returns the first path whose devMac equals mac, or null; any path that is not a Vcom is
		// cast to Vthrough.
		VPath vpath = null;
		lock("R");
		for(int i = 0; i < vpathList.size(); i++) {
			VPath vp = vpathList.get(i);
			if (vp.type.equals(VPath.PATH_VCOM)) {
				Vcom tmp = (Vcom)vp;
				if(tmp.devMac.equals(mac)) {
					vpath = tmp;
					break;
				}
				
			} else {
				Vthrough tmp = (Vthrough)vp;
				if(tmp.devMac.equals(mac)) {
					vpath = tmp;
					break;
				}
			}
		}
		unlock("R");
		return vpath;
	}
	
	//search according to device address and port
	public VPath findByAddr(String ip, int port) {
		VPath vpath = null;
		lock("R");
		for(int i = 0; i < vpathList.size(); i++) {
			VPath vp = vpathList.get(i);
			if (vp.type.equals(VPath.PATH_VCOM)) {
				Vcom tmp = (Vcom)vp;
				// Paths without a recorded address are skipped; a Vcom matches on devIp and
				// devPort, a Vthrough on srcAddr and srcPort.
				if(tmp.devIp != null) {
					if(tmp.devIp.equals(ip) && tmp.devPort == port) {
						vpath = tmp;
						break;
					}
				}
			} else {
				Vthrough tmp = (Vthrough)vp;
				if(tmp.srcAddr != null) {
					if(tmp.srcAddr.equals(ip) && tmp.srcPort == port) {
						vpath = tmp;
						break;
					}
				}
			}
		}
		unlock("R");
		return vpath;
	}
	
	/**
	 * The read permit is released while cb runs, so a callback may add or remove paths without
	 * waiting on itself. Because size() is read again on each pass, such changes shift which
	 * entries get visited. A null callback does nothing.
	 */
	public void each(VcomManCB cb) {
		if(cb == null) {return;}
		lock("R");
		for(int i = 0; i < vpathList.size(); i++) {
			VPath vp = vpathList.get(i);
			unlock("R");
			cb.cb(vp);
			lock("R");
		}
		unlock("R");
	}

	/**
	 * W or w takes all 100 permits and any other type takes one; an interrupt is printed and the
	 * method returns.
	 */
	private void lock(String type) {
		try {
			if (type.equals("W") || type.equals("w")) {
				semaphore.acquire(100);
			} else {
				semaphore.acquire();
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Must be given the same type as the matching lock, so the permit count returns to 100.
	 */
	private void unlock(String type) {
		if (type.equals("W") || type.equals("w")) {
			semaphore.release(100);
		} else {
			semaphore.release();
		}
	}
	
	/**
	 * Overwrites the same file the constructor reads at startup.
	 */
	public void save() {
		createXml(Resource.resFold + "vcoms.xml");
	}
	
	private void createXml(String fileName) {
	     try {
	            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	            DocumentBuilder builder = factory.newDocumentBuilder();
	            Document document = builder.newDocument();
	            Element root = document.createElement("VCOMS"); //一个xml只能有一个根元素
	            document.appendChild(root);
	           
	            //创建xml属性结点VCOM    
	            lock("R"); // a copy: others add and remove meanwhile
	            ArrayList<VPath> list = new ArrayList<VPath>(vpathList);
	            unlock("R");
	            // Each element name written here is one parserXml looks for, so a saved file loads
	            // back as the same paths.
	            for(int i = 0; i < list.size(); i++) {
	            	VPath vpTmp = list.get(i);
	            	if(vpTmp.type.equals(VPath.PATH_VCOM)) {
	            		Vcom vcomTmp = (Vcom)vpTmp;
	            		Element vcom = document.createElement("VCOM");
	            		
		            	//创建VCOM属性结点com，com编号 
		                Element com = document.createElement("device");
		                Text text = document.createTextNode(vcomTmp.com); 
		                com.appendChild(text);
		                vcom.appendChild(com);
		                
		                //创建VCOM属性结点devMac
		                Element devMac = document.createElement("devMac");
		                text = document.createTextNode(vcomTmp.devMac);
		                devMac.appendChild(text);
		                vcom.appendChild(devMac);
		                
		                //创建VCOM属性结点type
		                Element devSockType = document.createElement("sockType");
		                text = document.createTextNode(vcomTmp.devSockType);
		                devSockType.appendChild(text);
		                vcom.appendChild(devSockType);
		                
		                // Address and port are written only for UDP, matching addNew, which
		                // requires them only in that case.
		                if(vcomTmp.devSockType.equals("UDP")) {
			                Element devIp = document.createElement("devIp");
			                text = document.createTextNode(vcomTmp.devIp);
			                devIp.appendChild(text);
			                vcom.appendChild(devIp);
			                
			                Element devPort = document.createElement("devPort");
			                text = document.createTextNode(vcomTmp.devPort + "");
			                devPort.appendChild(text);
			                vcom.appendChild(devPort);
		                }

		                Element rout = document.createElement("rout");
		                text = document.createTextNode(vcomTmp.rout);
		                rout.appendChild(text);
		                vcom.appendChild(rout);
		                
		                Element isLocal = document.createElement("isLocal");
		                String tmpStr = vcomTmp.isLocal? "true":"false";
		                text = document.createTextNode(tmpStr);
		                isLocal.appendChild(text);
		                vcom.appendChild(isLocal);
		                
		                root.appendChild(vcom);
	 
	            	} else { //VThrough
	            		Vthrough vthTmp = (Vthrough)vpTmp;
	            		Element vcom = document.createElement("VThrough");
	            		Text text;
	            		
		                //创建VCOM属性结点devMac
		                Element devMac = document.createElement("devMac");
		                text = document.createTextNode(vthTmp.devMac);
		                devMac.appendChild(text);
		                vcom.appendChild(devMac);
		                
		                //创建VCOM属性结点type
		                Element sockType = document.createElement("sockType");
		                text = document.createTextNode(vthTmp.sockType);
		                sockType.appendChild(text);
		                vcom.appendChild(sockType);
		                
		                Element destAddr = document.createElement("destAddr");
		                text = document.createTextNode(vthTmp.destAddr);
		                destAddr.appendChild(text);
		                vcom.appendChild(destAddr);
		                
		                Element destPort = document.createElement("destPort");
		                text = document.createTextNode(vthTmp.destPort + "");
		                destPort.appendChild(text);
		                vcom.appendChild(destPort);
	
		                // srcAddr and srcPort are stored under devAddr and devPort, the names
		                // parserXml maps back to them.
		                Element srcAddr = document.createElement("devAddr");
		                text = document.createTextNode(vthTmp.srcAddr);
		                srcAddr.appendChild(text);
		                vcom.appendChild(srcAddr);
		                
		                Element srcPort = document.createElement("devPort");
		                text = document.createTextNode(vthTmp.srcPort + "");
		                srcPort.appendChild(text);
		                vcom.appendChild(srcPort);
		
		                Element rout = document.createElement("rout");
		                text = document.createTextNode(vthTmp.rout);
		                rout.appendChild(text);
		                vcom.appendChild(rout);
		                
		                Element isLocal = document.createElement("isLocal");
		                String tmpStr = vthTmp.isLocal? "true":"false";
		                text = document.createTextNode(tmpStr);
		                isLocal.appendChild(text);
		                vcom.appendChild(isLocal);
		                
		                root.appendChild(vcom);
	            	}

	            }

	            TransformerFactory tf = TransformerFactory.newInstance();
	            Transformer transformer = tf.newTransformer();
	            DOMSource source = new DOMSource(document);
	            // Sets the encoding named in the XML declaration, and INDENT puts each element on
	            // its own line.
	            transformer.setOutputProperty(OutputKeys.ENCODING, "gb2312");
	            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	
	            PrintWriter pw = new PrintWriter(new FileOutputStream(fileName));
	            StreamResult result = new StreamResult(pw);
	            try {
	            	transformer.transform(source, result);
	            } finally {
	            	pw.close();
	            }
	        } catch (ParserConfigurationException e) {
	            e.printStackTrace();
	        } catch (TransformerConfigurationException e) {
	            e.printStackTrace();
	        } catch (TransformerException e) {
	            e.printStackTrace();
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        }

	}
	
	/**
	 * A missing or unreadable file is printed and leaves the list empty; entries that fail
	 * addNew's checks are skipped without notice.
	 */
	private void parserXml(String fileName) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Rejects any DOCTYPE, so no external DTD or entity is loaded; a parser that lacks
			// this feature throws ParserConfigurationException, which is caught below.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.parse(new FileInputStream(fileName));
			// The document's children include its root element, so only a root named VCOMS is
			// read.
			NodeList vcoms = document.getChildNodes();
			for (int i = 0; i < vcoms.getLength(); i++) {
				Node vcomsNode = vcoms.item(i);	
				String nodeName = vcomsNode.getNodeName();
				if(nodeName.equals("VCOMS")) {
					//取出vcom子項
					NodeList vcomList = vcomsNode.getChildNodes();	
					for (int m = 0; m < vcomList.getLength(); m++) {
						//取出vcom名稱
						Node vpath = vcomList.item(m);	
						String pathName = vpath.getNodeName();	
						if(pathName.equals("VCOM")) {
							//取出vcom路徑子項（信息）
							NodeList vcomInfo = vpath.getChildNodes();
							String com = null, devMac = null, devSockType = null, devIp = null;
							int devPort = 0;
							boolean isLocal = false;
							String rout = null;
							for (int j = 0; j < vcomInfo.getLength(); j++) {
								// Whitespace text nodes and unknown tags match no branch and are
								// ignored; a repeated tag keeps its last value.
								String name = vcomInfo.item(j).getNodeName();
								String content = vcomInfo.item(j).getTextContent();
								if(name.equals("device")) {
									com = content;
								} else if(name.equals("devMac")) {
									devMac = content;
								} else if(name.equals("sockType")) {
									devSockType = content;
								} else if(name.equals("devIp")) {
									devIp = content;
								} else if(name.equals("devPort")) {
									devPort = EUtil.strToInt(content);
								} else if(name.equals("rout")) {
									rout = content;
								} else if (name.equals("isLocal")) {
									isLocal = content.equals("true");
								}
							}
							// Missing tags reach addNew as null or 0 and make it drop the entry.
							addNew(com, devMac, devSockType, devIp, devPort, rout, isLocal);
							
						} else if(pathName.equals("VThrough")) {
							//取出vcom路徑子項（信息）
							NodeList vthInfo = vpath.getChildNodes();
							String devMac = null, sockType = null, destAddr = null, srcAddr = null;
							int destPort = 0, srcPort = 0;
							String rout = null;
							boolean isLocal = false;
							for (int j = 0; j < vthInfo.getLength(); j++) {
								String name = vthInfo.item(j).getNodeName();
								String content = vthInfo.item(j).getTextContent();
								if(name.equals("sockType")) {
									sockType = content;
								} else if(name.equals("devMac")) {
									devMac = content;
								} else if(name.equals("destAddr")) {
									destAddr = content;
								} else if(name.equals("destPort")) {
									destPort = EUtil.strToInt(content);
								} else if(name.equals("devAddr")) {
									srcAddr = content;
								} else if(name.equals("devPort")) {
									srcPort = EUtil.strToInt(content);
								} else if(name.equals("rout")) {
									rout = content;
								} else if (name.equals("isLocal")) {
									isLocal = content.equals("true");
								}
							}
							addNew(devMac, sockType, destAddr, destPort, srcAddr, srcPort, rout, isLocal);
						}
					}
					
				}
				

			}
			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Drops entries that lack com, MAC or socket type, whose type is neither UDP nor TCP, or that
	 * are UDP without an address or with port 0. For example, a UDP entry with no devPort tag
	 * keeps devPort 0 and is skipped.
	 */
	private void addNew(String com, String devMac, String devSockType, String devIp, int devPort, String rout, boolean isLocal) {
		if(com == null || devMac == null || devSockType == null) { return;}
		if(!devSockType.equals("UDP") && !devSockType.equals("TCP")) {return;}
		if(devSockType.equals("UDP") && (devIp == null || devPort == 0)) {return;}
		
		// When a MAC is already listed, the first entry stays and later duplicates are ignored.
		VPath vp = this.find(devMac);
		if(vp == null) {
			Vcom vcom = new Vcom(com, devMac, devSockType, devIp, devPort, isLocal);
			vcom.rout = rout; //only for init
			this.add(vcom);
			// Only newly listed Vcoms are announced to the driver.
			vcom.doDriverSendAdd();
		}

	}
	
	/**
	 * Requires MAC, type, destination address and a non-zero destination port, with type
	 * TCP-SERVER, TCP-CLIENT or UDP; srcAddr may be null and srcPort 0. Unlike the Vcom case,
	 * nothing is sent to the driver.
	 */
	private void addNew(String devMac, String type, String destAddr, int destPort, String srcAddr, int srcPort, String rout, boolean isLocal) {
		if(devMac == null || type == null || destAddr == null || destPort == 0) { return;}
		if(!type.equals("TCP-SERVER") && !type.equals("TCP-CLIENT") && !type.equals("UDP")) {return;}
		
		VPath vp = this.find(devMac);
		if(vp == null) {
			Vthrough vth = new Vthrough(devMac, type, destAddr, destPort, srcAddr, srcPort, isLocal);
			vth.rout = rout; //only for init
			this.add(vth);
		}
		
	}
	
	//keep the heartbeat to the modules and reconnect paths that timed out
	private void vcomBeating() {
		// The first run comes after 5 s and then every 10 s, on a non-daemon timer thread that
		// keeps the JVM running.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				// Goes through each, so the list lock is not held while beats are sent or
				// connections are redone.
				VcomManager.this.each(new VcomManCB() {
					@Override
					public void cb(VPath vp) {
						if (vp.type.equals(VPath.PATH_VCOM)) {
							Vcom vcom = (Vcom)vp;
							// Only paths with a non-negative state get a beat, and a Vthrough
							// always uses the UDP channel.
							if(vcom.vcomState >= 0) {
								System.out.println("Vcom SendBeat");
								sendBeat(vcom.devMac, vcom.devSockType);
							}
						} else {
							Vthrough vth = (Vthrough)vp;
							if(vth.state >= 0) {
								sendBeat(vth.devMac, "UDP");
							}
						}
						
						Prof prof = Prof.sharedInstance();
						long now = EUtil.getNowMillis();
						// Any path is reconnected once the gap exceeds vcomTimeout, whatever its
						// state. For example, with vcomTimeout 30000 and the last beat 35000 ms
						// ago, 35000 > 30000, so doConnect runs.
						if(now - vp.lastBeatTime > prof.vcomTimeout) {
							if (vp.type.equals(VPath.PATH_VCOM)) {
								Vcom vcom = (Vcom)vp;
								vcom.doConnect();
						    } else {
						    	Vthrough vth = (Vthrough)vp;
						    	vth.doConnect();
						    }
						}
					}
				});
			}
		}, 5*1000, 10*1000);
	}
	
	/**
	 * Any type other than UDP goes to the vcomtcp channel; if that channel has no client for the
	 * MAC, nothing is sent.
	 */
	public void sendBeat(String mac, String type) {
		final VcomCmd vcomCmd = new VcomCmd();
		// dataToModule fills dataToSend, whose remaining bytes are then copied into an array for
		// channelSend.
		vcomCmd.dataToModule();
		ChannelManager chMan = ChannelManager.sharedInstance();
		if(type.equals("UDP")) {
			Channel vcomudpCh = chMan.findChannel("vcomudp");
			Client client = vcomudpCh.findByMac(mac);
			if(client != null) {
				byte[] b = new byte[vcomCmd.dataToSend.remaining()];
				vcomCmd.dataToSend.get(b);
				vcomudpCh.channelSend(b, client);
			}
		} else { //for tcp
			Channel vcomtcpCh = chMan.findChannel("vcomtcp");
			Client client = vcomtcpCh.findByMac(mac);
			if(client != null) {
				System.out.println("Client port:" + client.peerPort);
				byte[] b = new byte[vcomCmd.dataToSend.remaining()];
				vcomCmd.dataToSend.get(b);
				vcomtcpCh.channelSend(b, client);
			}
		}
	}
}

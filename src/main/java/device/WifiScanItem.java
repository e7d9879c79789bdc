/*
 * Holds one network found by a wireless scan: its channel, name, hardware address, signal strength
 * and encryption flag.
 */
package device;

public class WifiScanItem {
	public int channel;
	public String ssid;
	public String mac;
	public int rssi;
	public boolean security;        //true, encryption, false  Plaintext
	
	public WifiScanItem(int channel, String ssid, String mac, int rssi, boolean security) {
		this.channel = channel;
		this.ssid = ssid;
		this.mac = mac;
		this.rssi = rssi;
		this.security = security;
	}
}

package vcom;

import main.Prof;

// Where the modules send the virtual path data: the "vcomudp" and "vcomtcp" channels.
public class VcomDataService {
	private static VcomDataService instance = new VcomDataService();

	private VcomDataService() {
	}

	public static VcomDataService sharedInstance() {
		return instance;
	}

	public int getUdpPort() {
		return Prof.sharedInstance().vcomDataUdpPort;
	}

	public int getTcpPort() {
		return Prof.sharedInstance().vcomDataTcpPort;
	}
}

/*
 * Builds defaults for eight channels: zeroed counter settings and an AISetup for each.
 */
package app.io;

public class DevIOSetup {
	public int[] DICountInitList = new int[8];
	public int[] DICountIntervalList = new int[8];
	public int refreshTimer=5;
	public AISetup[] AISetupList = new AISetup[8];

	public DevIOSetup() {
		for (int i = 0; i < 8; i++) {
				DICountInitList[i] = 0;
				DICountIntervalList[i] = 0;
				AISetupList[i]=new AISetup();
				// Indexes 4 to 7 switch to mA, while 0 to 3 keep mV.
				if(i>=4)
					AISetupList[i].unitInput="mA";
		}
	}

}

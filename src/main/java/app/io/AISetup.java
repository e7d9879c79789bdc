/*
 * Plain holder of analog-channel settings, defaulting to precision 2 and input unit mV.
 */
package app.io;

public class AISetup {
	public String formula = "";
	public boolean thresUp = false;
	public float threshold = 0f;
	public int precision = 2;
	public float maxVal = 0;
	public float minVal = 0;
	public String unitInput="mV";
	public String unitConvert="";
}

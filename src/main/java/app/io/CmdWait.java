/*
 * Records a control code and register address, stamped at construction with EUtil.getNowMillis().
 */
package app.io;

import util.EUtil;

public class CmdWait {
	public int ctrCode;
	public int regAdd;
	public long time;

	public CmdWait(int ctrCode, int regAdd) {
		super();
		this.ctrCode = ctrCode;
		this.regAdd = regAdd;
		this.time = EUtil.getNowMillis();
	}
}

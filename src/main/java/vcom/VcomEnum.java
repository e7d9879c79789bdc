/*
 * Pairs a com number with whether it is physical or virtual.
 */
package vcom;

public class VcomEnum {
	public static final int TYPE_PHY = 0;
	public static final int TYPE_VIR = 1;

	public int comNo;
	public int type;
	
	public VcomEnum(int comNo, int type){
		this.comNo = comNo;
		this.type = type;
	}
}

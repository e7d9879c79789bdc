package upgrade;

public interface UpgradeSockCB {
	/**
	 * Interface fields are implicitly final, so this is a constant.
	 */
	public static int STATE_LISTUPDATE=0x01;
	
	/**
	 * Implementers get a state code, e.g. STATE_LISTUPDATE, with mac.
	 */
	public void cb(int state,String mac);
}

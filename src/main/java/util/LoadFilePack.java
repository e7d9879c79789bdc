package util;

// a script is saved raw from the device (Jcmd.saveScriptCfg) and sent back as it is: packing is a plain copy
public class LoadFilePack {
	/**
	 * Overwrites dst and returns false when the copy fails.
	 */
	public static boolean pack(String src, String dst) {
		return EUtil.copyFile(src, dst, true);
	}
}

package util;

// a script is saved raw from the device (Jcmd.saveScriptCfg) and sent back as it is: packing is a plain copy
public class LoadFilePack {
	public static void pack(String src, String dst) {
		EUtil.copyFile(src, dst, true);
	}
}

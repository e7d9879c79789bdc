/*
 * Groups nine public, mutable string fields: a device type, a customer id, version and file pairs
 * for app, web and config, and a script file.
 */
package upgrade;

public class FirmwareInfo {
	public String devType;
	public String custId;
	public String appVer;
	public String appFile;
	public String webVer;
	public String webFile;
	public String cfgVer;
	public String cfgFile;
	public String scriptFile;
	
	/**
	 * Assigns each argument to its field unchanged, with no checks, so null or empty strings are
	 * kept as given.
	 */
	public FirmwareInfo(String devType, String custId, String appVer, String appFile, String webVer, String webFile, 
			String cfgVer, String cfgFile, String scriptFile){
		this.devType = devType;
		this.custId = custId;
		this.appVer = appVer;
		this.appFile = appFile;
		
		this.webVer = webVer;
		this.webFile = webFile;
		
		this.cfgVer = cfgVer;
		this.cfgFile = cfgFile;
		
		this.scriptFile = scriptFile;
	}

}

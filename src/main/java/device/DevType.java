/*
 * Answers fixed lookup questions about the device module types and customer ids named by its
 * string constants, and keeps the newest version known for each module type. Each method except
 * the version accessors is a pure function of its arguments. The customer codes are matched as
 * substrings of customerId, and those matches take priority over devType where both are checked.
 * newVersions is static state shared by every caller, and isLeagel guards it so that only the
 * seventeen listed types can be read or written.
 */
package device;

import java.util.ArrayList;
import java.util.HashMap;

public class DevType {

	/**
	 * Only FILETYPE_APP is compared, in getUpgradeTime. Any other file type, including
	 * FILETYPE_WEB, falls to the else branch.
	 */
	public static final String FILETYPE_APP = "APP";
	public static final String FILETYPE_WEB = "Web";	
	
	/**
	 * The seventeen module types appear again in both isLeagel and getModuleTypeList. A new type
	 * must be added to both lists, or setNewVersion ignores it and the list omits it.
	 */
	public static final String TYPE_E10 = "E10";
	public static final String TYPE_EP10 = "EP10";
	public static final String TYPE_E30 = "E30";
	public static final String TYPE_EP20 = "EP20";
	public static final String TYPE_HF5111A = "HF5111A";
	public static final String TYPE_HF5111B = "HF5111B";
	public static final String TYPE_HF2211 = "HF2211";
	public static final String TYPE_HF2111 = "HF2111";
	public static final String TYPE_HF2411 = "HF2411";
	public static final String TYPE_HF2421 = "HF2421";
	public static final String TYPE_HF2321 = "HF2321";
	public static final String TYPE_HF9111 = "HF9111";
	public static final String TYPE_HF5122 = "HF5122";
	public static final String TYPE_HF2221 = "HF2221";
	public static final String TYPE_HF5142A = "HF5142A";
	public static final String TYPE_HF5142B = "HF5142B";
	public static final String TYPE_HF5182 = "HF5182";
	
	/**
	 * These codes are searched for anywhere inside customerId, so "AB6208-1" matches
	 * TYPE_CUST6208. They are never compared with devType.
	 */
	public static final String TYPE_CUST6108 = "6108";
	public static final String TYPE_CUST6208 = "6208";
	public static final String TYPE_CUST6508 = "6508";
	public static final String TYPE_CUST6008 = "6008";

	
	/**
	 * A null devType gives 5. For example, "E30" gives 5, while "HF2211" or any unknown string
	 * gives 20.
	 */
	public static int maxSockClientNum(String devType) {
		if(devType == null) return 5;
		if(devType.equals(TYPE_HF5111B) || devType.equals(TYPE_E10) || devType.equals(TYPE_E30))
			return 5;
		return 20;
	}
	
	/**
	 * The result depends only on customerId, which must not be null. For example, "X6008" gives
	 * true and "X6009" gives false.
	 */
	public static boolean isDevIO(String devType, String customerId) {
		if(customerId.indexOf(TYPE_CUST6108) >= 0 
				|| customerId.indexOf(TYPE_CUST6208) >= 0
				|| customerId.indexOf(TYPE_CUST6508) >= 0
				|| customerId.indexOf(TYPE_CUST6008) >= 0
				)
			return true;
		return false;
	}
	
	/**
	 * devType must not be null, because equals is called on it. The same two types pass here and
	 * in isSupportSTA.
	 */
	public static boolean isSupportRoaming(String devType) {
		if(!devType.equals(TYPE_HF2211) && !devType.equals(TYPE_HF2221))
			return false;
		return true;
	}

	public static boolean isSupportMobileNet(String devType) {
	if(!devType.equals(TYPE_HF2421) && !devType.equals(TYPE_HF2321))
		return false;
	return true;
}
	
	/**
	 * The accepted set is the union of the roaming types and the mobile-net types.
	 */
	public static boolean isSupportWifi(String devType) {
		if(!devType.equals(TYPE_HF2211) && !devType.equals(TYPE_HF2221) 
				&& !devType.equals(TYPE_HF2421) && !devType.equals(TYPE_HF2321))
			return false;
		return true;
	}
	
	public static boolean isSupportSTA(String devType) {
		if(!devType.equals(TYPE_HF2211) && !devType.equals(TYPE_HF2221))
			return false;
		return true;
	}
	
	/**
	 * For example, "HF5182" gives 8 and "HF2321" gives 2. HF5142A and HF5142B give 1, the same as
	 * any unlisted type.
	 */
	public static int getUartNumber(String devType) {
		if(devType.equals(TYPE_HF5122) || devType.equals(TYPE_HF2221) 
				|| devType.equals(TYPE_HF2421) || devType.equals(TYPE_HF2321))
			return 2;
		if(devType.equals(TYPE_HF5142A) || devType.equals(TYPE_HF5142B))
			return 1;
		if(devType.equals(TYPE_HF5182))
			return 8;
		return 1;
	}
	
	/**
	 * The customer codes are checked before devType, so customerId "6508" gives HF6508.png
	 * whatever the module. TYPE_CUST6008 is not checked here and falls through to the devType
	 * branches.
	 */
	public static String pictureFile(String devType, String customerId) {
		if(customerId.indexOf(TYPE_CUST6108) >= 0)
    		return "HF6108.png";
    	if(customerId.indexOf(TYPE_CUST6208) >= 0)
    		return "HF6208.png";
    	if(customerId.indexOf(TYPE_CUST6508) >= 0)
    		return "HF6508.png";
		if(devType.equals(TYPE_E10))
    		return "E10.png";
    	else if(devType.equals(TYPE_EP10))
    		return "EP10.png";
    	else if(devType.equals(TYPE_E30))
    		return "E30.png";
    	else if(devType.equals(TYPE_EP20))
    		return "EP20.png";
    	else if(devType.equals(TYPE_HF5111A))
    		return "HF5111A.png";
    	else if(devType.equals(TYPE_HF5111B))
    		return "HF5111B.png";
    	else if(devType.equals(TYPE_HF2211))
    		return "HF2211.png";
    	else if(devType.equals(TYPE_HF2111))
    		return "HF2111.png";
    	else if(devType.equals(TYPE_HF2411))
    		return "HF2411.png";
    	else if(devType.equals(TYPE_HF2421) || devType.equals(TYPE_HF2321))
    		return "HF2421.png";
    	else if(devType.equals(TYPE_HF9111))
    		return "HF9111.png";
    	else if(devType.equals(TYPE_HF5122))
    		return "HF5122.png";
    	else if(devType.equals(TYPE_HF2221))
    		return "HF2221.png";
    	else if(devType.equals(TYPE_HF5142A) || devType.equals(TYPE_HF5142B)) {
    		// The suffixes are tested in order, so "A-1-3" gives HF5142A_1.png. Both HF5142
    		// variants share these images.
    		if(customerId.indexOf("-1") >= 0)
    			return "HF5142A_1.png";
        	if(customerId.indexOf("-2") >= 0)
        		return "HF5142A_2.png";
        	if(customerId.indexOf("-3") >= 0)
        		return "HF5142A_3.png";
        	if(customerId.indexOf("-4") >= 0)
        		return "HF5142A_4.png";
    		// An HF5142 device whose customerId has no -1 to -4 suffix falls back to the default
    		// image.
    		return "E10.png";
    	}
    	else if(devType.equals(TYPE_HF5182))
    		return "HF5182.png";
		
		return "E10.png";
	}

	/**
	 * Returns true only for the seventeen TYPE_ constants above. moduleType must not be null.
	 */
	private static boolean isLeagel(String moduleType) {
		if(!moduleType.equals(TYPE_E10) && !moduleType.equals(TYPE_EP10)
				&& !moduleType.equals(TYPE_E30) && !moduleType.equals(TYPE_EP20)
				&& !moduleType.equals(TYPE_HF5111A) && !moduleType.equals(TYPE_HF5111B)
				&& !moduleType.equals(TYPE_HF2211) && !moduleType.equals(TYPE_HF2111)
				&& !moduleType.equals(TYPE_HF2411) && !moduleType.equals(TYPE_HF2421)
				&& !moduleType.equals(TYPE_HF2321) && !moduleType.equals(TYPE_HF9111)
				&& !moduleType.equals(TYPE_HF5122) && !moduleType.equals(TYPE_HF2221)
				&& !moduleType.equals(TYPE_HF5142A) && !moduleType.equals(TYPE_HF5142B)
				&& !moduleType.equals(TYPE_HF5182)
		)
			return false;
		return true;
	}
	
	/**
	 * A new list is built on every call, in constant order, so a caller can change it without
	 * affecting other callers.
	 */
	public static ArrayList<String> getModuleTypeList() {
		ArrayList<String> list = new ArrayList<String>();
		list.add(TYPE_E10);
		list.add(TYPE_EP10);
		list.add(TYPE_E30);
		list.add(TYPE_EP20);
		list.add(TYPE_HF5111A);
		list.add(TYPE_HF5111B);
		list.add(TYPE_HF2211);
		list.add(TYPE_HF2111);
		list.add(TYPE_HF2411);
		list.add(TYPE_HF2421);
		list.add(TYPE_HF2321);
		list.add(TYPE_HF9111);
		list.add(TYPE_HF5122);
		list.add(TYPE_HF2221);
		list.add(TYPE_HF5142A);
		list.add(TYPE_HF5142B);
		list.add(TYPE_HF5182);
		
		return list;
	}
	
	/**
	 * One map is shared by the whole process for as long as the class stays loaded. It is public,
	 * so code can also write to it directly without going through isLeagel.
	 */
	public static HashMap<String, String> newVersions = new HashMap<String, String>();
	
	/**
	 * Returns null both for an unlisted type and for a listed type that has not had a version set
	 * yet.
	 */
	public static String getNowVersion(String moduleType) {
		if(isLeagel(moduleType)) {
			return newVersions.get(moduleType);
		}
		return null;
	}
	
	/**
	 * Unlisted types are ignored without any error, and a repeated call for the same type replaces
	 * the earlier version.
	 */
	public static void setNewVersion(String moduleType, String newVersion) {
		if(isLeagel(moduleType)) 
			newVersions.put(moduleType, newVersion);
	}
	
	/**
	 * For example, APP files give 15000 on E10, E30 or HF5111B and 30000 on other modules. Any
	 * other file type gives 20000 whatever the module.
	 */
	public static int getUpgradeTime(String moduleType, String fileType) {
		if(fileType.equals(FILETYPE_APP)) {
			if(moduleType.equals(TYPE_E10) || moduleType.equals(TYPE_E30)
					|| moduleType.equals(TYPE_HF5111B))
				return 15000;
			return 30000;
		} else 
			return 20000;
	}
}

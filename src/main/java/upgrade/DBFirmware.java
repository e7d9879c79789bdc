/*
 * Stores one row of firmware files and versions per device type and customer ID, in a table
 * reached through the shared DBHelper, and reads them back for upgrades. createTable must run
 * before the other methods; it builds the table and a DevType index only when the table is
 * missing. addUpdate is the write path: it looks for a row with the same DevType and CustID, then
 * either changes the given columns in place or inserts a new row. Every value goes into the SQL
 * text as a quoted literal, with its single quotes doubled by escapeSql.
 */
package upgrade;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DBFirmware {
	private static String table = "FirmwareTable";
	public static void createTable() {
		DBHelper helper = DBHelper.sharedInstance();
		if (!helper.isTableExist(table)) {
			//create table 
			//DevType,CustID,AppVersion,AppFile,WebVersion,WebFile,CfgVersion,CfgFile,ScriptFile
			String sql = "create table " + table + "("
					+ "ID INTEGER PRIMARY KEY autoincrement,"
					+ "DevType varchar(32),"
					+ "CustID varchar(32),"
					+ "AppVersion varchar(32),"
					+ "AppFile varchar(1024),"
					+ "WebVersion varchar(32),"
					+ "WebFile varchar(1024),"
					+ "CfgVersion varchar(32),"
					+ "CfgFile varchar(1024),"
					+ "ScriptFile varchar(1024))";
			helper.update(sql);
			
			sql = "create index didx on " + table + " (DevType)";
			helper.update(sql);
		}
	}

	/**
	 * Inserts one full row; every argument goes through getSString, so a blank or null value is
	 * stored as an empty string rather than NULL.
	 */
	private static boolean inster(String DevType, String CustID, String AppVersion,
			  	String AppFile, 
			  	String WebVersion,
			  	String WebFile,
			  	String CfgVersion,
			  	String CfgFile,
			  	String ScriptFile) {
		//DevType,CustID,AppVersion,AppFile,WebVersion,WebFile,CfgVersion,CfgFile,ScriptFile
		String sDevType = getSString(DevType);
		String sCustID = getSString(CustID);
		String sAppVersion = getSString(AppVersion);
		String sAppFile = getSString(AppFile);
		String sWebVersion = getSString(WebVersion);
		String sWebFile = getSString(WebFile);
		String sCfgVersion = getSString(CfgVersion);
		String sCfgFile = getSString(CfgFile);
		String sScriptFile = getSString(ScriptFile);
		
		String sql = "insert into " + table + "(DevType,CustID,AppVersion,AppFile,WebVersion,WebFile,CfgVersion,CfgFile,ScriptFile) values"
				+ "(" 
				+ sDevType + "," 
				+ sCustID + ","
				+ sAppVersion + ","
				+ sAppFile + ","
				+ sWebVersion + ","
				+ sWebFile + ","
				+ sCfgVersion + ","
				+ sCfgFile + "," 
				+ sScriptFile + ")";
		DBHelper helper = DBHelper.sharedInstance();
		helper.update(sql);
		
		return true;
	}
	
	// Doubles single quotes so a value cannot leave its SQL string literal; null stays null.
	private static String escapeSql(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("'", "''");
	}
	
	/**
	 * Turns a value into a SQL string literal: anything DBHelper.isBlank treats as blank becomes
	 * '', and it's becomes 'it''s'.
	 */
	private static String getSString(String value) {
		if (DBHelper.isBlank(value)) {
			return "''";
		} 
		return "'"+escapeSql(value)+"'";
	}
	
	/**
	 * Unlike inster, a null argument here means the column is left unchanged, while any non-null
	 * value, even an empty one, overwrites it; DevType and CustID only select the row. A blank
	 * DevType returns false without touching the table.
	 */
	private static boolean updateItem(String DevType, String CustID, String AppVersion,
	  	String AppFile, 
	  	String WebVersion,
	  	String WebFile,
	  	String CfgVersion,
	  	String CfgFile,
	  	String ScriptFile) {
		
		if (DBHelper.isBlank(DevType)) {
			return false;
		}

		String sets = "";
		if (AppVersion != null) sets = addFeild(sets, "AppVersion", AppVersion);
		if (AppFile != null) sets = addFeild(sets, "AppFile", AppFile);
		if (WebVersion != null) sets = addFeild(sets, "WebVersion", WebVersion);
		if (WebFile != null) sets = addFeild(sets, "WebFile", WebFile);
		if (CfgVersion != null) sets = addFeild(sets, "CfgVersion", CfgVersion);
		if (CfgFile != null) sets = addFeild(sets, "CfgFile", CfgFile);
		if (ScriptFile != null) sets = addFeild(sets, "ScriptFile", ScriptFile);
		
		String sql = "update " + table + " set " + sets + " where "
						+ "DevType='" + escapeSql(DevType) + "'"
						+ " and "
						+ "CustID='" + escapeSql(CustID) + "'";
		DBHelper helper = DBHelper.sharedInstance();
		helper.update(sql);
		
		return true;
	}
	
	/**
	 * Appends one key='value' pair to a SET list: with in empty, key AppVersion and value 1.2 the
	 * result is AppVersion='1.2', and a second call adds ,AppFile='a.bin'.
	 */
	private static String addFeild(String in, String key, String val) {
		if (in.equals("")) {
			return key + "='" + escapeSql(val) + "'";
		}
		return in + "," + key + "='" + escapeSql(val) + "'";
	}

	public static void addUpdate(String DevType, String CustID, String AppVersion,
		  	String AppFile, 
		  	String WebVersion,
		  	String WebFile,
		  	String CfgVersion,
		  	String CfgFile,
		  	String ScriptFile) {
		
		ResultSet ret = null;
		String sql = "select * from " + table + " where "
				+ "DevType='" + escapeSql(DevType) + "'"
				+ " and "
				+ "CustID='" + escapeSql(CustID) + "'";
		DBHelper helper = DBHelper.sharedInstance();
		ret = helper.query(sql);
		try {
			// Only whether some row matches matters here; the update itself is done by a second
			// statement in updateItem.
			if (ret.next()) {
				updateItem(DevType, CustID, AppVersion, AppFile,
						WebVersion, WebFile, CfgVersion, CfgFile, ScriptFile);
				return ;
			}
		} catch (SQLException e) {
			// After an SQLException the method falls through to inster and adds a row.
			e.printStackTrace();
		}
		
		inster(DevType, CustID, AppVersion, AppFile, 
				WebVersion, WebFile, CfgVersion, CfgFile, ScriptFile);
	}
	
	public static String getFile(String DevType, String CustID, String type) {
		System.out.println("getFile DevType:"+DevType+",CustID:"+CustID);
		ResultSet ret = null;
		String sql = "select * from " + table + " where "
				+ "DevType='" + escapeSql(DevType) + "'" 
				+ " and "
				+ "CustID='" + escapeSql(CustID) + "'";
		DBHelper helper = DBHelper.sharedInstance();
		ret = helper.query(sql);
		try {
			if (ret.next()) {
				// The type name is matched against app, web, cfg and script, ignoring case; any
				// other type, or no matching row, gives null.
				if (type.equalsIgnoreCase("app")) {
					return ret.getString("AppFile");
				} else if (type.equalsIgnoreCase("web")) {
					return ret.getString("WebFile");
				} else if (type.equalsIgnoreCase("cfg")) {
					return ret.getString("CfgFile");
				} else if (type.equalsIgnoreCase("script")) {
					return ret.getString("ScriptFile");
				} else {
					return null;
				}
			}		
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String getAppVersion(String DevType, String CustID) {
		ResultSet ret = null;
		String sql = "select * from " + table + " where "
				+ "DevType='" + escapeSql(DevType) + "'"
				+ " and "
				+ "CustID='" + escapeSql(CustID) + "'";
		DBHelper helper = DBHelper.sharedInstance();
		ret = helper.query(sql);
		try {
			if (ret.next()) {
				// Only the first matching row is read; the method returns null when none matches
				// or the query fails.
				return ret.getString("AppVersion");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static ArrayList<FirmwareInfo> getFirmwares() {
		ArrayList<FirmwareInfo> list = new ArrayList<FirmwareInfo>();
		ResultSet ret = null;
		String sql = "select * from " + table;
		DBHelper helper = DBHelper.sharedInstance();
		ret = helper.query(sql);
		try {
			// Each row becomes a FirmwareInfo in the order the query returns them; an SQLException
			// stops the loop and returns the rows read so far.
			while (ret.next()) {
				String devType = ret.getString("DevType");
				String custId = ret.getString("CustID");
				String appVer = ret.getString("AppVersion");
				String appFile = ret.getString("AppFile");
				String webVer = ret.getString("WebVersion");
				String webFile = ret.getString("WebFile");
				String cfgVer = ret.getString("CfgVersion");
				String cfgFile = ret.getString("CfgFile");
				String ScriptFile = ret.getString("ScriptFile");
				FirmwareInfo info = new FirmwareInfo(
						devType, custId, 
						appVer, appFile, 
						webVer, webFile,
						cfgVer, cfgFile, ScriptFile);
				list.add(info);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}		
		
		return list;
	}

	public static String[] getCustIDListByDevType(String DevType) {
		ResultSet ret = null;
		String sql = "select * from " + table
				+ " where "
				+ "DevType='" + escapeSql(DevType) + "'";
		DBHelper helper = DBHelper.sharedInstance();
		ret = helper.query(sql);	
		ArrayList<String> arr = new ArrayList<String>();
		try {
			while (ret.next()) {
				arr.add(ret.getString("CustID"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} 
		// Slot 0 is always an empty string, followed by the non-empty customer IDs; each empty ID
		// that is skipped leaves one null slot at the end, so rows with IDs A and empty give {"",
		// A, null}.
		String[] list = new String[arr.size() + 1];
		list[0] = "";
		int idx = 1;
		for (int i = 0; i < arr.size(); i++) {
			if (!arr.get(i).equals("")) 
				list[idx++] = arr.get(i);
		}
		
		return  list;
	}
	
	/**
	 * Removes the row whose DevType and CustID both match.
	 */
	public static void delete(String devType, String custId) {
		String sql = "delete from " + table 
				+ " where "
				+ "DevType='" + escapeSql(devType) + "'"
				+ " and "
				+ "CustID='" + escapeSql(custId) + "'";

		DBHelper helper = DBHelper.sharedInstance();
		helper.query(sql);
	}
}

/*
 * Records upgrade outcomes per device in a DBResult table reached through the shared DBHelper.
 * Each SQL statement is built as text, with values quoted by the getSString, escape and addFeild
 * helpers. createTable has to run before any read or write so the table exists. addUpdate is the
 * write entry point: it looks a device up by DevMac and either patches the existing row through
 * update or adds a new one through inster. getSuccessNum counts rows for a ProductID and CustID
 * pair whose Cleard flag is 0, and clear sets that flag to 1 on those rows so later counts start
 * again from zero.
 */
package upgrade;

import java.sql.ResultSet;
import java.sql.SQLException;

import util.EUtil;

public class DBResult {
	private static String table = "DBResult";

	public DBResult() {

	}

	/**
	 * Returns without change when the table already exists, so it can be called on every start.
	 * DevMac is not declared unique, so one row per device is kept only by addUpdate choosing
	 * between update and insert.
	 */
	public static void createTable() {
		DBHelper helper = DBHelper.sharedInstance();

		if (helper.isTableExist(table))
			return;

		StringBuilder builder = new StringBuilder();
		builder.append("create table ");
		builder.append(table);
		builder.append("(");
		builder.append("ID INTEGER PRIMARY KEY autoincrement,");
		builder.append("DevMac varchar(20),");
		builder.append("ProductID varchar(32),");
		builder.append("CustID varchar(32),");
		builder.append("Date varchar(100),");
		builder.append("AppUpgrade int,");
		builder.append("WebUpgrade int,");
		builder.append("CfgUpgrade int,");
		builder.append("ScriptUpgrade int,");
		builder.append("Cleard int)");
		String sql = builder.toString();

		helper.update(sql);
	}

	/**
	 * Adds a row stamped with the current time and with Cleard fixed at 0, so a new device counts
	 * toward getSuccessNum at once. Null flags are stored as 0 and blank strings as an empty
	 * literal. Returns true whatever DBHelper.update does.
	 */
	private static boolean inster(String DevMac, String ProductID,
			String CustID, Integer AppUpgrade, Integer WebUpgrade,
			Integer CfgUpgrade, Integer ScriptUpgrade) {
		String sDevMac = getSString(DevMac);
		String sProductID = getSString(ProductID);
		String sCustID = getSString(CustID);
		String sDate = getSString(EUtil.getTimeString(null));
		String sAppUpgrade = getSString(AppUpgrade);
		String sWebUpgrade = getSString(WebUpgrade);
		String sCfgUpgrade = getSString(CfgUpgrade);
		String sScriptUpgrade = getSString(ScriptUpgrade);
		String sCleard = getSString(0);

		StringBuilder builder = new StringBuilder();
		builder.append("insert into ");
		builder.append(table);
		builder.append("(");

		builder.append("DevMac,");
		builder.append("ProductID,");
		builder.append("CustID,");
		builder.append("Date,");
		builder.append("AppUpgrade,");
		builder.append("WebUpgrade,");
		builder.append("CfgUpgrade,");
		builder.append("ScriptUpgrade,");
		builder.append("Cleard");
		// key

		builder.append(")");
		builder.append(" values");

		builder.append("(");

		builder.append(sDevMac);
		builder.append(",");

		builder.append(sProductID);
		builder.append(",");

		builder.append(sCustID);
		builder.append(",");

		builder.append(sDate);
		builder.append(",");

		builder.append(sAppUpgrade);
		builder.append(",");

		builder.append(sWebUpgrade);
		builder.append(",");

		builder.append(sCfgUpgrade);
		builder.append(",");

		builder.append(sScriptUpgrade);
		builder.append(",");

		builder.append(sCleard);
		// value

		builder.append(")");

		String sql = builder.toString();

		DBHelper helper = DBHelper.sharedInstance();

		helper.update(sql);

		return true;
	}

	// Doubles single quotes so the value stays inside an SQL string literal
	private static String escape(String str) {
		if (str == null)
			return null;

		return str.replace("'", "''");
	}

	/**
	 * Blank input becomes the empty literal '' rather than NULL; otherwise the value is quoted
	 * with inner quotes doubled, e.g. a'b becomes 'a''b'.
	 */
	private static String getSString(String str) {
		if (DBHelper.isBlank(str))
			return "''";

		return "'" + escape(str) + "'";
	}

	/**
	 * Null and 0 both become the literal 0, so a missing flag is stored the same as 0; e.g. 2
	 * gives 2.
	 */
	private static String getSString(Integer ii) {
		if (ii == null || ii == 0)
			return "0";

		return "" + ii;
	}

	/**
	 * Builds a partial SET list: a null argument leaves its column untouched, while Date is always
	 * refreshed, so the list is never empty. E.g. ProductID "P1", AppUpgrade 1 and the rest null
	 * give ProductID='P1',Date='<now>',AppUpgrade=1. Every row with the given DevMac is changed; a
	 * blank DevMac returns false before any SQL runs.
	 */
	private static boolean update(String DevMac, String ProductID,
			String CustID, Integer AppUpgrade, Integer WebUpgrade,
			Integer CfgUpgrade, Integer ScriptUpgrade, Integer Cleard) {

		if (DBHelper.isBlank(DevMac))
			return false;

		String sets = "";
		if (ProductID != null)
			sets = addFeild(sets, "ProductID", ProductID);

		if (CustID != null)
			sets = addFeild(sets, "CustID", CustID);

		sets = addFeild(sets, "Date", EUtil.getTimeString(null));
		if (AppUpgrade != null)
			sets = addFeild(sets, "AppUpgrade", AppUpgrade);

		if (WebUpgrade != null)
			sets = addFeild(sets, "WebUpgrade", WebUpgrade);
		
		if (CfgUpgrade != null)
			sets = addFeild(sets, "CfgUpgrade", CfgUpgrade);

		if (ScriptUpgrade != null)
			sets = addFeild(sets, "ScriptUpgrade", ScriptUpgrade);

		if (Cleard != null)
			sets = addFeild(sets, "Cleard", Cleard);

		/*
		 * update table set key1=value1,key2=value2 where condition
		 */
		StringBuilder builder = new StringBuilder();
		builder.append("update ");
		builder.append(table);

		// sets
		builder.append(" set ");
		builder.append(sets);

		// where
		builder.append(" where ");
		builder.append("DevMac='" + escape(DevMac) + "'");

		String sql = builder.toString();

		DBHelper helper = DBHelper.sharedInstance();
		helper.update(sql);

		return true;
	}
	
	/**
	 * Appends key='value' to a comma-separated assignment list, leaving out the comma while the
	 * list is still empty; the Integer overload below writes the number unquoted.
	 */
	private static String addFeild(String in, String key, String val){
		if (in.equals("")) {
			return key + "=" + "'" + escape(val) + "'";
		} else {
			return in + "," + key + "=" + "'" + escape(val) + "'";
		}
	}
	
	private static String addFeild(String in, String key, Integer val){
		if (in.equals("")) {
			return key + "=" + val;
		} else {
			return in + "," + key + "=" + val;
		}
	}
	
	/**
	 * Upsert keyed on DevMac: an existing row is patched with the non-null arguments, otherwise a
	 * new row is inserted. Cleard is used only on the update path, since inster always writes 0.
	 * If the lookup throws, the stack trace is printed and control falls through to the insert.
	 */
	public static void addUpdate(String DevMac, String ProductID, String CustID, Integer AppUpgrade, Integer WebUpgrade, Integer CfgUpgrade, Integer ScriptUpgrade, Integer Cleard){
		ResultSet ret = null;
		String sql = "select * from " + table + " where DevMac='" + escape(DevMac) + "'";
		DBHelper helper = DBHelper.sharedInstance();
		ret = helper.query(sql);
		
		try {
			if(ret!=null && ret.next()) {
				update(DevMac, ProductID, CustID, AppUpgrade, WebUpgrade, CfgUpgrade, ScriptUpgrade, Cleard);
				return;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		inster(DevMac, ProductID, CustID, AppUpgrade, WebUpgrade, CfgUpgrade, ScriptUpgrade);
	}

	/**
	 * Marks as cleared every device row for this ProductID and CustID that still has Cleard 0.
	 * Each row is rewritten through update, which also refreshes Date and matches by DevMac, so
	 * any other rows sharing that MAC are changed too.
	 */
	public static void clear(String ProductID, String CustID) {
		String sql = "select * from " + table + " where ProductID='" + escape(ProductID)
				+ "' and CustID='" + escape(CustID) + "' and Cleard=" + 0;
		
		DBHelper helper = DBHelper.sharedInstance();
		ResultSet ret = helper.query(sql);
		
		try {
			while(ret!=null && ret.next()){
				String DevMac = ret.getString("DevMac");
				update(DevMac, ProductID, CustID, null, null, null, null, 1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}				
	}
	
	/**
	 * Counts by stepping through the whole result set. Rows already cleared are excluded, and if
	 * reading fails the count reached so far is returned.
	 */
	public static int getSuccessNum(String ProductID, String CustID) {
		String sql = "select * from "
				+ table + " where ProductID='" + escape(ProductID)
				+ "' and CustID='" + escape(CustID) + "' and Cleard="
				+ 0;

		DBHelper helper = DBHelper.sharedInstance();
		ResultSet ret = helper.query(sql);

		int num = 0;
		try {
			while (ret != null && ret.next()) {
				num++;
			}
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		
		return num;
	}
}

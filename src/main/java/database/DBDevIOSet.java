/*
 * Stores per-device I/O settings in one database table keyed by the mac string, one row per device
 * holding a refresh time, eight analog channel groups and eight digital channel groups. addUpdate
 * is the write path: it looks the mac up, then either builds a partial update or a full insert as
 * literal SQL text and runs it through the shared DBLiteHelper. getDevIOSetupByMac reads a row
 * back into a DevIOSetup. createTable must have run first, since every other statement assumes the
 * table exists. Values reach SQL only through the getSString and addFeild helpers, which quote
 * strings with doubled single quotes and format floats to four decimals.
 */
package database;

import app.io.DevIOSetup;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DBDevIOSet {

	/**
	 * Table name spliced into every statement below and passed to isTableExist, so changing it
	 * moves all reads and writes at once.
	 */
	private static String table = "DBDevIOSet";

	public static void createTable() {
		
		DBLiteHelper helper = DBLiteHelper.sharedInstance();
		// Returns early when the table is already there, so repeated calls create it at most once
		// and never alter an existing column layout.
		if (helper.isTableExist(table)) {
			return;
		}
		
		// Five columns per analog channel and two per digital channel, numbered 1 to 8; these
		// names must match the strings built in insert, updateTableByMac and getDevIOSetupByMac
		// exactly. No key constraint is declared, so one row per mac rests on the lookup in
		// addUpdate.
		String sql = "create table " + table + "("
				+ "mac varchar(32),"
				+ "RefreshTime int,"
				+ "AI1Max float(10,4),"
				+ "AI1Min float(10,4),"
				+ "AI1Unit varchar(10),"
				+ "AI1Fomula varchar(512),"
				+ "AI1UnitConv varchar(30),"				
				+ "AI2Max float(10,4),"
				+ "AI2Min float(10,4),"
				+ "AI2Unit varchar(10),"
				+ "AI2Fomula varchar(512),"
				+ "AI2UnitConv varchar(30),"
				+ "AI3Max float(10,4),"
				+ "AI3Min float(10,4),"
				+ "AI3Unit varchar(10),"
				+ "AI3Fomula varchar(512),"
				+ "AI3UnitConv varchar(30),"				
				+ "AI4Max float(10,4),"
				+ "AI4Min float(10,4),"
				+ "AI4Unit varchar(10),"
				+ "AI4Fomula varchar(512),"
				+ "AI4UnitConv varchar(30),"
				+ "AI5Max float(10,4),"
				+ "AI5Min float(10,4),"
				+ "AI5Unit varchar(10),"
				+ "AI5Fomula varchar(512),"
				+ "AI5UnitConv varchar(30),"				
				+ "AI6Max float(10,4),"
				+ "AI6Min float(10,4),"
				+ "AI6Unit varchar(10),"
				+ "AI6Fomula varchar(512),"
				+ "AI6UnitConv varchar(30),"
				+ "AI7Max float(10,4),"
				+ "AI7Min float(10,4),"
				+ "AI7Unit varchar(10),"
				+ "AI7Fomula varchar(512),"
				+ "AI7UnitConv varchar(30),"				
				+ "AI8Max float(10,4),"
				+ "AI8Min float(10,4),"
				+ "AI8Unit varchar(10),"
				+ "AI8Fomula varchar(512),"
				+ "AI8UnitConv varchar(30),"
				+ "DI1CountInit int,"
				+ "DI1UnitTime int,"
				+ "DI2CountInit int,"
				+ "DI2UnitTime int,"
				+ "DI3CountInit int,"
				+ "DI3UnitTime int,"
				+ "DI4CountInit int,"
				+ "DI4UnitTime int,"
				+ "DI5CountInit int,"
				+ "DI5UnitTime int,"
				+ "DI6CountInit int,"
				+ "DI6UnitTime int,"
				+ "DI7CountInit int,"
				+ "DI7UnitTime int,"
				+ "DI8CountInit int,"
				+ "DI8UnitTime int"
				+ ")";
		helper.update(sql);
	}

	private static boolean insert(String mac, Integer RefreshTime,
			Float[] AIMax, Float[] AIMin, 
			String[] AIUnit, String[] AIFomula, String [] AIUnitConv,
			Integer[] DICountInit, Integer[] DIUnitTime) {

		// Returns false without touching the database only for a null or empty mac; after that it
		// returns true whatever helper.update does. Every array must hold at least eight entries
		// or the loop throws ArrayIndexOutOfBoundsException.
		if (mac == null || mac.equals("")) {
			return false;
		}

		// 将所有的值转换为SQL字面量，null 变为 '' 或 0

		String smac = getSString(mac);
		String sRefreshTime = getSString(RefreshTime);
		String[] sAIMax = new String[8];
		String[] sAIMin = new String[8];
		String[] sAIUnit = new String[8];
		String[] sAIFomula = new String[8];
		String[] sAIUnitConv = new String[8];
		String[] sDICountInit = new String[8];
		String[] sDIUnitTime = new String[8];
		
		// Null entries become neutral literals rather than SQL NULL: a null Float becomes 0.0000,
		// a null Integer 0, and a null or empty String ''.
		for (int i = 0; i < 8; i++) {
			sAIMax[i] = getSString(AIMax[i]);
			sAIMin[i] = getSString(AIMin[i]);
			sAIUnit[i] = getSString(AIUnit[i]);
			sAIFomula[i] = getSString(AIFomula[i]);
			sAIUnitConv[i] = getSString(AIUnitConv[i]);
			sDICountInit[i] = getSString(DICountInit[i]);
			sDIUnitTime[i] = getSString(DIUnitTime[i]);
		}
		
		// 生成SQL语句
		String sql = "insert into " + table + "(mac"
				+ ",RefreshTime"
				+ ",AI1Max,AI1Min,AI1Unit,AI1Fomula,AI1UnitConv,DI1CountInit,DI1UnitTime"
				+ ",AI2Max,AI2Min,AI2Unit,AI2Fomula,AI2UnitConv,DI2CountInit,DI2UnitTime"
				+ ",AI3Max,AI3Min,AI3Unit,AI3Fomula,AI3UnitConv,DI3CountInit,DI3UnitTime"
				+ ",AI4Max,AI4Min,AI4Unit,AI4Fomula,AI4UnitConv,DI4CountInit,DI4UnitTime"
				+ ",AI5Max,AI5Min,AI5Unit,AI5Fomula,AI5UnitConv,DI5CountInit,DI5UnitTime"
				+ ",AI6Max,AI6Min,AI6Unit,AI6Fomula,AI6UnitConv,DI6CountInit,DI6UnitTime"
				+ ",AI7Max,AI7Min,AI7Unit,AI7Fomula,AI7UnitConv,DI7CountInit,DI7UnitTime"
				+ ",AI8Max,AI8Min,AI8Unit,AI8Fomula,AI8UnitConv,DI8CountInit,DI8UnitTime"
				+ ") values" +
				"(" + smac + "," + sRefreshTime + 
				"," + sAIMax[0] + "," + sAIMin[0] + "," + sAIUnit[0] + "," + sAIFomula[0] + "," + sAIUnitConv[0] + "," + sDICountInit[0] + "," + sDIUnitTime[0] +
				"," + sAIMax[1] + "," + sAIMin[1] + "," + sAIUnit[1] + "," + sAIFomula[1] + "," + sAIUnitConv[1] + "," + sDICountInit[1] + "," + sDIUnitTime[1] +
				"," + sAIMax[2] + "," + sAIMin[2] + "," + sAIUnit[2] + "," + sAIFomula[2] + "," + sAIUnitConv[2] + "," + sDICountInit[2] + "," + sDIUnitTime[2] +
				"," + sAIMax[3] + "," + sAIMin[3] + "," + sAIUnit[3] + "," + sAIFomula[3] + "," + sAIUnitConv[3] + "," + sDICountInit[3] + "," + sDIUnitTime[3] +
				"," + sAIMax[4] + "," + sAIMin[4] + "," + sAIUnit[4] + "," + sAIFomula[4] + "," + sAIUnitConv[4] + "," + sDICountInit[4] + "," + sDIUnitTime[4] +
				"," + sAIMax[5] + "," + sAIMin[5] + "," + sAIUnit[5] + "," + sAIFomula[5] + "," + sAIUnitConv[5] + "," + sDICountInit[5] + "," + sDIUnitTime[5] +
				"," + sAIMax[6] + "," + sAIMin[6] + "," + sAIUnit[6] + "," + sAIFomula[6] + "," + sAIUnitConv[6] + "," + sDICountInit[6] + "," + sDIUnitTime[6] +
				"," + sAIMax[7] + "," + sAIMin[7] + "," + sAIUnit[7] + "," + sAIFomula[7] + "," + sAIUnitConv[7] + "," + sDICountInit[7] + "," + sDIUnitTime[7] +
				")";

		// 执行SQL
		DBLiteHelper helper = DBLiteHelper.sharedInstance();
		// The value tuple lists each channel's five AI fields then its two DI fields, matching the
		// named column list position by position rather than the column order used in createTable.
		helper.update(sql);
		return true;
	}

	// 转义单引号，用于拼接到SQL字符串字面量中
	private static String escapeQuotes(String str) {
		if (str == null) {
			return null;
		}
		// Doubling each single quote keeps it inside the literal, so O'Hm is written as 'O''Hm'.
		return str.replace("'", "''");
	}

	private static String getSString(String str) {
		// Null and empty both map to the literal '', so insert never stores SQL NULL in a text
		// column.
		if (str == null || str.equals("")) {
			return "''";
		}
		return "'" + escapeQuotes(str) + "'";
	}
	
	private static String getSString(Integer i) {
		if (i == null) {
			return "0";
		}
		return "" + i;
	}
	
	private static String getSString(Float f) {
		if (f == null) {
			return "0.0000";
		}
		// Four decimals match the float(10,4) columns; 2.71828f is written as 2.7183, rounded
		// rather than truncated.
		return String.format("%.04f", f);
	}

	// 只更新 val 不是 NULL 的域
	private static boolean updateTableByMac(String mac, Integer RefreshTime,
			Float[] AIMax, Float[] AIMin, 
			String[] AIUnit, String[] AIFomula, String[] AIUnitConv,
			Integer[] DICountInit, Integer[] DIUnitTime) {
		if (mac == null || mac.equals("")) {
			return false;
		}
		
		// 组合更新的字段
		String sets = "";
		// RefreshTime is left unchanged when it is null or 0, so this path can never set the
		// stored refresh time to 0; the channel fields below have no zero check.
		if (RefreshTime != null && RefreshTime != 0) {
			sets = addFeild(sets, "RefreshTime", RefreshTime);
		}
		// Each non-null entry appends one assignment. For example, AIMax[0]=1.5f and
		// AIUnit[0]="mA" with everything else null yields AI1Max=1.5000,AI1Unit='mA'. Empty
		// strings are not skipped and overwrite the column with ''.
		for (int i = 0; i < 8; i++) {
			if (AIMax[i] != null) {
				sets = addFeild(sets, "AI" + (i+1) + "Max", AIMax[i]);
			}
			if (AIMin[i] != null) {
				sets = addFeild(sets, "AI" + (i+1) + "Min", AIMin[i]);
			}
			if (AIUnit[i] != null) {
				sets = addFeild(sets, "AI" + (i+1) + "Unit", AIUnit[i]);
			}
			if (AIFomula[i] != null) {
				sets = addFeild(sets, "AI" + (i+1) + "Fomula", AIFomula[i]);
			}
			if (AIUnitConv[i] != null) {
				sets = addFeild(sets, "AI" + (i+1) + "UnitConv", AIUnitConv[i]);
			}
			if (DICountInit[i] != null) {
				sets = addFeild(sets, "DI" + (i+1) + "CountInit", DICountInit[i]);
			}		
			if (DIUnitTime[i] != null) {
				sets = addFeild(sets, "DI" + (i+1) + "UnitTime", DIUnitTime[i]);
			}
		}

		// The mac is escaped the same way as the values, and every row with this mac receives the
		// same assignments.
		String sql = "update " + table + " set " + sets + " where mac='"
				+ escapeQuotes(mac) + "'";

		// 执行SQL
		DBLiteHelper helper = DBLiteHelper.sharedInstance();
		helper.update(sql);
		return true;
	}

	/**
	 * Adds key='val' to a comma-separated SET list, putting the comma in only when the list
	 * already has an entry; the Integer and Float overloads below follow the same rule without
	 * quotes.
	 */
	private static String addFeild(String in, String key, String val) {
		if (in.equals("")) {
			return key + "='" + escapeQuotes(val) + "'";
		}
		return in + "," + key + "='" + escapeQuotes(val) + "'";
	}

	private static String addFeild(String in, String key, Integer val) {
		if (in.equals("")) {
			return key + "=" + val;
		}
		return in + "," + key + "=" + val;
	}

	private static String addFeild(String in, String key, Float val) {
		if (in.equals("")) {
			return key + "=" + String.format("%.04f", val);
		}
		return in + "," + key + "=" + String.format("%.04f", val);
	}

	/**
	 * Skips null, so callers can close unconditionally on every exit path.
	 */
	private static void closeResultSet(ResultSet rs) {
		if (rs != null) {
			DBLiteHelper helper = DBLiteHelper.sharedInstance();
			helper.closeResultSet(rs);
		}
	}
	
	// 判断mac是否存在，不存在插入，存在则更新
	public static void addUpdate(String mac, DevIOSetup setup) {
	
		// 根据 mac 查询数据库
		ResultSet ret = null;			
		// Looks the mac up first so the row is updated in place when present and inserted
		// otherwise, which keeps one row per mac as long as all writes come through here.
		String sql = "select * from " + table + " where mac='" + escapeQuotes(mac) + "'";
		DBLiteHelper helper = DBLiteHelper.sharedInstance();
		ret = helper.query(sql);
		
		Float[] AIMax = new Float[8];
		Float[] AIMin = new Float[8];
		String[] AIUnit = new String[8];
		String[] AIFomula = new String[8];
		String[] AIUnitConv = new String[8];
		Integer[] DICountInit = new Integer[8];
		Integer[] DIUnitTime = new Integer[8];		
		
		// setup must supply eight entries in AISetupList, DICountInitList and DICountIntervalList.
		// Null values copied from there mean "leave unchanged" on the update path but become 0 or
		// '' on the insert path.
		for (int i = 0; i < 8; i++) {
			AIMax[i] = setup.AISetupList[i].maxVal;
			AIMin[i] = setup.AISetupList[i].minVal;
			AIUnit[i] = setup.AISetupList[i].unitInput;
			AIFomula[i] = setup.AISetupList[i].formula;
			AIUnitConv[i] = setup.AISetupList[i].unitConvert;
			DICountInit[i] = setup.DICountInitList[i];
			DIUnitTime[i] = setup.DICountIntervalList[i];
		}
		
		try {
			// An existing row takes the partial-update path and returns before the insert below.
			if (ret.next() == true) {
				updateTableByMac(mac, setup.refreshTimer, AIMax, AIMin, AIUnit, AIFomula, AIUnitConv,
						DICountInit, DIUnitTime);
				closeResultSet(ret);
				return;
			} 
		} catch (SQLException e) {
			// On a read failure nothing is written: the result set is closed and the method
			// returns, skipping the insert.
			e.printStackTrace();
			closeResultSet(ret);
			return;
		}
		
		// Reached only when the lookup found no row.
		insert(mac, setup.refreshTimer, AIMax, AIMin, AIUnit, AIFomula, AIUnitConv,
				DICountInit, DIUnitTime);		
		closeResultSet(ret);
	}
	
	public static DevIOSetup getDevIOSetupByMac(String mac) {
		
		ResultSet ret = null;			
		// Returns null both when no row matches and when reading fails, so callers can't tell the
		// two cases apart.
		String sql = "select * from " + table + " where mac='" + escapeQuotes(mac) + "'";
		DBLiteHelper helper = DBLiteHelper.sharedInstance();
		ret = helper.query(sql);
		
		try {
			// Only the first matching row is read.
			if (ret.next() == true) {
				DevIOSetup setup = new DevIOSetup();
				// JDBC getInt and getFloat return 0 for SQL NULL, so missing numbers come back as
				// zeros; getString returns null.
				setup.refreshTimer = ret.getInt("RefreshTime");
				for (int i = 0; i < 8; i++) {
					// Writes into the existing AISetupList elements, so it relies on a freshly
					// constructed DevIOSetup already holding eight non-null entries.
					setup.AISetupList[i].maxVal = ret.getFloat("AI" + (i+1) +"Max");
					setup.AISetupList[i].minVal = ret.getFloat("AI" + (i+1) + "Min");
					setup.AISetupList[i].unitInput = ret.getString("AI" + (i+1) + "Unit");
					setup.AISetupList[i].formula = ret.getString("AI" + (i+1) + "Fomula");
					setup.AISetupList[i].unitConvert = ret.getString("AI" + (i+1) + "UnitConv");					
					setup.DICountInitList[i] = ret.getInt("DI" + (i+1) + "CountInit");
					setup.DICountIntervalList[i] = ret.getInt("DI" + (i+1) + "UnitTime");
				}
				closeResultSet(ret);
				return setup;
			}
		
		} catch (SQLException e) {
			e.printStackTrace();
		}
		closeResultSet(ret);
		return null;
	}
}

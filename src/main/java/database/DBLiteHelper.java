/*
 * Single shared database helper for the "appio.db" file, created when the class loads. The private
 * constructor makes sharedInstance() the only way to get it.
 */
package database;

import java.sql.ResultSet;
import java.sql.SQLException;

import upgrade.DBHelper;

public class DBLiteHelper extends DBHelper {
	private static DBLiteHelper instance = new DBLiteHelper();

	private DBLiteHelper() {
		super("appio.db");
	}

	public static DBLiteHelper sharedInstance() {
		return instance;
	}

	/**
	 * Close errors are printed and not rethrown.
	 */
	public void closeResultSet(ResultSet rs) {
		try {
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}

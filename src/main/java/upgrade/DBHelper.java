package upgrade;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import util.EUtil;

/**
 * Holds one SQLite connection to data/upgrade.db under the working directory, shared through
 * sharedInstance. All access is synchronized on that instance.
 */
public class DBHelper {
	private static DBHelper instance;

	private Connection conn;

	protected DBHelper(String dbName) {
		String path = EUtil.getWorkHome() + "/data/";
		// SQLite creates the database file but not its folder, so the folder is made first.
		new File(path).mkdirs();
		try {
			conn = DriverManager.getConnection("jdbc:sqlite:" + path + dbName);
			// With autocommit on, each update is its own transaction.
			conn.setAutoCommit(true);
		} catch (SQLException e) {
			// On failure conn stays null, so update does nothing and query returns null.
			e.printStackTrace();
		}
	}

	public static synchronized DBHelper sharedInstance() {
		if (instance == null) instance = new DBHelper("upgrade.db");
		return instance;
	}

	public static boolean isBlank(String str) {
		return str == null || str.trim().equals("");
	}

	public synchronized boolean isTableExist(String table) {
		ResultSet rs = query("select name from sqlite_master where type='table' and name='" + table + "'");
		try {
			boolean ret = rs != null && rs.next();
			if (rs != null) rs.close();
			return ret;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	public synchronized void update(String sql) {
		if (conn == null) return; // the database could not be opened: printed then
		try (Statement stmt = conn.createStatement()) {
			stmt.executeUpdate(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public synchronized ResultSet query(String sql) {
		if (conn == null) return null;
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			// The statement closes when the caller closes the returned ResultSet, so callers must
			// close it, as isTableExist does.
			stmt.closeOnCompletion();
			if (stmt.execute(sql)) return stmt.getResultSet();
			// The statement gave an update count and no rows, so it is closed here and null is
			// returned.
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				if (stmt != null) stmt.close();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
		return null;
	}
}

/*
 * Writes log lines to the console and/or the append-only file log/iot.log under the work home.
 * type is a bit mask, and BOTHLOG (3) sets both bits. The method is synchronized so that
 * concurrent writers cannot interleave lines.
 */
package util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ELog {
	public static final int SCREENLOG = 1;
	public static final int FILELOG = 2;
	public static final int BOTHLOG = 3;

	public static synchronized void Log(int type, String msg) {
		if ((type & SCREENLOG) != 0) {
			System.out.println(msg);
		}
		if ((type & FILELOG) != 0) {
			File dir = new File(EUtil.getWorkHome() + "/log");
			dir.mkdirs();
			// Opening in append mode on every call keeps earlier lines; file errors are printed
			// and do not reach the caller.
			try (FileWriter fw = new FileWriter(new File(dir, "iot.log"), true)) {
				fw.write(EUtil.getTimeString(null) + " " + msg + System.lineSeparator());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}

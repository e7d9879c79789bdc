/*
 * Stand-in for the module's firmware-upgrade side (part of stub.DeviceStub), as upgrade.Upgrade drives it by UDP
 * to the device's 127.0.0.N:48899:
 *   20005 {"PL":{"URL","Type":"APP"|"Web"}}: answered 20006, then it downloads the URL (from the program's Jetty);
 *          an App image holds its version as "VERSION=<v>", which becomes the version the scan answers report
 *          (an image without one leaves the version as it was);
 *   10009 / 10015 (Cfg XML, script): taken by the Jcmd link as from the main program; "Fsetting":1 makes the
 *          imported configuration the factory setting that Reload (20001) goes back to;
 *   20007 {"Type"}: answered {"CID":20008,"Type","RC":0} once that job (app, web, cfg, script) has completed
 *          since it was last started, and not at all before.
 */
package stub;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

class DeviceUpgrade {
	// per device: job -> completed; "fsetting" -> the last 10009 asked for it
	private static final HashMap<StubDevice, HashMap<String, Boolean>> JOBS = new HashMap<>();

	private static synchronized HashMap<String, Boolean> jobs(StubDevice dev) {
		return JOBS.computeIfAbsent(dev, d -> new HashMap<>());
	}

	// A datagram to the device's own socket (under the device's lock); true when it is handled here
	static boolean datagram(StubDevice dev, byte[] b, int n, InetSocketAddress from) {
		JSONObject req;
		try {
			req = new JSONObject(new String(b, 0, n, StandardCharsets.UTF_8));
		} catch (Exception e) {
			return false; // raw XML or script bytes
		}
		HashMap<String, Boolean> jobs = jobs(dev);
		switch (req.optInt("CID")) {
		case 10009:
			jobs.put("cfg", false);
			jobs.put("fsetting", req.optInt("Fsetting") == 1);
			return false;
		case 10015:
			jobs.put("script", false);
			return false;
		case 20005: {
			String url = req.getJSONObject("PL").getString("URL");
			String job = req.getJSONObject("PL").getString("Type").toLowerCase();
			dev.log("recv " + from + ": " + req);
			jobs.put(job, false);
			send(dev, new JSONObject().put("CID", 20006).put("RC", 0), from);
			new Thread(() -> download(dev, job, url)).start();
			return true;
		}
		case 20007: {
			String job = req.getString("Type").toLowerCase();
			if (Boolean.TRUE.equals(jobs.get(job)))
				send(dev, new JSONObject().put("CID", 20008).put("Type", req.getString("Type")).put("RC", 0), from);
			return true;
		}
		default:
			return false;
		}
	}

	// The configuration XML has been imported: true when it is to be the factory setting
	static boolean cfgDone(StubDevice dev) {
		jobs(dev).put("cfg", true);
		boolean fsetting = Boolean.TRUE.equals(jobs(dev).put("fsetting", false));
		if (fsetting)
			dev.log("imported configuration kept as the factory setting");
		return fsetting;
	}

	static void scriptDone(StubDevice dev) {
		jobs(dev).put("script", true);
	}

	private static void download(StubDevice dev, String job, String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(3000);
			c.setReadTimeout(5000);
			if (c.getResponseCode() != 200) {
				dev.log(job + " download " + url + ": HTTP " + c.getResponseCode());
				return;
			}
			byte[] img;
			try (InputStream in = c.getInputStream()) {
				img = in.readAllBytes();
			}
			synchronized (dev) {
				dev.log(job + " image of " + img.length + " bytes downloaded from " + url);
				if (job.equals("app")) {
					Matcher m = Pattern.compile("VERSION=(\\S+)").matcher(new String(img, StandardCharsets.ISO_8859_1));
					if (!m.find()) {
						dev.log("no VERSION= in the app image: version stays " + dev.version);
						return;
					}
					dev.version = m.group(1);
					dev.log("app upgraded to version " + dev.version);
				}
				jobs(dev).put(job, true);
			}
		} catch (Exception e) {
			dev.log(job + " download " + url + ": " + e);
		}
	}

	private static void send(StubDevice dev, JSONObject ans, InetSocketAddress to) {
		dev.log("send " + to + ": " + ans);
		try {
			dev.udp.send(ByteBuffer.wrap(ans.toString().getBytes(StandardCharsets.UTF_8)), to);
		} catch (Exception e) {
			dev.log("udp send failed: " + e);
		}
	}
}

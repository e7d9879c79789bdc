package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import main.Prof;
import main.Resource;

// Software Setting and Default Setting in a temp work home holding a copy of the shipped res/ep_tool.properties.
class SoftwareSettingTest {
	@TempDir
	Path home;
	private String oldResFold;

	@BeforeEach
	void workHome() throws Exception {
		oldResFold = Resource.resFold;
		// res/ is the copy the tests change. orig/ stays as shipped, so restore can put the
		// singleton back.
		for (String dir : new String[] { "res", "orig" }) {
			Files.createDirectories(home.resolve(dir));
			Files.copy(Paths.get("res/ep_tool.properties"), home.resolve(dir + "/ep_tool.properties"));
		}
		Resource.resFold = home + "/res/";
		// The singleton is reloaded from the copy, so the dialog opens on the shipped values.
		Prof.sharedInstance().init();
	}

	@AfterEach
	void restore() {
		// Re-reading the untouched orig/ copy undoes what the test put into the shared singleton,
		// before resFold is restored.
		Resource.resFold = home + "/orig/";
		Prof.sharedInstance().init();
		Resource.resFold = oldResFold;
	}

	// what Prof.init makes of the file now (a second Prof: the singleton keeps what the dialog put in it)
	private static Prof readBack() {
		Prof prof = new Prof();
		prof.init();
		return prof;
	}

	private static DlgSoftwareSetting dialog() {
		return new DlgSoftwareSetting(new Rectangle(0, 0, 1024, 768));
	}

	private static Object call(Object dlg, String method) throws Exception {
		Method m = DlgSoftwareSetting.class.getDeclaredMethod(method);
		m.setAccessible(true);
		return m.invoke(dlg);
	}

	private static Object widget(Object dlg, String name) throws Exception {
		Field f = DlgSoftwareSetting.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(dlg);
	}

	private static void text(Object dlg, String name, String value) throws Exception {
		((JTextComponent) widget(dlg, name)).setText(value);
	}

	@Test
	void confirmSavesWhatProfInitReadsBack() throws Exception {
		DlgSoftwareSetting dlg = dialog();
		// Surrounding spaces are trimmed, so " 47001 " is saved as 47001.
		text(dlg, "txtUdpLocalPort", " 47001 ");
		text(dlg, "txtDevCfgPortStart", "47100");
		text(dlg, "txtVpathTcpPortEnd", "29500");
		text(dlg, "txtVthServerPort", "28001");
		((JCheckBox) widget(dlg, "chckVpathUdpEn")).setSelected(false);
		((JCheckBox) widget(dlg, "chckRemoteAccessEn")).setSelected(true);
		((JCheckBox) widget(dlg, "chckCloseToTray")).setSelected(false);
		((JCheckBox) widget(dlg, "chckEmailEn")).setSelected(true);
		text(dlg, "txtSmtpAddr", "127.0.0.1");
		text(dlg, "txtSmtpPort", "2526");
		text(dlg, "txtEmailAccount", "iot@localhost");
		text(dlg, "txtEmailPassword", "pw");
		// The empty entry between the semicolons is dropped, leaving two addresses.
		text(dlg, "txtEmailSendList", "a@localhost; ;b@localhost");
		text(dlg, "txtZone", "Lab1");
		text(dlg, "txtScanInterval", "1500");
		((JComboBox<?>) widget(dlg, "combLanguage")).setSelectedItem("CN");

		assertTrue((Boolean) call(dlg, "doSave"));

		Prof p = readBack();
		// udpPort is not edited, so it stays at 48899 from the file.
		assertEquals("47001 48899 47100 29500 28001 false true false CN Lab1 1500",
				p.udpLocalPort + " " + p.udpPort + " " + p.jcmdTcpPort + " " + p.vcomDataTcpPortEnd + " "
						+ p.vthServerPort + " " + p.vpathUdpEn + " " + p.dalnoVelEnable + " " + p.closeToTray + " "
						+ p.lang + " " + p.zone + " " + p.scanInterval);
		assertEquals("true 127.0.0.1:2526 iot@localhost pw [a@localhost, b@localhost]",
				p.emailEnable + " " + p.emailSMTPHost + ":" + p.emailSMTPPort + " " + p.emailAccount + " "
						+ p.emailPassword + " " + p.emailSendTo);
		// and a second opening of the dialog shows them
		assertEquals("47001", ((JTextComponent) widget(dialog(), "txtUdpLocalPort")).getText());
	}

	@Test
	void defaultSettingWritesReloadValues() {
		Prof prof = Prof.sharedInstance();
		prof.udpLocalPort = 47001;
		prof.vthServerPort = 28001;
		prof.zone = "Lab1";
		prof.lang = "CN";
		prof.closeToTray = true;
		prof.emailEnable = true;
		prof.emailSMTPHost = "127.0.0.1";
		prof.save();

		// reload must overwrite the values set above with the defaults and write them.
		prof.reload();

		Prof p = readBack();
		// The SMTP host is empty after reload, hence the double space before port 25.
		assertEquals("48899 48897 48896 48898-49898 28987 28990-29990 28986 EN EPort false 2999 false  25",
				p.udpPort + " " + p.udpLocalPort + " " + p.jcmdUdpPort + " " + p.jcmdTcpPort + "-" + p.jcmdTcpPortEnd
						+ " " + p.vcomDataUdpPort + " " + p.vcomDataTcpPort + "-" + p.vcomDataTcpPortEnd + " "
						+ p.vthServerPort + " " + p.lang + " " + p.zone + " " + p.closeToTray + " " + p.scanInterval
						+ " " + p.emailEnable + " " + p.emailSMTPHost + " " + p.emailSMTPPort);
	}

	@Test
	void keysMissingFromTheFileTakeTheirDefaults() throws Exception {
		Path file = home.resolve("res/ep_tool.properties");
		// Drops the three key lines; only lines ending in "\n" match.
		String kept = new String(Files.readAllBytes(file)).replaceAll("(?m)^(DALNOVEL_ENABLE|LANGUAGE|CLOSE_TO_TRAY)=.*\n", "");
		Files.write(file, kept.getBytes());
		Prof p = readBack();
		// scanInterval and deviceTimeout come from the file lines that were kept.
		assertEquals("false EN true 2000 30000", p.dalnoVelEnable + " " + p.lang + " " + p.closeToTray + " "
				+ p.scanInterval + " " + p.deviceTimeout);
	}
}

package util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import main.Prof;
import main.Resource;

public class UtilTest {
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@Test
	void splitJsonStringSplitsTopLevelObjectsOnly() {
		// The SockName value holds braces and an escaped quote inside a string, so the split must
		// count braces only outside strings and must not end a string at \".
		String a = "{\"CID\":\t22028,\"SN\":\t1539,\"DevMac\":\t\"ACCF23FF8888\",\"PL\":\t{\"Type\":\t\"jcmdudp\"}}";
		String b = "{\"CID\":\t10002,\"RC\":\t0,\"PL\":\t{\"SOCK\":\t[{\"SockName\":\t\"ne}t{p\\\"}\",\"State\":\t\"Server Created\"}]}}";
		// The two objects are joined with nothing between them and must still come back as two.
		assertEquals(List.of(a, b), EUtil.splitJsonString(a + b));
	}

	@Test
	void aesRoundTripAndNullOnBadInput() {
		byte[] plain = "{\"CID\":10001,\"DevMac\":\"ACCF23FF5678\"}".getBytes();
		byte[] enc = AESCrypt.HFEncrypt(plain);
		// 37 bytes of JSON come out as 48, that is, rounded up to three 16-byte AES blocks.
		assertEquals(48, enc.length);
		assertArrayEquals(plain, AESCrypt.HFDecrypt(enc));
		// Three bytes are not a whole block, and decrypting them gives null rather than an
		// exception.
		assertNull(AESCrypt.HFDecrypt(new byte[] { 1, 2, 3 }));
	}

	@Test
	void conversionOfAppIOFormulaWithNegativeMin() {
		// built as FMAppIO.updateAI does, AI formatted in a decimal-comma locale, MIN a float printed with an exponent
		String formula = "(AI-MIN)*100/(MAX-MIN)";
		formula = formula.replaceAll("AI", String.format(Locale.GERMANY, "%.02f", 5.0f));
		formula = formula.replaceAll("MAX", 20.0f + "");
		formula = formula.replaceAll("MIN", -1.0E-4f + "");
		// The German locale gives "5,00", and the negative float prints as "-1.0E-4", so the
		// calculator must read a decimal comma, a double minus and an exponent.
		assertEquals("(5,00--1.0E-4)*100/(20.0--1.0E-4)", formula);
		// (5.0001 * 100) / 20.0001 is about 25.000375.
		assertEquals((5 + 1e-4) * 100 / (20 + 1e-4), Calculator.conversion(formula), 1e-6);
	}

	@Test
	void mailSendLoadsSettingsFromWorkHomeAndDelivers(@TempDir Path home) throws Exception {
		// Both are global, so they are put back in finally for the tests that run later in this
		// JVM.
		String oldHome = System.getProperty("user.dir"), oldRes = Resource.resFold;
		Prof prof = Prof.sharedInstance();
		try {
			// settings file written by Prof itself, then dropped from memory as in test.MailTest
			Files.createDirectories(home.resolve("res"));
			Resource.resFold = home + "/res/";
			prof.emailEnable = true;
			prof.emailSMTPHost = "127.0.0.1";
			prof.emailSMTPPort = greenMail.getSmtp().getPort();
			prof.emailAccount = "iot_service@mail.example";
			prof.emailSMTPAuth = false;
			prof.save();
			// With the settings gone from memory and the mail turned off there, the mail can only
			// be delivered if MailSend reads the file saved under the new user.dir.
			prof.clear();
			prof.emailEnable = false;
			System.setProperty("user.dir", home.toString());

			ArrayList<String> list = new ArrayList<>(List.of("test_user@mail.example"));
			MailSend.setMailList(list);
			MailSend.send("IOTService MailTest", "body");
			assertTrue(greenMail.waitForIncomingEmail(5000, 1));
			MimeMessage m = greenMail.getReceivedMessages()[0];
			assertEquals("IOTService MailTest", m.getSubject());
			assertEquals("test_user@mail.example", m.getAllRecipients()[0].toString());
		} finally {
			// Clear the static list so later sends in this JVM do not mail this address.
			MailSend.setMailList(null);
			System.setProperty("user.dir", oldHome);
			Resource.resFold = oldRes;
		}
	}
}

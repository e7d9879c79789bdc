/*
 * Sends one test mail through MailSend to a single-recipient list set just before.
 */
package test;

import java.util.ArrayList;

import util.MailSend;

public class MailTest {

	public static void main(String[] args) {
		ArrayList<String> mailList = new ArrayList<String> ();
		mailList.add("test_user@mail.example");
		
		MailSend.setMailList(mailList);
		MailSend.send("IOTService MailTest", "This is just for JAVA mail test!!!");

	}
}

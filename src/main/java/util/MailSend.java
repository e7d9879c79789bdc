/*
 * Sends e-mail through the SMTP settings in Prof. send loads Prof once if needed, returns when
 * email is disabled, and chooses the recipients. The SMTP transfer runs in doSend on a new thread,
 * so callers never wait on the mail server. Success and failure are both logged through ELog to
 * the screen and the file.
 */
package util;

import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import main.Prof;
import main.Resource;

// mails through the SMTP server of the settings (Prof EMAIL_*), when email is enabled there
public class MailSend {
	/**
	 * When set, this list replaces prof.emailSendTo for every later send.
	 */
	private static ArrayList<String> mailList = null;

	public static void setMailList(ArrayList<String> list) {
		mailList = list;
	}

	public static void send(String subject, String body) {
		Prof prof = Prof.sharedInstance();
		// Locking on the shared Prof makes concurrent first calls initialise it only once.
		synchronized (prof) {
			if (prof.isEmpty()) {
				// settings not loaded yet (e.g. test.MailTest): load res/ep_tool.properties of the work home
				Resource.resFold = EUtil.getWorkHome() + "/res/";
				prof.init();
			}
		}
		if (!prof.emailEnable) return;
		// The recipient list is chosen now, on the caller's thread, so a later setMailList does
		// not affect mail already queued.
		final ArrayList<String> sendTo = (mailList != null) ? mailList : prof.emailSendTo;
		new Thread(() -> doSend(prof, sendTo, subject, body)).start();
	}

	private static void doSend(Prof prof, ArrayList<String> sendTo, String subject, String body) {
		Properties props = new Properties();
		props.put("mail.smtp.host", prof.emailSMTPHost);
		props.put("mail.smtp.port", prof.emailSMTPPort + "");
		props.put("mail.smtp.auth", prof.emailSMTPAuth ? "true" : "false");
		// The authenticator always supplies the account and password; the mail.smtp.auth property
		// decides whether they are used.
		Session session = Session.getInstance(props, new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(prof.emailAccount, prof.emailPassword);
			}
		});
		try {
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(prof.emailAccount));
			// One unparsable address throws, so the whole message fails and only the failure is
			// logged.
			for (String to : sendTo) {
				msg.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
			}
			msg.setSubject(subject, "utf-8");
			msg.setText(body, "utf-8");
			Transport.send(msg);
			ELog.Log(ELog.BOTHLOG, "Mail sent:" + subject);
		} catch (Exception e) {
			ELog.Log(ELog.BOTHLOG, "Mail send failed:" + e);
		}
	}
}

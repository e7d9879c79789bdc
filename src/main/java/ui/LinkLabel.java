/*
 * Label that draws its text underlined in blue with a hand cursor. A mouse click passes the stored
 * url to the desktop browser.
 */
package ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;

public class LinkLabel extends JLabel {
	private static final long serialVersionUID = 1L;
	private String url;

	/**
	 * A label showing text as a link; a click opens url in the browser when the desktop allows it.
	 */
	public LinkLabel(String text, String url) {
		super("<html><u>" + text + "</u></html>");
		this.url = url;
		setForeground(Color.BLUE);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				openUrl();
			}
		});
	}
	
	private void openUrl() {
		String link = url;
		if (!link.contains("://")) {
			link = "http://" + link;
		}
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(link));
			} else {
				System.out.println("No browser to open " + link);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

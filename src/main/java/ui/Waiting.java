/*
 * Shows a small modal loading spinner over a window and enforces a time limit on the operation it
 * covers. showView and hideView share one static dialog, a volatile toShow flag and two timers.
 * The spinner appears only if no hide arrives within 100 ms. If the timeout passes first, the
 * spinner is hidden, the client for the given MAC is dropped, a connection-timeout alert appears
 * and the caller's dialog is hidden. Callers must pair each showView with a hideView when the
 * operation ends.
 */
package ui;


import java.awt.Rectangle;
import java.awt.geom.RoundRectangle2D;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import main.DalnoVelHelper;
import main.Lang;
import main.Resource;

public class Waiting extends JDialog {
	private static final long serialVersionUID = 1L;
	
	
	private static Waiting wait = null;

	/**
	 * Create the dialog.
	 */
	public Waiting(Rectangle bounds) {
		// The 124-pixel square is centered on the given bounds: a center of (500, 400) puts its
		// top-left corner at (438, 338).
		int centx = (int)bounds.getCenterX();
		int centy = (int)bounds.getCenterY();
		int width = 124;
		int height = 124;
		setModal(true);
		
        JLayeredPane layeredPane = new JLayeredPane();
        add(layeredPane);
        
        JPanel bgPanel = new JPanel();
        bgPanel.setBounds(0, 0, width, height);
        layeredPane.add(bgPanel);
        
        JPanel mainPanel = new JPanel();
        mainPanel.setBounds(0, 0, width, height);
        mainPanel.setLayout(null);
        layeredPane.add(mainPanel);
        
        JLabel bgLabel = new JLabel("");
        bgLabel.setHorizontalAlignment(SwingConstants.CENTER);
        bgLabel.setIcon(new ImageIcon(Resource.resFold + "loading.gif"));
        bgLabel.setBounds(0, 0, width, height);
        mainPanel.add(bgLabel);    

        setBounds(centx - width/2, centy - height/2, width, height);
        setUndecorated(true);	
	}
	
	/**
	 * Written by callers and read on the timer and event threads, hence volatile.
	 */
	private static volatile boolean toShow = false;
	private static Timer showTimer = new Timer();
	private static Timer timeoutTimer = new Timer();
	private static String waitMac = "";
	public static void showView(final Rectangle bounds, int timeout, final JDialog dlg, String mac) {
		showTimer.cancel(); // the timers of a view shown before, or the idle ones of the first use
		timeoutTimer.cancel();
		if (wait != null)
			hideView(); // and that view itself
		waitMac = mac;
		wait = new Waiting(bounds);
		wait.setShape(new RoundRectangle2D.Double(0, 0,
				wait.getWidth(), wait.getHeight(), 26, 26));
		
		toShow = true; 
		// A cancelled java.util.Timer cannot take new tasks, so each call creates fresh timers.
		showTimer = new Timer();
		showTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// shown and hidden on the event thread, in the order asked: a hide that comes first wins
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (toShow) {
							wait.setVisible(true);
						}
					}
				});
			}
			
		}, 100);
	
		timeoutTimer = new Timer();
		timeoutTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Runs on the timer thread; toShow is still true only when no hideView arrived
				// before the timeout.
				if (toShow) {
					Waiting.hideView();
					if (!waitMac.equals("")) {
						DalnoVelHelper.deleteJcmdClient(waitMac);
					}
					
					DlgAlert alert = new DlgAlert(
							bounds, 
							DlgAlert.ALERT_TYPE_ALERT, 
							Lang.ALERTCONNTIMEOUT[Lang.lang],
							Lang.ALERTDOAGAIN[Lang.lang], 
							null);
					alert.setVisible(true);
					if (dlg != null) {
						dlg.setVisible(false);
					}
				}
			}
			
		}, timeout);
	}
	
	public static void hideView() {
		toShow = false;
		// Captured now so the queued hide targets this spinner even if a later showView replaces
		// wait first.
		final Waiting shown = wait;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				shown.setVisible(false);
			}
		});
		showTimer.cancel();
		timeoutTimer.cancel();
	}
}

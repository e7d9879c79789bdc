/*
 * Builds a modal, fixed-size About dialog centred on the caller's bounds, showing a logo, the tool
 * name with IOTService.version, a customer name and a clickable link. The constructor first calls
 * init to fill custName, custUrlText and custUrl from CustomerInfo.txt in the resource folder. It
 * then replaces any value still null or empty with text from Lang before the labels are built. The
 * Close button only hides the dialog, reaching it through thisInstance.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import main.IOTService;
import main.Lang;
import main.Resource;

public class DlgAbout extends JDialog {

	private static final long serialVersionUID = 1L;
	
	private final JPanel contentPanel = new JPanel();

	/**
	 * Assigned as the constructor's last step. The Close listener reads it, which works because a
	 * click can only come after construction has finished.
	 */
	private DlgAbout thisInstance = null;
	
	

	private JLabel lblCustomerName;
	private LinkLabel lblUrl;
	
	/**
	 * Filled by init from the customer file. These stay null when the file or the matching key is
	 * absent.
	 */
	String custName = null;
	String custUrl = null;
	String custUrlText = null;
	
	/**
	 * Create the dialog.
	 */
	public DlgAbout(Rectangle bounds) {
		setResizable(false);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold+"iot_title.png"));
		setTitle(Lang.ABOUT[Lang.lang]);
		setModal(true);
		// Centres the 420x160 window on the caller's rectangle. For bounds at (0,0) sized 800x600,
		// the centre is (400,300), so the top-left corner becomes (190,220).
		int centx = (int)bounds.getCenterX();
		int centy = (int)bounds.getCenterY();
		int width = 420;
		int height=160;
		setBounds(centx - width/2, centy-height/2, width,height);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		
		JLabel lblLogo = new JLabel("");
		lblLogo.setIcon(new ImageIcon(Resource.resFold +"iot_about.png"));
		lblLogo.setBounds(23, 21, 80, 80);
		contentPanel.add(lblLogo);
		
		JLabel lblEportToolV = new JLabel(Lang.EPTOOL[Lang.lang] + " " + IOTService.version);
		lblEportToolV.setFont(new Font("\u5bf0\ue1bf\u848b\u95c6\u5474\u7ca6", Font.BOLD, 14));
		lblEportToolV.setBounds(130, 13, 209, 27);
		contentPanel.add(lblEportToolV);
		// read file "CustomerInfo.txt"
		init();

		// These fallbacks run after init, so values from the file take priority. An empty string
		// counts as missing.
		if(custName == null || custName.equals("")){
			custName = Lang.HIFLYING[Lang.lang];
		}
		if(custUrlText == null || custUrlText.equals("")){
			custUrlText = Lang.HIFLYINGURL[Lang.lang];
		}
		if(custUrl == null || custUrl.equals("")){
			// By default the link falls back to the same Lang text as its label, so it both shows
			// and opens that string.
			custUrl = Lang.HIFLYINGURL[Lang.lang];
		}
		System.out.println("custName:"+custName);
		lblCustomerName = new JLabel(custName);
		lblCustomerName.setBounds(130, 53, 259, 15);
        contentPanel.add(lblCustomerName);
        
		lblUrl = new LinkLabel(custUrlText,custUrl);
		lblUrl.setBounds(130, 78, 162, 15);
		contentPanel.add(lblUrl);
		
		JButton btnClose = new JButton(Lang.CLOSE[Lang.lang]);
		btnClose.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				thisInstance.setVisible(false);
			}
		});
		btnClose.setBounds(302, 87, 87, 23);
		contentPanel.add(btnClose);
		
		thisInstance = this;
	}

	/**
	 * Reads the file line by line and splits each line on "=". Only lines that split into exactly
	 * two parts count: "CUSTOMER_URL=x" is used, while "KEY=" (one part) and "KEY=a=b" (three
	 * parts) are skipped. Name and link-text keys are chosen by Lang.lang: the CN keys when it is
	 * 1, the EN keys when it is 0. CUSTOMER_URL is read in any language. A later matching line
	 * overwrites an earlier one.
	 */
	private void init(){
		File file = new File(Resource.resFold+"CustomerInfo.txt");
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String tempString = null;
            while ((tempString = reader.readLine()) != null) {
            	String[] splits = tempString.split("=");
            	if(splits.length==2){
            		if(splits[0].equals("CUSTOMER_NAME_CN") && Lang.lang==1){
            			custName = splits[1];
            		}else if(splits[0].equals("CUSTOMER_NAME_EN") && Lang.lang==0){
            			custName = splits[1];
            		}else if(splits[0].equals("CUSTOMER_URL_TEXT_CN") && Lang.lang==1){
            			custUrlText = splits[1];
            		}else if(splits[0].equals("CUSTOMER_URL_TEXT_EN") && Lang.lang==0){
            			custUrlText = splits[1];
            		}else if(splits[0].equals("CUSTOMER_URL")){
            			custUrl= splits[1];
            		}
            	}
            }
            reader.close();
        } catch (FileNotFoundException e) {
        	e.printStackTrace();
        } catch (IOException e) {
			e.printStackTrace();
		} finally {
            // Runs on every path, so the reader is also closed when readLine throws before the
            // close inside the try.
            if (reader != null) {
                try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        }
	}
}

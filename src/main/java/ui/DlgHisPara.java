/*
 * A modal dialog for editing up to eight key/type/value parameter rows and exchanging them with a
 * device through DevHelper calls. Eight PnlParaItem rows are built once and hidden. itemNum counts
 * how many leading rows are shown, and each add, delete or reload path updates that count together
 * with the enabled state of the add button. Rows are filled by the add button or by reading the
 * device's flash parameters as a JSON array, and on confirm they are sent back as a JSON array,
 * followed by a delayed restart. Other buttons load, pack and upload, or clear a config script
 * chosen as a .dat file, and report the outcome through DlgAlert.
 */
package ui;

import device.DevHelper;
import device.Device;
import device.Jcmd;
import device.JcmdCB;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import main.Lang;
import main.Resource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;
import util.LoadFilePack;

public class DlgHisPara extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Sets both how many row panels are created and the count at which btnAddPara is disabled;
	 * rows sit 40 px apart, so eight rows end at y 319 inside the 322 px list panel.
	 */
	private static final int paraItemNum = 8;
	private final JPanel contentPanel = new JPanel();
	private JButton btnAddPara;
	private ArrayList<PnlParaItem> paraItemList = new ArrayList<PnlParaItem>();
	/**
	 * Rows 0 to itemNum-1 of paraItemList are the shown ones; the remaining rows are hidden.
	 */
	private int itemNum = 0;
	
	/**
	 * Create the dialog.
	 */
	public DlgHisPara(Rectangle bounds, Device dev) {
		setResizable(false);
		setTitle(Lang.EDITHISPARA[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setBounds(100, 100, 823, 383);
		// The fixed size set just above is handed to EUtil.uiBoundFit along with the centre of the
		// caller's bounds, so the dialog is placed relative to its owner.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With a null layout, every child is placed by its own setBounds call.
		contentPanel.setLayout(null);
		
		JPanel panel = new JPanel();
		panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		panel.setBounds(616, 13, 187, 322);
		contentPanel.add(panel);
		panel.setLayout(null);
		
		JButton btnReadDev = new JButton(Lang.READDEV[Lang.lang]);
		btnReadDev.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				readFromDevice(dev);
			}
		});
		btnReadDev.setBounds(14, 162, 159, 27);
		panel.add(btnReadDev);
		
		JButton btnReadFile = new JButton(Lang.READFILE[Lang.lang]);
		btnReadFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String fileName = getFileName();
				if(fileName != null && !fileName.equals("")) {
					// The path is stored on dev before doLoadScript runs because that method's
					// callback tests dev.scriptFileName for an existing file.
					dev.scriptFileName = fileName;
					doLoadScript(dev);
				}
			}
		});
		btnReadFile.setBounds(14, 13, 159, 27);
		panel.add(btnReadFile);
		
		btnAddPara = new JButton(Lang.ADDPARA[Lang.lang]);
		btnAddPara.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// This takes the first hidden row; disabling the button once itemNum reaches
				// paraItemNum keeps this index inside the list.
				PnlParaItem paraItem = paraItemList.get(itemNum);
				paraItem.showView();
				itemNum ++;
				if(itemNum >= paraItemNum) {
					btnAddPara.setEnabled(false);
				}
			}
		});
		btnAddPara.setBounds(14, 202, 159, 27);
		panel.add(btnAddPara);
		
		JButton btnConfirm = new JButton(Lang.CONFIRM[Lang.lang]);
		btnConfirm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only the first itemNum rows are collected, and a row whose getJsonValue returns
				// null is left out.
				JSONArray paraList = getJsonParaList();
				
				DevHelper.doSetFlashPara(dev, new JcmdCB() {
					@Override
					public void cb(int state, Object obj) {
						// A non-zero state shows nothing. On success, the restart is scheduled
						// before the alert is shown, so it does not wait for the user to dismiss
						// the alert.
						if(state == 0) {
							DlgAlert dlg = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_INFO, 
									Lang.INFOMATION[Lang.lang], 
									Lang.CONFIGOKRST[Lang.lang], null);
							delayReset(dev);
							
							dlg.setVisible(true);
						}
					}
				}, paraList);
				
			}
		});
		btnConfirm.setBounds(14, 242, 159, 27);
		panel.add(btnConfirm);
		
		JButton btnCancel = new JButton(Lang.CLOSE[Lang.lang]);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Close only hides the dialog; it neither writes to the device nor disposes the
				// window.
				setVisible(false);
			}
		});
		btnCancel.setBounds(14, 282, 159, 27);
		panel.add(btnCancel);
		
		JButton btnSaveFile = new JButton(Lang.SAVEFILE[Lang.lang]);
		btnSaveFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String fileName = getFileName();
				if(fileName != null && !fileName.equals("")) {
					doUpdate(fileName, dev);
				}
			}
		});
		btnSaveFile.setBounds(14, 53, 159, 27);
		panel.add(btnSaveFile);
		
		JButton btnDelete = new JButton(Lang.DELETESCRIPT[Lang.lang]);
		btnDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doDelete(dev);
			}
		});
		btnDelete.setBounds(14, 93, 159, 27);
		panel.add(btnDelete);
		
		JPanel panelList = new JPanel();
		panelList.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		panelList.setBounds(14, 13, 597, 322);
		contentPanel.add(panelList);
		panelList.setLayout(null);
		
		// All row panels exist from the start, and later steps only toggle their visibility and
		// copy values between them; the dialog passes itself and the row index so a row can call
		// delItem.
		for(int i = 0; i < paraItemNum; i++) {
			PnlParaItem paraItem = new PnlParaItem(null, 0, "", this, i);
			paraItem.setBounds(1, 40 * i + 1, 595, 38);
			panelList.add(paraItem);
			paraItem.hideView();
			paraItemList.add(paraItem);
		}
	}
	
	/**
	 * The java.util.Timer runs the restart on its own thread after 100 ms and then cancels itself,
	 * so its thread ends.
	 */
	private void delayReset(Device dev) {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				DevHelper.doRestart(dev, null);
				timer.cancel();
			}
		}, 100);
	}
	
	/**
	 * Resets to zero shown rows and re-enables adding; showWithString calls this before refilling.
	 */
	private void hideAll() {
		for(int i = 0; i < paraItemNum; i++) {
			PnlParaItem item = paraItemList.get(i);
			item.hideView();
		}
		itemNum = 0;
		btnAddPara.setEnabled(true);
	}
	
	/**
	 * Fills the next hidden row with the given values and shows it, under the same cap rule as the
	 * add button.
	 */
	private void addItem(String key, int type, String value) {
		PnlParaItem item = paraItemList.get(itemNum);
		item.setValues(key, type, value);
		item.showView();
		itemNum ++;
		if(itemNum >= paraItemNum) {
			btnAddPara.setEnabled(false);
		}
	}
	
	/**
	 * Expects an array of objects with string "Key", int "Type" and string "Value". For example,
	 * [{"Key":"a","Type":1,"Value":"x"}] shows one row and leaves itemNum at 1. A parse error is
	 * only printed, and rows added before the failing element stay shown.
	 */
	private void showWithString(String paraJson) {
		hideAll();
		try {
			JSONArray paraList = new JSONArray(paraJson);
			for(int i=0;i<paraList.length(); i++) {
				JSONObject json = paraList.getJSONObject(i);
				addItem(json.getString("Key"), json.getInt("Type"), 
						json.getString("Value"));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * On success, the device's dev.flashPara string is shown as rows; a null or empty string
	 * leaves the current rows as they are.
	 */
	private void readFromDevice(Device dev) {
		DevHelper.doGetFlashPara(dev, new JcmdCB() {
			@Override
			public void cb(int state, Object obj) {
				if(state == 0) {
					System.out.println("Dev Flash Para:" + dev.flashPara);
					if(dev.flashPara != null && !dev.flashPara.equals("")) {
						showWithString(dev.flashPara);
					}
				}
			}
		});
	}
	
	/**
	 * Removes a row by copying each later row's values one slot up and hiding the last shown row.
	 * For example, with itemNum 4 and itemId 1, row 2 is copied to row 1, row 3 to row 2, row 3 is
	 * hidden, and itemNum becomes 3.
	 */
	public void delItem(int itemId) {
		for(int i = itemId; i < itemNum - 1; i++) {
			moveItem(paraItemList.get(i + 1), paraItemList.get(i));
		}
		PnlParaItem paraItem = paraItemList.get(itemNum - 1);
		paraItem.hideView();
		itemNum --;
		
		btnAddPara.setEnabled(true);
	}
	
	/**
	 * Copies name, type and value into the target row; the source row keeps its own values.
	 */
	private void moveItem(PnlParaItem from, PnlParaItem to) {
		to.setValues(from.getName(), from.getType(), from.getValue());
	}
	
	private JSONArray getJsonParaList() {
		JSONArray paraList = new JSONArray();
		
		for(int i = 0; i < itemNum; i++) {
			PnlParaItem paraItem = paraItemList.get(i);
			JSONObject jsonItem = paraItem.getJsonValue();
			if(jsonItem != null) {
				paraList.put(jsonItem);
			}
		}
		
		return paraList;
	}
	
	/**
	 * Opens a chooser at the work home's data/HisPara folder, filtered to .dat files, and returns
	 * the chosen file's absolute path, or null when getSelectedFile gives null.
	 */
	private String getFileName() {
		JFileChooser jfc=new JFileChooser();  
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY );
        
        String workHome = EUtil.getWorkHome();
        File dir = new File(workHome + "/data/HisPara");
        jfc.setCurrentDirectory(dir);
        
        FileNameExtensionFilter filter = new FileNameExtensionFilter(".dat", "dat");
        jfc.setFileFilter(filter);
        
        jfc.showDialog(new JLabel(), Lang.SELECT[Lang.lang]);  
        File file = jfc.getSelectedFile();  
        if (file != null) {  
        	String name = file.getAbsolutePath();
        	return name;
        }
        
        return null;
	}
	
	/**
	 * Backslashes become slashes so lastIndexOf finds the file name in either path style. For
	 * example, C:\w\a.dat is packed to <work home>/data/hisTmp/a.dat, and that packed path is
	 * uploaded; the user is then asked whether to restart, and the restart runs only if the prompt
	 * was not cancelled.
	 */
	private void doUpdate(String fileName, Device dev) {
		fileName = fileName.replace("\\", "/");
		System.out.println("Update His File:" + fileName);
		String tmpPath = EUtil.getWorkHome();
		tmpPath += "/data/hisTmp/";
		EUtil.createDocumentPath(tmpPath);
		
		int idx = fileName.lastIndexOf("/");
		tmpPath += fileName.substring(idx + 1);
		
		LoadFilePack.pack(fileName, tmpPath);
		
		DevHelper.doSetConfigScript(dev, new JcmdCB() {
			@Override
			public void cb(int state, Object obj) {
				if(state == 0) {
					DlgAlert dlg = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_CONFIRM, 
							Lang.CONFIRM[Lang.lang], 
							Lang.ALERTSCRIPTUPDATE[Lang.lang], null);
					dlg.setVisible(true);
					if(!dlg.isCaneled) {
						DevHelper.doRestart(dev, null);
					}
				} else {
					DlgAlert dlg = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_INFO, 
							Lang.INFOMATION[Lang.lang], 
							Lang.ALERTSCRIPTUPDATEFAILED[Lang.lang], null);
					dlg.setVisible(true);
				}
			}
		}, tmpPath);
	}
	
	/**
	 * Sends a null script path through doSetConfigScript, with the same confirm-then-restart flow
	 * on success and an alert on failure.
	 */
	private void doDelete(Device dev) {
		DevHelper.doSetConfigScript(dev, new JcmdCB() {
			@Override
			public void cb(int state, Object obj) {
				if(state == 0) {
					DlgAlert dlg = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_CONFIRM, 
							Lang.CONFIRM[Lang.lang], 
							Lang.ALERTSCRIPTDELETE[Lang.lang], null);
					dlg.setVisible(true);
					if(!dlg.isCaneled) {
						DevHelper.doRestart(dev, null);
					}
				} else {
					DlgAlert dlg = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_INFO, 
							Lang.INFOMATION[Lang.lang], 
							Lang.ALERTSCRIPTDELETEFAILED[Lang.lang], null);
					dlg.setVisible(true);
				}
				
			}
		}, null);
	}
	
	/**
	 * On success, the "no script" alert is chosen only when the file at dev.scriptFileName is
	 * missing and Jcmd.isReadingScript is false; otherwise the load alert is shown.
	 */
	private void doLoadScript(Device dev) {
		DevHelper.doGetConfigScript(dev, new JcmdCB() {
			@Override
			public void cb(int state, Object obj) {
				if(state == 0) {
					if(!EUtil.fileExist(dev.scriptFileName) && !Jcmd.isReadingScript) {
						DlgAlert dlg = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_INFO, 
								Lang.INFOMATION[Lang.lang], 
								Lang.ALERTHASNOSCRIPT[Lang.lang], null);
						dlg.setVisible(true);
					} else {
						DlgAlert dlg = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_INFO, 
								Lang.INFOMATION[Lang.lang], 
								Lang.ALERTSCRIPTLOAD[Lang.lang], null);
						dlg.setVisible(true);
					}
				} else {
					DlgAlert dlg = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_INFO, 
							Lang.INFOMATION[Lang.lang], 
							Lang.ALERTSCRIPTLOADFAILED[Lang.lang], null);
					dlg.setVisible(true);
				}
			}
		});
	}
}

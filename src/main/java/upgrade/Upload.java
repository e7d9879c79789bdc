/*
 * Modal dialog that registers a firmware file for devices of one product type. The constructor
 * lays out fixed-position fields for product type, customer id, firmware type, version and file
 * name, and the file button fills the name through a file chooser. Confirm runs doFWUpload, which
 * takes the customer id from the version text, copies or packs the file into the web server's
 * FWUpgrade folder through updateFile, and records it in DBFirmware. Only success sets confirm and
 * hides the dialog, so callers read confirm after setVisible returns.
 */
package upgrade;

import device.DevType;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import main.Lang;
import main.Resource;

import ui.DlgAlert;

import util.EUtil;
import util.LoadFilePack;

public class Upload extends JDialog {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField txtVersion;
	private JTextField txtFileName;
	private JTextField txtCustomerID;
	private JComboBox<String> combProductType;
	private JComboBox<String> combFirmwareType;
	
	/**
	 * True only after a successful upload; Cancel leaves it false.
	 */
	public boolean confirm=false;

	/**
	 * Create the dialog.
	 */
	public Upload(Rectangle bounds) {
		super();
		setTitle(Lang.FIRMWAREUPLOAD[Lang.lang]);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold+"iot_title.png"));
		
		// Modal, so setVisible(true) blocks the caller until the dialog is hidden.
		setModal(true);
		setBounds(100, 100, 448, 282);
		// The first setBounds gives the default size; this call passes the parent's center and
		// that size to uiBoundFit for the final bounds.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(),bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		
		JLabel label = new JLabel(Lang.PRODUCTTYPE[Lang.lang]+":");
		label.setBounds(28, 16, 92, 18);
		contentPanel.add(label);
		
		combProductType = new JComboBox<>();
		combProductType.setModel(new DefaultComboBoxModel<>(getDevTypeList()));
		combProductType.setBounds(233, 13, 181, 24);
		contentPanel.add(combProductType);
		
		
		
		JLabel label_1 = new JLabel(Lang.FIRMWARETYPE[Lang.lang]+":");
		label_1.setBounds(28, 83, 107, 18);
		contentPanel.add(label_1);
		
		combFirmwareType = new JComboBox<String>();
		// doFWUpload compares these four labels ignoring case, and updateFile checks for Script
		// the same way.
		combFirmwareType.setModel(new DefaultComboBoxModel<String>(new String[] {"APP", "Web", "Cfg","Script"}));
		combFirmwareType.setBounds(233, 80, 181, 24);
		contentPanel.add(combFirmwareType);
		
		JLabel lblVersion = new JLabel(Lang.Version[Lang.lang]+"(eg. 1.06a):");
		lblVersion.setBounds(28, 117, 191, 18);
		contentPanel.add(lblVersion);
		
		txtVersion = new JTextField();
		txtVersion.setColumns(10);
		txtVersion.setBounds(233, 114, 181, 24);
		contentPanel.add(txtVersion);
		
		JLabel label_2 = new JLabel(Lang.FILENAME[Lang.lang]+":");
		label_2.setBounds(28, 151, 74, 18);
		contentPanel.add(label_2);
		
		txtFileName = new JTextField();
		txtFileName.setColumns(10);
		txtFileName.setBounds(98, 148, 274, 24);
		contentPanel.add(txtFileName);
		
		JButton btnNewButton = new JButton("...");
		btnNewButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				String fileName=Upload.this.getFileName();
				// An empty name means the chooser was closed without a choice; the field keeps its
				// text.
				if((fileName==null)||(fileName.equals(""))) return;
				Upload.this.txtFileName.setText(fileName);
			}
		});
		btnNewButton.setBounds(373, 147, 41, 27);
		contentPanel.add(btnNewButton);
		
		JPanel buttonPane = new JPanel();
		buttonPane.setBounds(14, 193, 409, 37);
		contentPanel.add(buttonPane);
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		{
			JButton okButton = new JButton(Lang.CONFIRM[Lang.lang]);
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if(Upload.this.doFWUpload()){
						Upload.this.confirm=true;
						Upload.this.setVisible(false);
					}
				}
			});
			okButton.setActionCommand("OK");
			buttonPane.add(okButton);
		}
		{
			JButton cancelButton = new JButton(Lang.CANCEL[Lang.lang]);
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Upload.this.setVisible(false);
				}
			});
			cancelButton.setActionCommand("Cancel");
			buttonPane.add(cancelButton);
		}
		
		JLabel lblCustomerid = new JLabel(Lang.CUSTOMERID[Lang.lang]+":");
		lblCustomerid.setBounds(28, 50, 92, 18);
		contentPanel.add(lblCustomerid);
		
		txtCustomerID = new JTextField();
		txtCustomerID.setColumns(10);
		txtCustomerID.setBounds(233, 47, 181, 24);
		contentPanel.add(txtCustomerID);
	}
	
	/**
	 * Copies the module type list into an array for the combo box model.
	 */
	private String[] getDevTypeList(){
		ArrayList<String> list=DevType.getModuleTypeList();
		int len=list.size();
		String[] ret=new String[len];
		for(int i=0;i<len;i++){
			ret[i]=list.get(i);
		}
		return ret;
	}
	
	private String getFileName() {
		JFileChooser jfc=new JFileChooser();  
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        String workHome=EUtil.getWorkHome();
        File dir=new File(workHome+"/data/");
        jfc.setCurrentDirectory(dir);
        jfc.showDialog(new JLabel(), "选择");  
        File file=jfc.getSelectedFile();  
        if(file != null){  
        	String name=file.getAbsolutePath();
        	// Backslashes become slashes, so updateFile can find the bare file name after the last
        	// slash on any platform.
        	name=name.replace('\\', '/');
        	return name;
        }
        return "";
	}
	
	private boolean doFWUpload(){
		String ver=txtVersion.getText();
		String devType=(String)combProductType.getSelectedItem();
		// The customer id comes from the version text and overwrites whatever the user typed in
		// that field.
		String custId=getCustID(ver);
		txtCustomerID.setText(custId);
		String fwType=(String)combFirmwareType.getSelectedItem();
		String fileName=txtFileName.getText();
		if((fileName==null)||(fileName.equals(""))){
			DlgAlert alert=new DlgAlert(this.getBounds(),1,Lang.ALERT[Lang.lang],Lang.ALERTFILENAME[Lang.lang],null);
			alert.setVisible(true);
			return false;
		}
		// updateFile returns the bare file name, which is what gets stored, or null if the file
		// could not be written.
		fileName=updateFile(devType,custId,fwType,fileName,ver);
		if(fileName==null){
			DlgAlert alert=new DlgAlert(this.getBounds(),1,Lang.ALERT[Lang.lang],Lang.ALERTWRONGVERSION[Lang.lang],null);
			alert.setVisible(true);
			return false;
		}
		// addUpdate takes version and file pairs for app, web and cfg in that order, then a script
		// file. Only the chosen type's slots are filled, and a script keeps no version.
		if(fwType.equalsIgnoreCase("APP")){
			DBFirmware.addUpdate(devType, custId, ver, fileName, null, null, null, null,null);
		}else if(fwType.equalsIgnoreCase("Web")){
			DBFirmware.addUpdate(devType, custId, null, null, ver, fileName, null, null,null);
		}else if(fwType.equalsIgnoreCase("Cfg")){
			DBFirmware.addUpdate(devType, custId, null, null, null, null, ver, fileName,null);
		}else if(fwType.equalsIgnoreCase("Script")){
			DBFirmware.addUpdate(devType, custId, null, null, null, null, null, null,fileName);
		}
		return true;
	}
	
	private String getCustID(String version){
		// Takes the text between the first underscore, or if there is none the first hyphen, and
		// the last hyphen. 1.06_ABC-01 gives ABC; 1.06-ABC and 1.06_ABC also give ABC, since no
		// later hyphen exists; 1.06a gives an empty string.
		int start=version.indexOf("_");
		if(start<0){
			start=version.indexOf("-");
			if(start<0) return "";
		}
		int end=version.lastIndexOf('-');
		if(end<=start){ // no second hyphen: the id runs to the end
			end=version.length();
		}
		return version.substring(start+1,end);
	}
	
	public String updateFile(String devType,String custId,String fwType,String fileName,String version){
		String upgradeRoot=EUtil.getWorkHome()+"/ews/webRoot/FWUpgrade";
		// With no slash, pos is -1 and the whole name is kept.
		int pos=fileName.lastIndexOf("/");
		String desFile=null;
		String appFile=fileName.substring(pos+1);
		desFile=upgradeRoot+"/"+devType;
		EUtil.createPath(desFile);
		// With a customer id the target is FWUpgrade/type/id/name, otherwise FWUpgrade/type/name.
		// For fw.bin, type A and id C, that is FWUpgrade/A/C/fw.bin under the work home.
		if((custId!=null)&&(!custId.equals(""))){
			desFile+="/"+custId;
			EUtil.createPath(desFile);
			desFile+="/"+appFile;
		}else{
			desFile+="/"+appFile;
		}
		boolean copied;
		// Script files go through LoadFilePack.pack; every other type is copied as is.
		if(fwType.equalsIgnoreCase("script")){
			copied=LoadFilePack.pack(fileName, desFile);
		}else{
			copied=EUtil.copyFile(fileName, desFile, true);
		}
		
		return copied?appFile:null; // null: the image could not be stored
	}
}

/*
 * Starts the service. It points the resource folder at the work home, then exits unless a probe
 * file can be written there. It loads the shared Prof profile and language, offers to turn on the
 * DalnoVel flag, and prompts for a service id when the flag is on and no id is stored. It then
 * starts DalnoVelHelper, the vcom driver service thread, the device manager timer, the UDP
 * broadcaster thread, the main frame, the tray and the console, and ends through iotExit if a
 * start fails.
 */
package main;

import device.DeviceManager;

import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import ui.DlgAlert;
import ui.DlgAlertCB;
import ui.DlgInputIotServInfo;
import ui.FrameMain;

import util.ELog;
import util.EUtil;

import vcom.VcomDriverService;

public class IOTService {
	public static final String version = "2.0.11c";
    public static final String title_pic="iot_title.png";
    public static final String iotServiceSid="IOTService";

	public static void main(String[] args) {
        int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
        int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
        // Full-screen rectangle passed to every dialog and to the main frame as their bound.
        Rectangle screenBound = new Rectangle(0, 0, screenWidth, screenHeight);

        ELog.Log(ELog.SCREENLOG,"***************************");
        ELog.Log(ELog.SCREENLOG,"***IOT Service Start...****");
        ELog.Log(ELog.SCREENLOG,"***************************");
        ELog.Log(ELog.FILELOG, "IOT Manager Start...");

        // Must run before checkManagerAccess and Prof.init, since both build their file paths from
        // Resource.resFold.
        Resource.resFold=EUtil.getWorkHome()+"/res/";

        if(!checkManagerAccess()){
            DlgAlert dlg = new DlgAlert(screenBound, DlgAlert.ALERT_TYPE_ALERT, Lang.ALERT[Lang.lang], Lang.ALERTRUNASADMINISTRATOR[Lang.lang], null);
            dlg.setVisible(true);
            System.exit(0);
        }

        final Prof prof = Prof.sharedInstance();
        prof.init();
        // The access alert above runs before this, so it uses whatever Lang.lang held at first;
        // later dialogs use the profile language.
        Lang.setLang(prof.lang);

        if(!prof.dalnoVelEnable) {
            DlgAlert dlg = new DlgAlert(screenBound, DlgAlert.ALERT_TYPE_CONFIRM, Lang.REMOTEACCESSDISABLED[Lang.lang],
                    Lang.TOENABLEREMOTEACCESS[Lang.lang], new DlgAlertCB(){
                public void cb(int state){
                    if(state == DlgAlert.ALERT_STATE_CONFIRM){
                        prof.dalnoVelEnable = true;
                        // Clearing the id, name and serial leaves iotServId empty, so the id
                        // prompt below runs once the flag is on.
                        prof.iotServId = "";
                        prof.iotServName = "";
                        prof.iotSerialId = "";
                        prof.save();
                    }
                }
            });
            dlg.setVisible(true);
        }

        if(prof.dalnoVelEnable) {
            // Prof.init never reads this field and save never writes it, so it is blank here and
            // the IP is looked up on each start.
            if (prof.iotServiceIp == null || prof.iotServiceIp.equals("")) {
                prof.iotServiceIp = EUtil.getServerIp(null);
                System.out.println("ServiceIp:" + prof.iotServiceIp);
            }

            if (prof.iotServId == null || prof.iotServId.equals("")) {
                DlgInputIotServInfo dlg = new DlgInputIotServInfo(screenBound);
                dlg.setVisible(true);
                // A cancelled prompt exits without saving, so the next start prompts again.
                if (!dlg.state) {
                    System.exit(0);
                } else {
                    prof.iotServId = dlg.servId;
                    prof.iotServName = dlg.servName;
                    prof.iotSerialId = "";
                    prof.save();
                }
            }
        }

        //DalnoVel
        if(!DalnoVelHelper.start()) {
            iotExit();
        } else {
            ELog.Log(ELog.BOTHLOG,"DalnoVel inited OK!");
        }

        //vcomDriver Service
        VcomDriverService vcomDriverServ = VcomDriverService.sharedInstance();
        // The service is handed to a thread only after init succeeds; a failed init ends the
        // process.
        if(!vcomDriverServ.init()) {
            ELog.Log(ELog.BOTHLOG,"Start Failed!");
            iotExit();
        }
        Thread vcomDriverThread = new Thread(vcomDriverServ);
        vcomDriverThread.start();

        //Timer for Device Manager
        DeviceManager devMan = DeviceManager.sharedInstance();
        devMan.startTimer();

        //UDP broadcast
        BroadCastUdp bcUdp = BroadCastUdp.sharedInstance();
        Thread th = new Thread(bcUdp);
        th.start();

        //Frame of UI
        final FrameMain frame =new FrameMain(screenBound);
        // When closing to tray is enabled and a tray exists, the frame starts hidden and is only
        // passed to Tray.
        if(!prof.closeToTray || !SystemTray.isSupported()) {
            frame.setVisible(true);
        }

        //Systray UI
        @SuppressWarnings("unused")
        Tray tray=Tray.sharedInstance(frame);

        //Console
        Cons.start();
	}

    /**
     * Returns true only if check.in in the resource folder can be created, written with the UTF-8
     * text Checking and closed; the file is left in place, and any I/O error returns false.
     */
    private static boolean checkManagerAccess()
    {
        FileOutputStream out=null;
        try {
            out = new FileOutputStream(new File(Resource.resFold+"check.in"));
            String str="Checking";
            out.write(str.getBytes("utf-8"));
            out.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Exits with status 0 on every path, including the startup failures that call it.
     */
    public static void iotExit() {
        ELog.Log(ELog.BOTHLOG,"IOTManager Exit!!!");
        System.exit(0);
    }
}

/*
 * Keeps the program's settings as public fields on one shared Properties object backed by
 * ep_tool.properties in the resource folder. init clears the map, loads the file into it and
 * copies each key into its field, with a per-key fallback. save writes every field back into the
 * map as a string and stores the whole map to the same file, and reload resets the fields to fixed
 * values before saving. Resource.resFold must be set before init or save, and callers change
 * fields directly and then call save to persist them.
 */
package main;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import util.EUtil;

public class Prof extends Properties {
	private static final long serialVersionUID = 1L;
	/**
	 * Created eagerly at class load; sharedInstance returns this one object, which IOTService and
	 * its dialog callback both change.
	 */
	private static Prof instance = new Prof();

    public String dalnoVelAddress = "";
    public boolean dalnoVelEnable = false;
    public String iotServiceIp = "";
    public String iotServId = "";
    public String iotSerialId = "";
    public String iotServName = "";
    public int iotServHearBeatInterval=30;

    public String lang = "EN";

    public String type="EP_Tool";

    public boolean servEn = true;
    public int jcmdTcpPort = 48898;
    public int jcmdTcpPortEnd = 49898;
    public int jcmdUdpPort = 48896;

    public int udpPort = 48899;
    public int udpLocalPort = 48897;
    public String broadcastIp = "255.255.255.255";

    public boolean pwdEn = false;
    public String password = "";
    public boolean clientEn = false;
    public String zone = "EPort";
    public boolean closeToTray = true;
    public int scanInterval = 2000;
    public int deviceTimeout = 30000;

    public int vcomTimeout=60000;

    public boolean vpathUdpEn = true;
    public boolean vpathTcpEn = true;
    public int vcomDataUdpPort = 28987;
    public int vcomDataTcpPort = 28990;
    public int vcomDataTcpPortEnd = 29990;
    public int vcomDriverLocalPort = 0;

    //Virtual Com port number synchronize
    public int vthServerPort = 28986;
    public boolean vcomParaSynch = true;

    public boolean emailEnable=false;
    public String emailSMTPHost="";
    public int emailSMTPPort=25;
    public String emailAccount="";
    public boolean emailSMTPAuth=true;
    public String emailPassword="";
    public ArrayList<String> emailSendTo=new ArrayList<>();

    public static Prof sharedInstance() {
        return instance;
    }

    public void  init(){
        // Clearing first drops keys from an earlier load, but fields are not reset, so a field
        // whose key is missing and whose read is guarded keeps its current value.
        instance.clear();

        try {
            // Properties load into instance while fields are assigned on this; the two are the
            // same only when called as Prof.sharedInstance().init(). If the file cannot be opened
            // or read, the catch leaves every field at its prior value.
            FileInputStream in = new FileInputStream(Resource.resFold+"ep_tool.properties");
            instance.load(in);
            in.close();

            // a key the file lacks takes the default
            String enable = instance.getProperty("DALNOVEL_ENABLE", "FALSE").toUpperCase();
            // Case-insensitive: a value of True becomes TRUE and enables the flag, while any other
            // text or a missing key disables it.
            dalnoVelEnable = enable.equals("TRUE");

            iotServName=instance.getProperty("IOTSERVICE_NAME");
            // Only the name gets a fallback for an empty value; an empty id stays empty, and that
            // is what makes IOTService prompt for a service id.
            if(iotServName==null || iotServName.equals("")) iotServName="Service Name";

            iotServId=instance.getProperty("IOTSERVICE_ID");
            if(iotServId==null) iotServId="";
            iotSerialId=instance.getProperty("IOTSERIAL_ID");
            if(iotSerialId==null) iotSerialId="";
            // Unlike JCMDUDP_PORT and VTH_SERVER_PORT, this and the other numeric reads below pass
            // the raw value to EUtil.strToInt without a presence check, so a missing key leaves
            // the result to EUtil.strToInt instead of keeping the field default.
            iotServHearBeatInterval=EUtil.strToInt(instance.getProperty("IOT_HEARTBEAT_INTERVAL"));

            dalnoVelAddress = instance.getProperty("DALNOVEL_ADDRESS");
            if(dalnoVelAddress ==null) dalnoVelAddress="";

            String port=instance.getProperty("JCMDUDP_PORT");
            if(port!=null) jcmdUdpPort=EUtil.strToInt(port);

            enable=instance.getProperty("EMAIL_ENABLE");
            if(enable==null) emailEnable=false;
            else emailEnable=enable.toUpperCase().equals("TRUE");
            if(emailEnable) {
                emailSMTPHost = instance.getProperty("EMAIL_SMTP_HOST");
                emailSMTPPort = EUtil.strToInt(instance.getProperty("EMAIL_SMTP_PORT"));
                emailAccount = instance.getProperty("EMAIL_ACCOUNT");
                emailSMTPAuth = instance.getProperty("EMAIL_SMTP_AUTH", "TRUE").toUpperCase().equals("TRUE");
                emailPassword = instance.getProperty("EMAIL_PASSWORD");
                String sendToList = instance.getProperty("EMAIL_SENDTO_LIST", "");
                // String.split drops trailing empty strings, so a saved list a;b; reads back as
                // two entries, while an empty value yields one empty entry.
                String[] splits = sendToList.split(";");
                emailSendTo = new ArrayList<>();
                for (int i = 0; i < splits.length; i++) {
                    emailSendTo.add(splits[i]);
                }
            } else {
                // A disabled email block resets every email field to the same values reload uses.
                emailSMTPHost="";
                emailSMTPPort=25;
                emailAccount="";
                emailSMTPAuth=true;
                emailPassword="";
                emailSendTo=new ArrayList<>();
            }

            lang = instance.getProperty("LANGUAGE", "EN").toUpperCase();
            System.out.println("***Lang="+lang);

            udpPort = EUtil.strToInt(instance.getProperty("UDP_BROADCAST_PORT"));
            udpLocalPort = EUtil.strToInt(instance.getProperty("UDP_LOCAL_PORT"));
            String strTmp=instance.getProperty("UDP_BROADCAST_IP");
            // An absent or empty value keeps the current broadcast address.
            if(strTmp!=null && !strTmp.equals("")) broadcastIp=strTmp;

            enable=instance.getProperty("JCMDTCP_ENABLE", "TRUE").toUpperCase();
            // The default covers only an absent key: an empty JCMDTCP_ENABLE value stays empty and
            // disables the service, whereas the VPATH flags below treat empty as TRUE.
            servEn = enable.equals("TRUE");
            jcmdTcpPort = EUtil.strToInt(instance.getProperty("JCMDTCP_PORT_START"));
            jcmdTcpPortEnd = EUtil.strToInt(instance.getProperty("JCMDTCP_PORT_END"));

            enable=instance.getProperty("VPATH_UDP_ENABLE");
            if(enable==null || enable.equals("")){
                enable="TRUE";
            }
            enable = enable.toUpperCase();
            vpathUdpEn = enable.equals("TRUE");
            vcomDataUdpPort = EUtil.strToInt(instance.getProperty("VPATH_UDP_PORT"));

            enable=instance.getProperty("VPATH_TCP_ENABLE");
            if(enable==null || enable.equals("")){
                enable="TRUE";
            }
            enable = enable.toUpperCase();
            vpathTcpEn = enable.equals("TRUE");
            vcomDataTcpPort = EUtil.strToInt(instance.getProperty("VPATH_TCP_PORT_START"));
            vcomDataTcpPortEnd = EUtil.strToInt(instance.getProperty("VPATH_TCP_PORT_END"));

            enable= instance.getProperty("CLOSE_TO_TRAY", "TRUE").toUpperCase();
            closeToTray = enable.equals("TRUE");

            // Assigned without a fallback, so zone is null when the key is absent.
            zone = instance.getProperty("ZONE");

            strTmp=instance.getProperty("VTH_SERVER_PORT");
            if(strTmp!=null && !strTmp.equals("")) vthServerPort=EUtil.strToInt(strTmp);
            strTmp = instance.getProperty("VCOM_PARA_SYNCH");
            // Compared without upper-casing, so only the exact text TRUE enables synch; true, for
            // example, disables it. An absent or empty value keeps the current setting.
            if(strTmp!=null && !strTmp.equals("")) vcomParaSynch=strTmp.equals("TRUE");

            scanInterval = EUtil.strToInt(instance.getProperty("SCAN_INTERVAL"));
            deviceTimeout = EUtil.strToInt(instance.getProperty("DEVICE_TIMEOUT"));

            vcomTimeout = EUtil.strToInt(instance.getProperty("VPATH_TIMEOUT"));

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the settings below with fixed values and saves them. closeToTray (false) and
     * scanInterval (2999) differ from the field initializers, and fields not listed here, such as
     * dalnoVelAddress, keep their values and are saved as they are.
     */
    public void reload() {
        dalnoVelEnable = false;
        iotServName = "";
        iotServId = "";
        iotSerialId = "";
        iotServHearBeatInterval=30;

        lang = "EN";
        udpPort = 48899;
        udpLocalPort = 48897;
        broadcastIp = "255.255.255.255";
        jcmdUdpPort = 48896;

        servEn = true;
        jcmdTcpPort = 48898;
        jcmdTcpPortEnd = 49898;

        vpathUdpEn = true;
        vpathTcpEn = true;
        vcomDataUdpPort = 28987;
        vcomDataTcpPort = 28990;
        vcomDataTcpPortEnd = 29990;
        vthServerPort = 28986;

        vcomParaSynch = true;

        zone = "EPort";
        closeToTray = false;

        scanInterval = 2999;
        deviceTimeout = 30000;
        vcomTimeout = 60000;

        emailEnable=false;
        emailSMTPHost="";
        emailSMTPPort=25;
        emailAccount="";
        emailSMTPAuth=true;
        emailPassword="";
        emailSendTo=new ArrayList<>();

        save();
    }

    /**
     * Keys not set here but read earlier by init, such as extra entries in the file, remain in the
     * map and are written back; iotServiceIp and vcomDriverLocalPort are never stored. Booleans
     * are written as TRUE or FALSE and numbers in decimal.
     */
    public void save() {
        try {
            setProperty("DALNOVEL_ENABLE", dalnoVelEnable ? "TRUE" : "FALSE");
            setProperty("IOTSERVICE_NAME", iotServName);
            setProperty("IOTSERVICE_ID", iotServId);
            setProperty("IOTSERIAL_ID", iotSerialId);
            setProperty("IOT_HEARTBEAT_INTERVAL", iotServHearBeatInterval+"");

            setProperty("DALNOVEL_ADDRESS", dalnoVelAddress);

            setProperty("LANGUAGE", lang);


            setProperty("UDP_BROADCAST_PORT", udpPort + "");
            setProperty("UDP_LOCAL_PORT", udpLocalPort + "");
            setProperty("UDP_BROADCAST_IP", broadcastIp);

            setProperty("JCMDTCP_ENABLE", servEn ? "TRUE" : "FALSE");
            setProperty("JCMDTCP_PORT_START", jcmdTcpPort + "");
            setProperty("JCMDTCP_PORT_END", jcmdTcpPortEnd + "");
            setProperty("JCMDUDP_PORT",jcmdUdpPort+"");

            setProperty("VPATH_UDP_ENABLE", vpathUdpEn ? "TRUE" : "FALSE");
            setProperty("VPATH_UDP_PORT",vcomDataUdpPort+"");

            setProperty("VPATH_TCP_ENABLE",vpathTcpEn ? "TRUE" : "FALSE");
            setProperty("VPATH_TCP_PORT_START",vcomDataTcpPort+"");
            setProperty("VPATH_TCP_PORT_END",vcomDataTcpPortEnd+"");

            setProperty("VTH_SERVER_PORT",vthServerPort+"");
            setProperty("VCOM_PARA_SYNCH",vcomParaSynch ? "TRUE" : "FALSE");

            setProperty("CLOSE_TO_TRAY", closeToTray ? "TRUE" : "FALSE");
            setProperty("ZONE", zone);

            setProperty("SCAN_INTERVAL", scanInterval + "");
            setProperty("DEVICE_TIMEOUT", deviceTimeout + "");

            setProperty("VPATH_TIMEOUT", vcomTimeout + "");

            setProperty("EMAIL_ENABLE", emailEnable ? "TRUE" : "FALSE");
            setProperty("EMAIL_SMTP_HOST", emailSMTPHost);
            setProperty("EMAIL_SMTP_PORT", emailSMTPPort + "");
            setProperty("EMAIL_ACCOUNT", emailAccount);
            setProperty("EMAIL_SMTP_AUTH", emailSMTPAuth ? "TRUE" : "FALSE");
            setProperty("EMAIL_PASSWORD", emailPassword);
            // Each entry is followed by a semicolon, so [a, b] becomes a;b;, while an empty list
            // becomes an empty string, which init reads back as one empty entry.
            String sendList="";
            for(int i=0; i<emailSendTo.size(); i++){
                String sendTo=emailSendTo.get(i);
                sendList+=sendTo+";";
            }
            setProperty("EMAIL_SENDTO_LIST", sendList);

            FileOutputStream fos = null;
            // Opening the stream truncates the file, so store replaces its whole contents; a
            // failure here or in store is only printed.
            fos = new FileOutputStream(Resource.resFold + "ep_tool.properties");

            store(fos, "");
            fos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


    }
}

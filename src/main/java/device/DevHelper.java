/*
 * Maps serial, socket and other device settings between the display strings shown in spinners and
 * the integer indexes or numeric values kept in settings, and wraps device commands sent with a
 * fixed service name. Each setting has a static string table, a default index, a cnvFrom method
 * that finds a value's index and a cnvTo method that turns an index back, falling back to the
 * default when nothing matches. Baud rate and data bit tables are chosen by a device type string,
 * so both conversions of a pair must use the same type. Routing lists are built from the device's
 * UART count and socket setups. doGetStatus and doGetConfigXml reconnect inline after a
 * disconnect, while the other wrappers hand the first result to a separate callback object.
 */
package device;

import org.json.JSONArray;

import util.EUtil;

public class DevHelper
{
   // Determine if the device supports io
   public static boolean isIOEnable(String mac) {
      // Looks the device up by MAC address through the shared DeviceManager; an unknown MAC gives
      // false, and a found device must pass both isDevIO and hasVPath to give true.
      DeviceManager devMan = DeviceManager.sharedInstance();
      Device         dev   = devMan.findByMac(mac);

      if ((dev == null) || !dev.isDevIO() || !dev.hasVPath()) {
         return false;
      }
      return true;
   }

   // Enable, Disable
   private static String strEnable[] = new String[] {
         "Enable",
         "Disable"
   };

   // Convert the index from the string
   public static int cnvFromEnable(String en) {
      // Index 0 means Enable and 1 Disable, matching cnvFromBool and cnvToBool where true is 0.
      // Matching is exact and case-sensitive, so any other string, such as "enable", gives 0, and
      // en must not be null.
      int num = strEnable.length;

      for (int i = 0; i < num; i++) {
         if (en.equals(strEnable[i])) {
            return i;
         }
      }
      return 0;
   }

   public static int cnvFromBool(boolean en) {
      // true maps to 0 because index 0 of the enable table is Enable.
      if (en == true) {
         return 0;
      }else {
         return 1;
      }
   }
   
   /**
    * An out-of-range index, such as -1 or 2, returns Enable.
    */
   public static String cnvToEnable(int idx) {
      int num = strEnable.length;

      if ((idx >= 0) && (idx < num)) {
         return strEnable[idx];
      }
      return strEnable[0];
   }
   
   public static boolean cnvToBool(int idx) {
      // Only 0 gives true; 1 and any out-of-range index give false, unlike cnvToEnable, which maps
      // an out-of-range index to Enable.
      if (idx == 0) {
         return true;
      } else {
         return false;
      }
   }
   
   // For spinner layout
   public static String[] getStrEnable() {
      // Returns the shared static array itself, so writing into it changes every later conversion
      // that uses the table; the same holds for the other getters.
      return strEnable;
   }

   // Disable, FlowCtrl, Half-Duplex
   private static String strFlowCtrl[] = new String[] {
         "Disable",
         "FlowCtrl",
         "Half-Duplex"
   };
   private static int dftFcIdx = 0; // Disable

   // Convert the index from the string
   public static int cnvFromFlowCtrl(String fc) {
      int num = strFlowCtrl.length;

      for (int i = 0; i < num; i++) {
         // The null check makes a null fc fall through to the default index 0, Disable, instead of
         // throwing.
         if ((fc != null) && fc.equals(strFlowCtrl[i])) {
            return i;
         }
      }
      return dftFcIdx;
   }

   // Convert the string from the index
   public static String cnvToFlowCtrl(int idx) {
      int num = strFlowCtrl.length;

      if ((idx >= 0) && (idx < num)) {
         return strFlowCtrl[idx];
      }
      // An index outside 0 to 2 gives Disable, so a stored bad index shows the default rather than
      // failing.
      return strFlowCtrl[dftFcIdx];
   }

   // For spinner layout
   public static String[] getStrFlowCtrl() {
      return strFlowCtrl;
   }

   // Baudrate
   private static String strBaudrate1[] = new String[] { // E10
         "600",
         "1200",
         "2400",
         "4800",
         "9600",
         "19200",
         "38400",
         "57600",
         "115200",
         "230400",
         "460800",
         "921600"
   };
   
   private static String strBaudrate2[] = new String[] { // HF5111B
         "600",
         "1200",
         "2400",
         "4800",
         "9600",
         "19200",
         "38400",
         "57600",
         "115200",
         "230400",
         "460800"
   };
   
   private static String strBaudrate3[] = new String[] { // HF5111A
         "2400",
         "4800",
         "9600",
         "19200",
         "38400",
         "57600",
         "115200",
         "230400",
         "460800"
   };
   
   private static String strBaudrate4[] = new String[] {
         "300",
         "600",
         "1200",
         "2400",
         "4800",
         "9600",
         "19200",
         "38400",
         "57600",
         "115200",
         "230400"
   };
   
   /**
    * Each default index points at "115200" in its own table: 8 in the first two tables, 6 in the
    * third, which starts at 2400, and 9 in the fourth, which starts at 300.
    */
   private static int dftBaudrateIdx1 = 8; // 115200
   private static int dftBaudrateIdx2 = 8;
   private static int dftBaudrateIdx3 = 6;
   private static int dftBaudrateIdx4 = 9;
   
   private static String []strBaudrateByType(String devType) {
      // Any type string not listed gets the fourth table, as do the last two listed pairs; devType
      // must not be null. The branches must stay in step with baudrateIdxByType, because a default
      // index taken from there is used to read the table chosen here.
      if (devType.equals("E10")) {
         return strBaudrate1;
      } else if (devType.equals("HF5111B") || devType.equals("E30")) {
         return strBaudrate2;
      } else if (devType.equals("EP10")   || devType.equals("EP20")
   		   ||  devType.equals("HF5111A")) {
         return strBaudrate3;
      } else if (devType.equals("HF2211") || devType.equals("HF2221")) {
    	  return strBaudrate4;
      } else if (devType.equals("HF2421") || devType.equals("HF2321")) {
    	  return strBaudrate4;
      }else {
    	  return strBaudrate4;
      }
   }
   
   private static int baudrateIdxByType(String devType) {
      // Pairs each type with the default index for the table strBaudrateByType picks for it, so
      // the index returned is in range for that table.
      if (devType.equals("E10")) {
         return dftBaudrateIdx1;
      } else if (devType.equals("HF5111B") || devType.equals("E30")) {
         return dftBaudrateIdx2;
      } else if (devType.equals("EP10")    || devType.equals("EP20")
    		 ||  devType.equals("HF5111A")) {
         return dftBaudrateIdx3;
      } else if (devType.equals("HF2211") || devType.equals("HF2221")) {
         return dftBaudrateIdx4;
      }else {
         return dftBaudrateIdx4; // the other types use the fourth table
      }
   }

   // Convert the baudrate from the string
   public static int cnvFromBaudrate(int baud, String devType) {
      int num = 0;
      String strBaudrate[] = null;
      
      // With no type, no table is chosen and the first table's default index 8 is returned.
      if ((devType == null) || devType.equals("")) {
         return dftBaudrateIdx1;
      }
      strBaudrate = strBaudrateByType(devType);
      num = strBaudrate.length;

      for (int i = 0; i < num; i++) {
         // Compares numbers after converting each entry with EUtil.strToInt; for example 9600 on
         // the first table returns 4, while 14400, absent from every table, returns the type's
         // default index, which names 115200.
         if (baud == EUtil.strToInt(strBaudrate[i])) {
            return i;
         }
      }
      return baudrateIdxByType(devType);
   }
   
   // Convert the index from the baudrate string
   public static int cnvToBaudrate(int idx, String devType) {
      int num = 0;
      String strBaudrate[] = null;
      
      if ((devType == null) || devType.equals("")) {
         // Returns the baud value itself, 115200, not an index, as the numeric counterpart of the
         // default used by cnvFromBaudrate.
         return 115200;
      }
      strBaudrate = strBaudrateByType(devType);
      num = strBaudrate.length;
      
      // Index 0 gives 600 on the first table but 2400 on the third, so an index only has meaning
      // together with the type used to make it.
      if ((idx >= 0) && (idx < num)) {
         return EUtil.strToInt(strBaudrate[idx]);
      }
      // An out-of-range index yields the type's default entry, which in every table is 115200.
      return EUtil.strToInt(strBaudrate[baudrateIdxByType(devType)]);
   }

   // For spinner layout
   public static String[] getStrBaudrate(String devType) {
      String strBaudrate[] = null;
      
      // Callers get null, not an empty array, when the type is null or empty.
      if ((devType == null) || devType.equals("")) {
         return null;
      }
      strBaudrate = strBaudrateByType(devType);
      return strBaudrate;
   }

   // Databits
   private static String strDatabits1[] = new String[] {
         "8",
         "7",
         "6",
         "5"
   };
   private static String strDatabits2[] = new String[] {
         "8"
   };
   
   private static String strDatabits3[] = new String[] {
         "8",
         "7"
   };
   
   private static int dftDatabitsIdx = 0;  // 8
   
   /**
    * devType must not be null, since unlike the baud rate methods there is no empty check here;
    * unlisted types get the two-entry table. Every table starts with "8", so dftDatabitsIdx 0 is
    * valid for each.
    */
   private static String []strDatabitsByType(String devType) {
      if (devType.equals("E10") || devType.equals("HF5111B") || devType.equals("E30")) {
         return strDatabits1;
      } else if (devType.equals("EP10") || devType.equals("EP20")
    		  ||  devType.equals("HF5111A")) {
         return strDatabits2;
      } else if (devType.equals("HF2211") || devType.equals("HF2221")) {
         return strDatabits3;
      } else if (devType.equals("HF2421") || devType.equals("HF2321")) {
         return strDatabits3;
      }else {
         return strDatabits3;
      }
   }

   // Convert the index from the string
   public static int cnvFromDatabits(int db, String devType) {
      int num = 0;
      String strDatabits[] = null;
      
      strDatabits = strDatabitsByType(devType);
      num = strDatabits.length;
   
      for (int i = 0; i < num; i++) {
         // For example 7 on the single-entry table finds no match and returns index 0, which names
         // 8.
         if (db == EUtil.strToInt(strDatabits[i])) {
            return i;
         }
      }
      return dftDatabitsIdx;
   }

   // Convert the string from the index
   public static int cnvToDatabits(int idx, String devType) {
      int num = 0;
      String strDatabits[] = null;

      strDatabits = strDatabitsByType(devType);
      num = strDatabits.length;

      if ((idx >= 0) && (idx < num)) {
         return EUtil.strToInt(strDatabits[idx]);
      }
      // An out-of-range index falls back to 8.
      return EUtil.strToInt(strDatabits[dftDatabitsIdx]);
   }

   // For spinner layout
   public static String[] getStrDatabits(String devType) {
      return strDatabitsByType(devType);
   }

   // Stopbits
   private static String strStopbits[] = new String[] {
         "1",
         "2"
   };
   private static int dftStopbitsIdx = 0;

   // Convert the index from the string
   public static int cnvFromStopbits(int sb) {
      int num = strStopbits.length;

      for (int i = 0; i < num; i++) {
         // Only 1 and 2 match; any other value, such as 0, maps to index 0, one stop bit.
         if (sb == EUtil.strToInt(strStopbits[i])) {
            return i;
         }
      }
      return dftStopbitsIdx;
   }

   // Convert the stopbits from the index
   public static int cnvToStopbits(int idx) {
      int num = strStopbits.length;

      if ((idx >= 0) && (idx < num)) {
         return EUtil.strToInt(strStopbits[idx]);
      }
      return EUtil.strToInt(strStopbits[dftStopbitsIdx]);
   }

   // For spinner layout
   public static String[] getStrStopbits() {
      return strStopbits;
   }

   // Parity
   private static String strParity[] = new String[] {
         "NONE",
         "EVEN",
         "ODD"
   };
   private static int dftParityIdx = 0; // None

   // Convert the index from the string
   public static int cnvFromParity(String p) {
      // A null string gives the default index 0, NONE; matching is case-sensitive, so "none" also
      // gives 0.
      if (p == null) {
         return dftParityIdx;
      }
      int num = strParity.length;

      for (int i = 0; i < num; i++) {
         if (p.equals(strParity[i])) {
            return i;
         }
      }
      return dftParityIdx;
   }

   // Convert the string from the index
   public static String cnvToParity(int idx) {
      int num = strParity.length;

      if ((idx >= 0) && (idx < num)) {
         return strParity[idx];
      }
      return strParity[dftParityIdx];
   }

   // For spinner layout
   public static String[] getStrParity() {
      return strParity;
   }

   // UART Protocol
   private static String strUartProto[] = new String[] {
         "NONE",
         "Modbus",
         "Frame"
   };
   private static int dftUartProtoIdx = 0; // None

   // Convert the index from the string
   public static int cnvFromUartProto(String p) {
      // p must not be null; an unknown protocol name gives 0, NONE.
      int num = strUartProto.length;

      for (int i = 0; i < num; i++) {
         if (p.equals(strUartProto[i])) {
            return i;
         }
      }
      return dftUartProtoIdx;
   }

   // Convert the string from the index
   public static String cnvToUartProto(int idx) {
      int num = strUartProto.length;

      if ((idx >= 0) && (idx < num)) {
         return strUartProto[idx];
      }
      return strUartProto[dftUartProtoIdx];
   }

   // For spinner layout
   public static String[] getStrUartProto() {
      return strUartProto;
   }

   // Get In
   private static String strCliGetin[] = new String[] {
         "Disable",
         "Serial-String",
         "Always"
   };
   private static int dftCliGetinIdx = 0; // Disable

   // Convert the index from the string
   public static int cnvFromCliGetin(String getin) {
      // getin must not be null; unknown values give 0, Disable.
      int num = strCliGetin.length;

      for (int i = 0; i < num; i++) {
         if (getin.equals(strCliGetin[i])) {
            return i;
         }
      }
      return dftCliGetinIdx;
   }

   // Convert the string from the index
   public static String cnvToCliGetin(int idx) {
      int num = strCliGetin.length;

      if ((idx >= 0) && (idx < num)) {
         return strCliGetin[idx];
      }
      return strCliGetin[dftCliGetinIdx];
   }

   // For spinner layout
   public static String[] getStrCliGetin() {
      return strCliGetin;
   }
   
   // SOCK Protocol
   private static String strSockProto[] = new String[] {
         "TCP-SERVER",
         "TCP-CLIENT",
         "UDP-SERVER",
         "UDP-CLIENT",
         "HTTP",
         "TELNETD"
   };
   private static int dftSockProtoIdx = 0;

   // Convert the index from the string
   public static int cnvFromSockProto(String proto) {
      // proto must not be null; an unknown name gives 0, TCP-SERVER.
      int num = strSockProto.length;

      for (int i = 0; i < num; i++) {
         if (proto.equals(strSockProto[i])) {
            return i;
         }
      }
      return dftSockProtoIdx;
   }

   // Convert the string from the index
   public static String cnvToSockProto(int idx) {
      int num = strSockProto.length;

      if ((idx >= 0) && (idx < num)) {
         return strSockProto[idx];
      }
      return strSockProto[dftSockProtoIdx];
   }

   // For spinner layout
   public static String[] getStrSockProto() {
      return strSockProto;
   }   
   
   // Security
   private static String strSecurity[] = new String[] {
         "Disable",
         "AES",
         "DES3",
         "TLS"
   };
   private static int dftSecurityIdx = 0; // Disable

   // Convert the index from the string
   public static int cnvFromSecurity(String secu) {
      // secu must not be null; unknown names give 0, Disable.
      int num = strSecurity.length;

      for (int i = 0; i < num; i++) {
         if (secu.equals(strSecurity[i])) {
            return i;
         }
      }
      return dftSecurityIdx;
   }

   // Convert the string from the index
   public static String cnvToSecurity(int idx) {
      int num = strSecurity.length;

      if ((idx >= 0) && (idx < num)) {
         return strSecurity[idx];
      }
      return strSecurity[dftSecurityIdx];
   }

   // For spinner layout
   public static String[] getStrSecurity() {
      return strSecurity;
   }
   
   
   
   // ConnMode
   private static String strConnMode[] = new String[] {
         "Always",
         "Burst"
   };
   private static int dftConnModeIdx = 0; // Always

   // Convert the index from the string
   public static int cnvFromConnMode(String mode) {
      // mode must not be null; unknown names give 0, Always.
      int num = strConnMode.length;

      for (int i = 0; i < num; i++) {
         if (mode.equals(strConnMode[i])) {
            return i;
         }
      }
      return dftConnModeIdx;
   }

   // Convert the string from the index
   public static String cnvToConnMode(int idx) {
      int num = strConnMode.length;

      if ((idx >= 0) && (idx < num)) {
         return strConnMode[idx];
      }
      return strConnMode[dftConnModeIdx];
   }

   // For spinner layout
   public static String[] getStrConnMode() {
      return strConnMode;
   }
   
   
   // Create Status Sockname list
   public static String[] getStatusStrSockName(Device dev) {
      // Copies socket names from the reported status list in list order; idx and i advance
      // together, so there is one name per entry, and an empty list gives an empty array.
      int num = dev.status.sockStatusList.size();
      String []strName = new String[num];
      int idx = 0;

      for (int i = 0; i < num; ) {
         SockStatus sock = dev.status.sockStatusList.get(i);
         strName[idx++] = sock.name;
         i++;
      }
      return strName;
   }

   
   // Create SockName list
   public static String[] getStrSockName(Device dev) {
      // Same as the status version but reads the configured socket setups instead of the reported
      // socket status.
      int num = dev.sockSetupList.size();
      String []strName = new String[num];
      int idx = 0;

      for (int i = 0; i < num; ) {
         SockSetup sock = dev.sockSetupList.get(i);
         strName[idx++] = sock.name;
         i++;
      }
      return strName;
   }
   
   
   // Create Routing list without itself
   public static String[] getStrRout(Device dev, SockSetup sock) {
      // Lists UART names first, then "log", then socket names; a single UART is named plain
      // "uart", otherwise "uart1" up to "uartN".
      int num = dev.sockSetupList.size();
      int uartNo = DevType.getUartNumber(dev.status.productID);
      String []strRout;
      // The size is UART count plus one for log plus socket count, minus one when sock is left
      // out, which assumes sock's name matches exactly one entry. For example two UARTs and three
      // sockets with sock among them give 3 + 2 - 1 + 2 - 1 = 5 slots: uart1, uart2, log and the
      // other two sockets.
      if (sock != null) {
         strRout = new String[num + uartNo - 1 + 2 - 1];
      } else {
         strRout = new String[num + uartNo - 1 + 2];
      }
      int n = 0;

      if (uartNo != 1) {
         for (int i = 0; i < uartNo; i++) {
            strRout[n] = new String("uart" + (i + 1));
            n++;
         }
      } else {
         strRout[n] = new String("uart");
         n++;
      }
      
      strRout[n] = new String("log");
      n++;
      
      int idx = n;
      for (int i = 0; i < num; ) {
         SockSetup tmp = dev.sockSetupList.get(i);
         if (sock != null) {
            // Entries are compared by name, not identity, so any setup whose name equals sock's is
            // skipped.
            if (tmp.name.equals(sock.name) == false) {
               strRout[idx] = tmp.name;
               idx++;
            }
         } else {
            strRout[idx] = tmp.name;
            idx++;
         }
         i++;
      }
      return strRout;
   }
   
   // Create only Uart Routing list
   public static String[] getStrRoutUart(Device dev) {
      // Holds UART names only, in the same form and order as the start of the other routing lists.
      int uartNo = DevType.getUartNumber(dev.status.productID);
      String []strRout = new String[uartNo];
      int n = 0;
      
      if (uartNo != 1) {
         for (int i = 0; i < uartNo; i++) {
            strRout[n] = new String("uart" + (i + 1));
            n++;
         }
      } else {
         strRout[n] = new String("uart");
         n++;
      }
      return strRout;
   }
   
   // Create Routing list without "log"
   public static String[] getStrRoutNoLog(Device dev) {
      // The size is socket count plus UART count because no log entry is added; one UART and two
      // sockets give "uart" followed by the two socket names.
      int num = dev.sockSetupList.size();
      int uartNo = DevType.getUartNumber(dev.status.productID);
      String[] strRout = new String[num + uartNo];
      int n = 0;

      if (uartNo != 1) {
         for (int i = 0; i < uartNo; i++) {
            strRout[n] = new String("uart" + (i + 1));
            n++;
         }
      } else {
         strRout[n] = new String("uart");
         n++;
      }
      
      int idx = n;
      for (int i = 0; i < num; ) {
         SockSetup tmp = dev.sockSetupList.get(i);
         strRout[idx] = tmp.name;
         idx++;
         i++;
      }
      return strRout;
   }

   // On a disconnect, reconnect up to twice and retry the request
   public static void doGetStatus(final Device dev, final JcmdCB cb) {
      // The request passes 7000 and each reconnect passes 20000. Any state other than a disconnect
      // goes straight to cb; only a disconnect on this first attempt starts the reconnect chain,
      // and the resent request's state is passed on whatever it is.
      dev.doGetStatus("IOTService", 7000, new JcmdCB() {
         @Override
         public void cb(int state, Object obj) {
            if (state == Jcmd.JCMD_ERR_DISCONNECT) {
               System.out.println("Device Disconnected!");
               dev.doConnect("IOTService", 20000, new JcmdCB() {
                  @Override
                  public void cb(int state, Object obj) {
                     // After the first reconnect succeeds, the status request is sent once more
                     // and its result goes to cb unchanged.
                     if (state == Jcmd.JCMD_ERR_SUCCUSS) {
                        dev.doGetStatus("IOTService", 7000, new JcmdCB() {
                           @Override
                           public void cb(int state, Object obj) {
                              if (cb != null) {
                                 cb.cb(state, obj);
                              }
                           }
                        });
                     } else {
                        // A failed first reconnect gets one more connect attempt; if that fails
                        // too, cb receives the failing connect's state and object instead of a
                        // status result.
                        dev.doConnect("IOTService", 20000, new JcmdCB() {
                           @Override
                           public void cb(int state, Object obj) {
                              if (state == Jcmd.JCMD_ERR_SUCCUSS) {
                                 dev.doGetStatus("IOTService", 7000, new JcmdCB() {
                                    @Override
                                    public void cb(int state, Object obj) {
                                       if (cb != null) {
                                          cb.cb(state, obj);
                                       }
                                    }
                                 });
                              } else {
                                 if (cb != null) {
                                    cb.cb(state, obj);
                                 }
                              }
                           }
                        });
                     }
                  }
               });
            } else {
               // cb may be null, in which case the result is dropped, here and on every other
               // path.
               if (cb != null) {
                  cb.cb(state, obj);
               }
            }
         }
      });
   }

   public static void doGetConfig(final Device dev, final JcmdCB cb) {
      // The first try's result goes to a GetConfigFirstTry object built from dev and cb, not to an
      // inline chain as in doGetStatus; the wrappers below follow the same pattern with their own
      // request arguments.
      dev.doGetConfig("IOTService", 7000, new GetConfigFirstTry(dev, cb));
   }
   
   public static void doDelSock(final Device dev, final JcmdCB cb, final String sockName) {
      dev.doDelSock("IOTService", 10000, new DelSockFirstTry(dev, cb, sockName), sockName);
   }
   
   public static void doAddSock(final Device dev, final JcmdCB cb, final SockSetup sock) {
      dev.doAddSock("IOTService", 10000, new SockSetupFirstTryCallback(dev, cb, sock), sock);
   }
   
   public static void doUpdatePortForward(final Device dev, final JcmdCB cb, final Device newDev) {
      dev.doUpdatePortForward("IOTService", 10000, new PortForwardFirstTryCallback(dev, cb, newDev), newDev);
   }
   
   public static void doUpdate(final Device dev, final JcmdCB cb, final Device newDev) {
      dev.doUpdate("IOTService", 10000, new UpdateDevFirstTryCallback(dev, cb, newDev), newDev);
   }
   
   public static void doReload(final Device dev, final JcmdCB cb) {
      // deleteSocket runs before the request is issued, as it also does in doSetConfigXml,
      // doSetConfigScript and doGetConfigScript.
      dev.deleteSocket();
      dev.doReload("IOTService", 10000, new ReloadFirstTryCallback(dev, cb));
   }

   public static void doRestart(final Device dev, final JcmdCB cb) {
      dev.doRestart("IOTService", 10000, new RestartFirstTryCallback(dev, cb));
   }
   
   public static void doFSetting(final Device dev, boolean isSet, final JcmdCB cb) {
      // isSet goes both to the request and to the callback object, and this command passes 20000,
      // twice the value the other update wrappers use.
      dev.doFsetting(isSet, "IOTService", 20000, new FsettingFirstTryCallback(dev, cb, isSet));
   }

   // On a disconnect, reconnect up to twice and retry the request
   public static void doGetConfigXml(final Device dev, final JcmdCB cb, final String fileName) {
      // Same reconnect chain as doGetStatus but passing 10000 for the request; fileName is passed
      // on every resend, so each retry asks for the same file.
      dev.doGetConfigXml("IOTService", 10000, new JcmdCB() {
         @Override
         public void cb(int state, Object obj) {
            if (state == Jcmd.JCMD_ERR_DISCONNECT) {
               dev.doConnect("IOTService", 20000, new JcmdCB() {
                  @Override
                  public void cb(int state, Object obj) {
                     if (state == Jcmd.JCMD_ERR_SUCCUSS) {
                        dev.doGetConfigXml("IOTService", 10000, new JcmdCB() {
                           @Override
                           public void cb(int state, Object obj) {
                              if (cb != null) {
                                 cb.cb(state, obj);
                              }
                           }
                        }, fileName);
                     } else {
                        dev.doConnect("IOTService", 20000, new JcmdCB() {
                           @Override
                           public void cb(int state, Object obj) {
                              if (state == Jcmd.JCMD_ERR_SUCCUSS) {
                                 dev.doGetConfigXml("IOTService", 10000, new JcmdCB() {
                                    @Override
                                    public void cb(int state, Object obj) {
                                       if (cb != null) {
                                          cb.cb(state, obj);
                                       }
                                    }
                                 }, fileName);
                              } else {
                                 // Here cb gets the failed connect's state, not a config result.
                                 if (cb != null) {
                                    cb.cb(state, obj);
                                 }
                              }
                           }
                        });
                     }
                  }
               });
            } else {
               if (cb != null) {
                  cb.cb(state, obj);
               }
            }
         }
      }, fileName);
   }

   public static void doSetConfigXml(final Device dev, final JcmdCB cb, final String fileName) {
      dev.deleteSocket();
      dev.doSetConfigXml("IOTService", 10000, new SetConfigXmlFirstTry(dev, cb, fileName), fileName);
   }
   
   public static void doSetConfigScript(final Device dev, final JcmdCB cb, final String fileName) {
      dev.deleteSocket();
      dev.doSetConfigScript("IOTService", 10000, new SetConfigScriptFirstTry(dev, cb, fileName), fileName);
   }

   public static void doGetConfigScript(final Device dev, final JcmdCB cb) {
      dev.deleteSocket();
      dev.doGetConfigScript("IOTService", 10000, new GetConfigScriptFirstTry(dev, cb));
   }   

   public static void doGetFlashPara(final Device dev, final JcmdCB cb) {
      dev.doGetFlashPara("IOTService", 10000, new GetFlashParaFirstTry(dev, cb));
   }
   
   public static void doSetFlashPara(final Device dev, final JcmdCB cb, final JSONArray paraList) {
      dev.doSetFlashPara("IOTService", 10000, new SetFlashParaFirstTry(dev, cb, paraList), paraList);
   }
   
   public static void doWifiScan(final Device dev, final JcmdCB cb) {
      dev.doWifiScan("IOTService", 10000, new WifiScanFirstTry(dev, cb));
   }
}

/*
 * Holds the program's user-interface text in two languages, plus one switch that chooses which
 * language is shown. Each public constant is a two-element String array. Slot 0 holds the English
 * text and slot 1 the Chinese text, matching LANG_EN and LANG_CN, so reading X[lang] gives the
 * active language's text. setLang turns a language code into that index and stores it in the
 * static field lang. That field is shared by the whole process and starts at 0, so English is
 * active until setLang("CN") runs. Some entries are format patterns with a %s slot rather than
 * finished text.
 */
package main;

public class Lang {
	/*
	 * EN->0,CN->1
	 */
	public static final int LANG_EN = 0;
	public static final int LANG_CN = 1;
	/**
	 * Current language index, held as one static field that any class can read or assign directly.
	 * A change made by setLang is therefore seen by the next X[Lang.lang] read anywhere. Only 0
	 * and 1 are valid indexes. Assigning any other value directly, bypassing setLang, would make
	 * every X[lang] lookup throw ArrayIndexOutOfBoundsException.
	 */
	public static int lang = 0;

	/**
	 * The arrays are declared final, but that fixes only the reference. Their elements can still
	 * be overwritten through the array, which would change the text for every reader. Example:
	 * with lang = 1, AUTOUPGRADE[lang] returns the second element, the Chinese label, and with
	 * lang = 0 it returns "Auto Upgrade".
	 */
	public final static String[] AUTOUPGRADE = { "Auto Upgrade", "自动升级" };
	public final static String[] LAN = { "LAN", "局域网" };
	public final static String[] SCAN = { "Begin", "启动服务" };
	public final static String[] STOP = { "Stop", "停止服务" };
	public final static String[] EDIT = { "Edit", "设备编辑" };
	/**
	 * CONFIG, EDIT and the later DEVICESETTING have the same Chinese slot but different English
	 * text. Callers choose a key by meaning, and one language may legitimately show identical text
	 * for different keys.
	 */
	public final static String[] CONFIG = { "Config", "设备编辑" };
	public final static String[] STATUS = { "Status", "设备状态" };
	public final static String[] VCOM = { "Vircom", "虚拟串口" };
	public final static String[] VPATH = { "VirPath", "虚拟通道" };
	public final static String[] VTHROUGH = { "VirThrough", "透传通道" };
	public final static String[] VCOMSTATUS = { "Vircom Sta.", "虚拟串口状态" };
	public final static String[] ABOUT = { "About", "关于我们" };
	public final static String[] HELP = { "Help", "帮助" };
	public final static String[] SELECT = { "Select", "选择" };
	/**
	 * Labels for device attributes such as serial number, host name, type, MAC and address. Each
	 * entry is an independent array, so reordering these declarations changes nothing at runtime.
	 */
	public final static String[] SN = { "SN", "序号" };
	public final static String[] HOSTNAME = { "HostName", "主机名" };
	public final static String[] DEVTYPE = { "DevType", "设备类型" };
	public final static String[] MAC = { "MAC Address", "MAC地址" };
	public final static String[] DEVICEMAC = { "Device MAC", "设备MAC" };
	public final static String[] UPTIME = { "Up Time", "开机时间" };
	public final static String[] IP = { "IP", "IP地址" };
	public final static String[] POSITION = { "Position", "位置" };
	public final static String[] STATE = { "State", "状态" };
	public final static String[] SWVER = { "SW Ver", "软件版本" };
	/**
	 * Entries such as this one are fully translated in one slot and partly kept in the other. A
	 * lookup returns whichever slot lang selects, with no fallback between the two.
	 */
	public final static String[] EPTOOL = { "I.O.T Service", "I.O.T 服务软件" };
	public final static String[] SYSTEM = { "System", "系统" };
	public final static String[] PRODUCTID = { "Product ID", "设备类型" };
	public final static String[] CUSTOMERID = { "Customer ID", "客户标志" };
	public final static String[] SOFTWAREVER = { "Software Version", "软件版本" };
	public final static String[] FREEMEMORY = { "Total Free Memory", "空闲RAM大小" };
	public final static String[] MAXBLOCKSIZE = { "Max Block Size", "最大RAM块大小" };
	public final static String[] NETWORK = { "Network", "网络" };
	/**
	 * DHCP, DNS, TELNET, IPV6, XON and similar entries repeat the same text in both slots. They
	 * still need two elements, because lookups index by lang either way and a one-element array
	 * would throw when lang is 1.
	 */
	public final static String[] DHCP = { "DHCP", "DHCP" };
	public final static String[] MASK = { "Mask", "子网掩码" };
	public final static String[] ETHWAN = { "Eth Wan", "以太网WAN" };
	public final static String[] PORTFORWARDSETUP = { "Port Forward Setup", "端口映射配置" };
	public final static String[] PORTFORWARDEN = { "Port Forward Enable", "端口映射使能" };
	public final static String[] IPADRESS = { "IP Address", "IP地址" };
	public final static String[] SRCPORT = { "Src Port", "源端口" };
	public final static String[] DESPORT = { "Des Port", "目的端口" };
	public final static String[] GATEWAY = { "Gate Way", "网关" };
	public final static String[] DNS = { "DNS", "DNS" };
	/**
	 * Labels for per-port traffic counters: received, sent and failed, each counted in bytes and
	 * in frames. The six keys pair up by direction and unit.
	 */
	public final static String[] UART = { "UART", "串口" };
	public final static String[] RECVBYTES = { "Recv Bytes", "接收字节数" };
	public final static String[] RECVFRAMES = { "Recv Frames", "接收帧数" };
	public final static String[] SENDBYTES = { "Send Bytes", "发送字节数" };
	public final static String[] SENDFRAMES = { "Send Frames", "发送帧数" };
	public final static String[] FAILBYTES = { "Fail Bytes", "失败字节数" };
	public final static String[] FAILFRAMES = { "Fail Frames", "失败帧数" };
	public final static String[] SOCK = { "SOCKET", "连接" };
	public final static String[] SOCKNAME = { "SOCKET Name", "连接名称" };
	public final static String[] PROTO = { "Protocol", "协议" };
	public final static String[] COMMENTS = { "Comments", "说明" };
	public final static String[] SERVERIP = { "Server IP", "服务器IP" };
	public final static String[] CLIENTIP = { "Client IP", "客户端IP" };
	public final static String[] RELOAD = { "Reload", "恢复出厂设置" };
	public final static String[] RESTART = { "Restart", "重新启动" };
	public final static String[] CONFIRM = { "Confirm", "确认" };
	public final static String[] CANCEL = { "Cancel", "取消" };
	public final static String[] CLOSE = { "Close", "关闭" };
	public final static String[] CLOSING = { "Closing", "正在退出" };
	public final static String[] ADDDEVICE = { "Add Device", "设备添加" };
	public final static String[] ALERT = { "Alert", "警告" };
	public final static String[] INFOMATION = { "Infomation", "提示" };
	/**
	 * A complete sentence rather than a short label, so it is suited to a message dialog. Both
	 * slots end with their own sentence punctuation.
	 */
	public final static String[] CONFIGOKRST = { "Config OK! And Restart Device.", "设置成功！并重启设备。" };
	public final static String[] SETUP = { "Setup", "设置" };

	/**
	 * Serial-line settings: baud rate, data bits, stop bits, parity, flow control and buffer size.
	 * The texts name each field but carry no default values or ranges.
	 */
	public final static String[] USER = { "User", "用户名" };
	public final static String[] PASSWORD = { "Password", "密码" };
	public final static String[] BAUDRATE = { "Baudrate", "波特率" };
	public final static String[] DATABITS = { "Data Bits", "数据位" };
	public final static String[] STOPBITS = { "Stop Bits", "停止位" };
	public final static String[] PARITY = { "Parity", "校验位" };
	public final static String[] FLOWCTRL = { "Flow Control", "流控" };
	public final static String[] BUFSIZE = { "Buffer Size", "缓冲区大小" };
	public final static String[] UARTNO = { "UART No", "UART编号" };
	public final static String[] SERVADDR = { "Server Addr", "服务器端地址" };
	public final static String[] ADDRESS = { "Address", "地址" };
	public final static String[] COMMUNICATION = { "Communication", "通讯" };

	/**
	 * Labels for configuration and virtual-path port settings. Several come in Start/End pairs,
	 * such as DEVCFGPORTSTRT and DEVCFGPORTEND, that name the two bounds of one range.
	 */
	public final static String[] DEVCONFIGEN = { "Device Config Enable", "使能设备配置" };
	public final static String[] DEVCFGPORT = { "Device Cfg Port", "设备配置端口" };
	public final static String[] DEVCFGPORTSTRT = { "Device Cfg Port Start", "设备配置起始端口" };
	public final static String[] DEVCFGPORTEND = { "Device Cfg Port End", "设备配置结束端口" };
	public final static String[] VPATHUDPPORT = { "VirPath UDP Port", "虚拟通道UDP端口" };
	public final static String[] VPATHUDPENABLE = { "VirPath UDP Enable", "使能虚拟通道UDP" };
	public final static String[] VPATHTCPENABLE = { "VirPath TCP Enable", "使能虚拟通道TCP" };
	public final static String[] VTHTCPSERVERPORT = { "VTH TCP Server Port", "虚拟通道TCP服务端口" };
	public final static String[] VPATHTCPPORTSTRT = { "VirPath TCP Port Start", "虚拟通道TCP起始端口" };
	public final static String[] VPATHTCPPORTEND = { "VirPath TCP Port End", "虚拟通道TCP结束端口" };
	public final static String[] VCOMPARASYNCH = { "VCOM Parameter Synch", "虚拟串口参数同步" };
	public final static String[] OTHERS = { "Others", "其它" };

	/**
	 * Socket-level labels. KEEPALIVE and TIMEOUT are TCP-specific in the Chinese slot while the
	 * English slot is generic, so the two languages need not word a label the same way.
	 */
	public final static String[] PORT = { "Port", "端口号" };
	public final static String[] SERVPORT = { "Server Port", "服务器端口号" };
	public final static String[] LOCALPORT = { "Local Port", "本地端口号" };
	public final static String[] KEEPALIVE = { "Keep Alive", "TCP保活间隔" };
	public final static String[] TIMEOUT = { "Time Out", "TCP接收超时" };
	public final static String[] ROUT = { "Rout", "连接到" };
	public final static String[] EXPORT = { "Export", "导出设置" };
	public final static String[] IMPORT = { "Import", "导入设置" };
	public final static String[] NEWSOCK = { "New SOCKET", "新建连接" };
	public final static String[] DETAIL = { "Detail", "高级设置" };
	public final static String[] TELNET = { "Telnet", "Telnet" };
	public final static String[] TELNETPORT = { "Telnet Port", "Telnet端口" };
	public final static String[] TELNETECHO = { "Telnet Echo", "Telnet回显" };
	public final static String[] EMBEDDEDWEB = { "Embedded Web", "内嵌网页" };
	public final static String[] WEBPORT = { "Web Port", "内嵌网页端口" };
	public final static String[] IPV6 = { "IPv6", "IPv6" };
	public final static String[] IPV6ADDR = { "IPv6 Address", "IPv6地址" };
	public final static String[] IPV6DHCP = { "IPv6 DHCP", "IPv6 DHCP" };
	public final static String[] SECURITY = { "Security", "数据加密" };
	public final static String[] SECUKEY = { "Security Key", "加密密码" };

	/**
	 * Labels for serial framing options: frame length, frame time, start and end tags, and
	 * software flow control with its Xon/Xoff characters.
	 */
	public final static String[] CONNECTMODE = { "Connect Mode", "连接模式" };
	public final static String[] STOPSERIAL = { "Stop Serial", "断开连接字符串" };
	public final static String[] UARTPROTO = { "UART Protocol", "UART协议" };
	public final static String[] FRAMELEN = { "Frame Length", "帧长" };
	public final static String[] FRAMETIME = { "Frame Time", "成帧时间" };
	public final static String[] TAGEN = { "Tag Enable", "成帧标记" };
	public final static String[] TAGSTART = { "Tag Start", "开始标记" };
	public final static String[] TAGEND = { "Tag End", "结束标记" };
	public final static String[] SWFLOWCTRL = { "SW Flow Control", "软件流控" };
	public final static String[] XON = { "Xon", "Xon" };
	public final static String[] XOFF = { "Xoff", "Xoff" };
	public final static String[] CLIGETIN = { "Cli GetIn", "Cli进入方式" };
	public final static String[] SERIALSTRING = { "Serial-String", "Serial-String" };
	public final static String[] CLIWAITTIME = { "Cli Wait Time", "Cli超时时间" };

	/**
	 * SETUPDETAIL and DETAIL differ in English but share one Chinese slot.
	 */
	public final static String[] SETUPDETAIL = { "Setup Detail", "高级设置" };
	public final static String[] BROADCASTSCAN = { "BroadCast Scan", "全网广播搜索" };
	public final static String[] DEVFASTSETTING = { "Fast Setting", "设备快速配置" };

	public final static String[] BASIC = { "Basic", "基本设置" };
	public final static String[] SOCKDEL = { "SOCKET Del", "删除连接" };
	public final static String[] HTTPSETUP = { "Http Setup", "Http 设置" };

	public final static String[] TYPE = { "Type", "类型" };
	/**
	 * Path, Version, Language, Zone and SoftwareSetting are mixed-case names and must be
	 * referenced exactly as spelled. Java names are case-sensitive, so Language and
	 * SOFTWARESETTING further down are separate fields, even where their text matches.
	 */
	public final static String[] Path = { "Path", "路径" };
	public final static String[] Version = { "Version", "版本" };
	/**
	 * EG is a prefix meant to be followed by example text. Its English slot ends with a space and
	 * its Chinese slot ends with a colon, so the separator belongs to the prefix itself.
	 */
	public final static String[] EG = { "eg. ", "如:" };
	public final static String[] NOWVERV = { "Now is ", "当前版本" };
	public final static String[] Language = { "Language", "语言" };
	public final static String[] UDPSCANPORT = { "UDP Scan Port", "UDP扫描端口" };
	public final static String[] UDPLOCALPORT = { "UDP Local Port", "UDP本地端口" };
	public final static String[] TCPSERVPORT = { "TCP Server Port", "TCP服务端口" };
	public final static String[] Zone = { "Zone", "域名" };
	/**
	 * The unit (ms) is part of the label text in both slots, so switching language keeps the unit
	 * visible.
	 */
	public final static String[] SCANINTERVAL = { "Scan Interval(ms)", "扫描间隔(ms)" };

	public final static String[] SoftwareSetting = { "Software Setting", "软件设置" };

	public final static String[] VCOMModify = { "VCOM Modify", "虚拟串口修改" };
	public final static String[] ADD = { "Add", "添加" };
	public final static String[] DELETE = { "Delete", "删除" };
	public final static String[] DELETESCRIPT = { "Delete Script", "删除脚本" };
	public final static String[] REFRESH = { "Refresh", "刷新列表" };

	public final static String[] DEVTABLEFILTER = { "Device Table Filter", "设备列表过滤" };
	public final static String[] FILTER = { "Filter", "过滤" };
	public final static String[] CLEAR = { "Clear", "清除" };
	public final static String[] DELETESELECTDEV = { "Delete Selected Device", "删除已选设备" };
	public final static String[] MODIFY = { "Modify", "修改" };
	/**
	 * CONNECTED/DISCONNECT and ONLINE/OFFLINE are state pairs. Each pair shares a prefix of
	 * meaning, and the English slot of DISCONNECT describes a state rather than an action;
	 * DODISCONNECT further down is the action label.
	 */
	public final static String[] CONNECTED = { "Connected", "已连接" };
	public final static String[] DISCONNECT = { "Disconnect", "未连接" };
	public final static String[] RTCTIME = { "RTC Time", "实时时间" };
	public final static String[] ONLINE = { "Online", "在线" };
	public final static String[] OFFLINE = { "Offline", "离线" };
	public final static String[] RESCAN = { "Rescan", "重新扫描" };
	public final static String[] OPEN = { "Open", "打开界面" };
	public final static String[] EXIT = { "Exit", "退出程序" };

	public final static String[] NTPSERVER = { "NTP Server", "NTP服务器" };
	public final static String[] NTPPORT = { "NTP Port", "NTP端口" };
	public final static String[] NTPGMT = { "NTP GMT", "NTP时区" };
	public final static String[] VPNSERVER = { "VPN Server", "VPN服务器" };
	public final static String[] LOCAL = { "Local", "本地" };
	public final static String[] REMOTE = { "Remote", "远程" };

	public final static String[] REMOTEACCESS = { "Remote Access", "远程连接" };
	public final static String[] REMOTEACCESSENABLE = { "Remote Access Enable", "使能远程连接" };
	public final static String[] SOCKTYPE = { "Socket Type", "连接类型" };
	public final static String[] SERIALPORT = { "Serial Port", "串口设备" };
	public final static String[] SOCKETPORT = { "Socket Port", "连接端口号" };

	/**
	 * CLOSETOTRAY and MINTOTRAY are separate keys with different text. The English slot of this
	 * one speaks of startup, which is why the two are not interchangeable.
	 */
	public final static String[] CLOSETOTRAY = { "Start up to Tray", "启动时最小化到托盘" };
	public final static String[] UPGRADETOOL = { "Upgrade Tool", "升级工具" };

	public final static String[] MANAGEMENT = { "Management", "管理" };
	public final static String[] STARTSCAN = { "Start Scan", "开始扫描" };
	public final static String[] STOPSCAN = { "Stop Scan", "停止扫描" };
	public final static String[] START = { "Start", "开始" };
	public final static String[] EPORTSETTING = { "EPort Config", "EPort配置" };
	public final static String[] EPORTSTATUS = { "EPort Status", "EPort状态" };
	public final static String[] SOFTWARESETTING = { "Software Setting", "软件设置" };
	public final static String[] ABOUTUS = { "About Us", "关于我们" };
	public final static String[] DEFAULTSETTING = { "Default Setting", "恢复设置" };
	public final static String[] LANGUAGE = { "Language", "语言" };

	public final static String[] BROADCASTSEARCH = { "Broadcast Search", "全广播搜索" };
	public final static String[] BEGINSERVICE = { "Begin Service", "启动服务" };
	public final static String[] STOPSSERVICE = { "Stop Service", "停止服务" };
	public final static String[] DEVICESETTING = { "Device Setting", "设备编辑" };
	public final static String[] DEVICESSTATUS = { "Device Status", "设备状态" };
	public final static String[] VIRCOM = { "Vircom", "虚拟串口" };
	public final static String[] SETTING = { "Setting", "设置" };
	public final static String[] VCOMSETUP = { "VirPath Setup", "虚拟通道设置" };
	public final static String[] VCOMLIST = { "VirPath List", "虚拟通道列表" };

	public final static String[] MODE = { "Mode", "模式" };

	/**
	 * Wireless labels. STASSID/STAKEY and APSSID/APKEY form two parallel name/key pairs, one for
	 * each mode.
	 */
	public final static String[] RSSI = { "RSSI", "信号强度" };
	public final static String[] SSID = { "SSID", "无线名称" };
	public final static String[] KEY = { "Key", "无线密码" };
	public final static String[] STASSID = { "STA SSID", "STA无线名称" };
	public final static String[] APSSID = { "AP SSID", "AP无线名称" };
	public final static String[] APKEY = { "AP Key", "AP无线密码" };
	public final static String[] STAKEY = { "STA Key", "STA无线密码" };
	public final static String[] WIFISCAN = { "Scan", "扫描" };
	public final static String[] CHANNEL = { "Channel", "信道" };
	public final static String[] HASKEY = { "Has Key", "是否加密" };
	public final static String[] YES = { "Yes", "是" };
	public final static String[] NO = { "No", "否" };
	public final static String[] NETWORKMODE = { "Network Mode", "网络模式" };
	public final static String[] COPYDEVICEMAC = { "Copy Device MAC", "复制MAC到剪切板" };
	public final static String[] MOBILENETWORD = { "Mobile Netword", "移动网络" };
	/**
	 * Firmware and upgrade labels. The *FILENAME keys each name one file kind: application, web,
	 * configuration or script. These pair with the UPGRADEAPP, UPGRADEWEB, UPGRADECFG and
	 * UPGRADESCRIPT labels below.
	 */
	public final static String[] FIRMWAREUPLOAD = { "Firmware Upload", "升级文件上传" };
	public final static String[] FIRMWARELIST = { "Firmware List", "升级文件列表" };
	public final static String[] FIRMWAREVERSION = { "Firmware Ver", "升级固件版本" };
	public final static String[] APPFILENAME = { "APP FileName", "升级程序文件名" };
	public final static String[] WEBFILENAME = { "WEB FileName", "网页文件名" };
	public final static String[] CFGFILENAME = { "Cfg FileName", "配置文件名" };
	public final static String[] SCRIPTFILENAME = { "Script FileName", "脚本文件名" };
	public final static String[] PRODUCTTYPE = { "Product Type", "产品型号" };
	public final static String[] FIRMWARETYPE = { "Firmware Type", "文件类型" };
	public final static String[] FILENAME = { "File Name", "文件名" };
	public final static String[] APPLICATION = { "Application", "应用程序" };
	public final static String[] WEBPAGE = { "Web Page", "网页文件" };
	public final static String[] NEWVERSION = { "New Ver", "新版本" };

	public final static String[] UPGRADESELECTED = { "Upgrade Firmware Selected", "升级选择设备的程序" };
	public final static String[] UPGRADEALL = { "Upgrade Firmware All", "升级所有设备的程序" };
	public final static String[] UPGRADEWEBSELECTED = { "Upgrade Web Selected", "升级选择设备的网页" };
	public final static String[] UPGRADING = { "Upgrading", "升级中" };
	public final static String[] UPGRADINGWEB = { "Web Upgrading", "升级网页中" };
	public final static String[] HEARTBEAT = { "HeartBeat", "心跳使能" };
	public final static String[] HEARTBEATSERIAL = { "HeartBeat Serial", "心跳数据" };
	public final static String[] UPGRADEAPP = { "Upgrad APP", "固件升级" };
	public final static String[] UPGRADEWEB = { "Upgrad Web", "网页升级" };
	public final static String[] UPGRADECFG = { "Upgrad Cfg", "配置升级" };
	public final static String[] UPGRADESCRIPT = { "Upgrad Script", "脚本升级" };

	/**
	 * From here on most entries are alert and confirmation messages, full sentences ending in
	 * punctuation, rather than short field labels.
	 */
	public final static String[] ALERTERROR = { "Error Input", "输入错误" };
	public final static String[] ALERTCONFIRM = { "Please Confirm", "请确认" };
	public final static String[] SOFTWAREDEFAULT = { "Default Software Setting?", "恢复软件设置为默认值？" };
	public final static String[] ALERTRESTART = { "Do you want to do Restart?", "是否重启？" };
	public final static String[] ALERTRELOAD = { "Do you want to do Reload?", "是否恢复出厂设置？" };
	public final static String[] ALERTDOCONFIG = { "To Change Configuration?", "是否更新设置？" };
	public final static String[] ALERTINPUTSOCKNAME = { "Please input SOCKET name!", "请输入连接名称！" };
	/**
	 * The text contains escaped quotes (\"), which appear as literal quote characters when shown.
	 * The initializer continues on the next line but is still one two-element array.
	 */
	public final static String[] ALERTERRORTLS = { "SOCK must be TCP-Client when secu is \"TLS\"!",
			"加密为\"TLS\"时，连接协议必须是\"TCP-Client\"！" };
	/**
	 * This and the next two entries each contain one %s in both slots, so the chosen slot has to
	 * go through a formatter such as String.format with one argument. Example:
	 * String.format(ALERTSAMESOCKNAME[0], "tcp1") gives "SOCKET Name tcp1 is existed!". Shown
	 * unformatted, the literal %s would appear.
	 */
	public final static String[] ALERTNEWSOCK = { "Do you want to new SOCKET:%s!", "是否新建连接:%s!" };
	public final static String[] ALERTFORBIDSOCKNAME = { "SOCKET Name can not be %s!", "连接名称不能为%s！" };
	public final static String[] ALERTSAMESOCKNAME = { "SOCKET Name %s is existed!", "连接名称%s已存在！" };
	public final static String[] ALERTCONNECTERROR = { "Connect EPort ERROR!", "连接EPort出错！" };
	public final static String[] ALERTDOAGAIN = { "Please do it again!", "请重新连接！" };
	public final static String[] ALERTCONNTIMEOUT = { "Connect Timeout!", "连接超时！" };
	public final static String[] ALERTCONNFAILED = { "Connect Failed!", "连接失败！" };
	/**
	 * Another single-%s pattern. Both slots keep the same number of placeholders, so one argument
	 * list works whichever language is active.
	 */
	public final static String[] ALERTSOCKDEL = { "Do you want to delete SOCKET %s!", "是否删除连接 %s！" };
	public final static String[] ALERTEXPORTOK = { "Export finished!", "配置导出完成！" };
	public final static String[] ALERTEXPORTFAIL = { "Export failed!", "配置导出失败！" };
	/**
	 * Single-%s pattern meant to receive a file name. The confirmation text only asks the
	 * question; these arrays contain no logic to act on the answer.
	 */
	public final static String[] ALERTIMPORTCONFIRM = { "To update EPort with file: %s?", "是否更新EPort配置为: %s?" };
	public final static String[] ALERTIMPORTFINISHED = { "Import finished. EPort will restart...", "导入完成，模块正在重启..." };

	public final static String[] HIFLYING = { "Example Devices Ltd.", "示例设备有限公司" };
	public final static String[] HIFLYINGURL = { "www.vendor.example", "www.vendor.example" };
	/**
	 * Single-%s pattern. ALERTLOCALPORT, IOTSERVICEALARM and DEVICEOFFLINE below follow the same
	 * one-argument form.
	 */
	public final static String[] ALERTDEVICETIMEOUT = { "Device(%s) is timeout!", "设备(%s)已超时！" };
	public final static String[] ALERTTOEXIT = { "Do you want to exit!", "是否退出程序！" };

	public final static String[] MINTOTRAY = { "Minimize to Tray", "最小化到托盘" };
	/**
	 * Here the %s sits in different positions in the two slots. String.format fills it wherever it
	 * appears, so one call with one argument still works for either language.
	 */
	public final static String[] ALERTLOCALPORT = { "Local port is not available, see %s!", "本地端口已被 %s 占用!" };
	public final static String[] ALERTADDVCOMFAILED = { "Add Vcom Failed!", "虚拟串口创建失败!" };
	public final static String[] ALERTREMOVEVCOMFAILED = { "Remove Vcom Failed!", "虚拟串口删除失败!" };
	public final static String[] ALERTINPUTUDPPORT = { "Please input Port!", "请输入端口号!" };
	public final static String[] ALERTSETFAILED = { "Set failed!", "设置失败!" };
	public final static String[] SETSUCCESS = { "Set Success!", "设置成功!" };
	public final static String[] FSETUPDATE = { "F-Set Update", "设置默认参数" };
	public final static String[] FSETCLEAR = { "F-Set Clear", "清除默认参数" };

	public final static String[] ALERTVERSION = { "Please input Version!", "请输入版本号！" };
	public final static String[] ALERTWRONGVERSION = { "Wrong Version or FileName!", "版本号或文件名错误！" };
	public final static String[] ALERTFILENAME = { "Please input filename!", "请输入文件名！" };
	public final static String[] ALERTSELECTDEV = { "Please select a device!", "请选择设备！" };

	/**
	 * Multi-line initializers like this one still hold exactly two elements, with the Chinese
	 * string on the continuation line.
	 */
	public final static String[] CONFIRMUPGRADESELECTFW = { "Confirm to upgrade Select device's Firmware!",
			"确认升级选择设备的程序!" };
	public final static String[] CONFIRMUPGRADEALLFW = { "Confirm to upgrade All devices' Firmware!", "确认升级所有设备的程序!" };
	public final static String[] CONFIRMUPGRADESELECTWEB = { "Confirm to upgrade Select device's Web Page!",
			"确认升级选择设备的网页!" };

	public final static String[] ALERTDEVISUPGRADEING = { "Device is upgrading!", "设备正在升级中！" };

	public final static String[] REMOTEACCESSDISABLED = { "Remote Access is disabled", "远程功能已禁止" };
	public final static String[] TOENABLEREMOTEACCESS = { "Do you want to enable Remote Access?", "是否需要使能远程功能？" };

	public final static String[] SETREMOTEACCESSINFO = { "Set Remote Access Information", "设置服务器信息" };
	public final static String[] SERVICEID = { "Service Id", "服务器标志" };
	public final static String[] SERVICENAME = { "Service Name", "服务器名称" };
	public final static String[] ALERTINPUTSERVICEID = { "Please input Service ID!", "请输入服务器标志！" };
	public final static String[] ALERTSOFTWAREUPDATE = { "Software Setting updated, to reopen Application!",
			"软件设置更新，需要重启软件！" };
	public final static String[] ALERTRUNASADMINISTRATOR = { "Please run the program with administrator privileges",
			"请用管理员权限运行程序！" };
	public final static String[] ALERTSCRIPTUPDATE = { "Script updated!To Restart?", "脚本更新完成！重启模块？" };
	public final static String[] ALERTSCRIPTUPDATEFAILED = { "Script updated failed!", "脚本更新失败！" };
	public final static String[] ALERTSCRIPTDELETE = { "Script delete!To Restart?", "脚本删除完成！重启模块？" };
	public final static String[] ALERTSCRIPTDELETEFAILED = { "Script delete failed!", "脚本删除失败！" };
	public final static String[] ALERTSCRIPTLOAD = { "Load Script Finished!", "读取脚本完成！" };
	public final static String[] ALERTSCRIPTLOADFAILED = { "Load Script Failed!", "读取脚本失败！" };
	public final static String[] ALERTHASNOSCRIPT = { "Device has no Script!", "设备没有脚本！" };

	/**
	 * The placeholder comes after a fixed "ServId=" prefix in both slots. A call such as
	 * String.format(IOTSERVICEALARM[lang], id) appends the id right after it.
	 */
	public final static String[] IOTSERVICEALARM = { "IOTService Alarm, ServId=%s", "IOTService告警, ServId=%s" };
	public final static String[] IOTBRIDGEUNCONNECT = {
			"DalnoVel unconnected! Please check for internet connection of IOTService!!",
			"IOTBridge断开连接！请检查IOTService的Internet网连接是否正常！！" };
	/**
	 * Single-%s pattern. Its wording matches ALERTDEVICETIMEOUT, so both take the same kind of
	 * argument.
	 */
	public final static String[] DEVICEOFFLINE = { "Device (%s) is offline!", "设备(%s)已离线！" };
	public final static String[] SERVCONNECTED = { "Connected", "已连接服务器" };
	public final static String[] SERVDISCONNECT = { "Disconnected", "未连接服务器" };

	/**
	 * Labels for mail alerting: enable flag, SMTP address and port, account, password and
	 * recipient list.
	 */
	public final static String[] EMAILALARM = { "EMail Alarm", "邮件告警通知" };
	public final static String[] EMAILALARMENABLE = { "EMail Alarm Enable", "邮件告警通知使能" };
	public final static String[] SMTPADDR = { "SMTP Address", "SMTP地址" };
	public final static String[] SMTPPORT = { "SMTP Port", "SMTP端口" };
	public final static String[] EMAILACCOUNT = { "EMail Account", "邮箱用户名" };
	public final static String[] EMAILPASSWORD = { "EMail Password", "邮箱密码" };
	/**
	 * The label itself carries an example showing that entries in the recipient list are separated
	 * by semicolons. Both slots carry the same example.
	 */
	public final static String[] EMAILSENDLIST = { "EMail Send List (eg. a@a.com;b@b.com)", "邮件通知列表(如:a@a.com;b@b.com)" };

	public final static String[] EDITHISPARA = { "Edit Script", "编辑脚本" };
	public final static String[] READDEV = { "Read Script Para", "读取脚本参数" };
	public final static String[] READFILE = { "Load Script", "读取脚本" };
	public final static String[] SAVEFILE = { "Update Script", "更新脚本" };
	public final static String[] ADDPARA = { "Add Script Para", "添加脚本参数" };
	public final static String[] HISPARA = { "His Para", "脚本参数" };
	public final static String[] CONNECTSETUP = { "Connect Setup", "连接设置" };
	public final static String[] DEVICESETUP = { "Device Setup", "设备设置" };

	/**
	 * Labels for digital and analog I/O readings, counting and unit conversion. FOMULA, MAX and
	 * MIN name parts of one conversion, and UNIT and CONVERTUNIT give the units before and after
	 * it.
	 */
	public final static String[] DICOUNT = { "DI Count", "DI 计数" };
	public final static String[] AIINPUT = { "AI Input", "模拟量输入" };
	public final static String[] READMANUAL = { "Manually", "手动读取" };
	public final static String[] DIINPUT = { "DI Input", "数字量输入" };
	/**
	 * In the English slot PLUSE and MINUS are bare symbols, while the Chinese slot uses words. The
	 * same holds for the ALL variants that follow.
	 */
	public final static String[] PLUSE = { "+", "正" };
	public final static String[] MINUS = { "-", "反" };
	public final static String[] ALLPLUSE = { "All +", "全正" };
	public final static String[] ALLMINUS = { "All -", "全反" };
	public final static String[] AUTOREPORT = { "Auto Report", "自动上报" };
	public final static String[] AUTOREFRESH = { "Auto Refresh", "自动刷新" };
	public final static String[] RELAY = { "Relay", "继电器控制" };
	public final static String[] INPUTPORT = { "Port No.", "输入端口" };
	public final static String[] INITDATA = { "Initiate", "输入初始值" };
	public final static String[] READDATA = { "Read Data", "显示当前值" };
	public final static String[] COUNT = { "Count", "显示计数值" };
	public final static String[] UNITTIME = { "Unit Time", "单位时间" };
	public final static String[] FREQUENCY = { "Frequency", "频率" };
	public final static String[] UNIT = { "Unit", "单位" };
	public final static String[] CONVERTED = { "Converted", "转换后数值" };
	public final static String[] CONVERTUNIT = { "Unit Conv.", "转换后单位" };
	public final static String[] MAX = { "MAX", "最大值" };
	public final static String[] MIN = { "MIN", "最小值" };
	public final static String[] FOMULA = { "Fomula", "公式" };
	public final static String[] S = { "s", "秒" };
	public final static String[] REFRESHINTER = { "Refresh Inteval", "刷新间隔" };

	/**
	 * CONNECT and DODISCONNECT are the action pair. DISCONNECT above is the state label, so the
	 * two must not be swapped.
	 */
	public final static String[] CONNECT = { "Connect", "连接" };
	public final static String[] DODISCONNECT = { "DisConnect", "断开连接" };

	public final static String[] DEVID = { "Device ID", "设备ID" };

	public final static String[] IOCONTROL = { "IO Ctrl", "IO控制" };
	public final static String[] COMPORT = { "COM Port", "COM断开" };

	public final static String[] SETDEVMAC = { "Set Mac Addr", "设置MAC地址" };

	/**
	 * Compares the code with String.equals, which is case-sensitive. "EN" sets lang to 0 and "CN"
	 * sets it to 1. Any other string, such as "en" or "FR", matches neither branch and leaves lang
	 * unchanged, with no return value or exception to signal that. Passing null throws
	 * NullPointerException at l.equals. Example: after setLang("CN"), SCAN[lang] yields the
	 * Chinese slot, and a later setLang("XX") keeps it there.
	 */
	public static void setLang(String l) {
		// The two codes differ, so the order of the checks does not affect the result. Each call
		// sets lang at most once.
		if (l.equals("EN"))
			lang = LANG_EN;
		else if (l.equals("CN"))
			lang = LANG_CN;
	}
}

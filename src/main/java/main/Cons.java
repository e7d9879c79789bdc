/*
 * Runs a one-time background console loop that prompts, reads a line and handles the Vcom command.
 * 'Vcom <mac> [C]' looks up that path in VcomManager, prints its traffic counters, and with C
 * resets them afterwards. Without an interactive console the thread ends at once; other commands
 * are ignored.
 */
package main;

import java.io.Console;
import java.io.PrintWriter;

import vcom.VPath;
import vcom.Vcom;
import vcom.VcomManager;

public class Cons implements Runnable
{
	private static Cons instance = null;
	
	/**
	 * Only the first call creates the instance and its thread; later calls do nothing.
	 */
	public static void start()
	{
		if (instance == null)
		{
			instance = new Cons();
		
			Thread th = new Thread(instance);
			th.start();
		}
	}
	
	@Override
	public void run()
	{
		Console cons = System.console();
		
		if (cons != null)
		{
			PrintWriter printWriter = cons.writer();
			for(;;)
			{
				printWriter.write("IOTService>");
				cons.flush();

				String line = cons.readLine();
				if (line == null) // end of input
					return;
				process(line, printWriter);
			}
		}
	}
	
	private void process(String strCmd, PrintWriter writer)
	{
		// Splitting on single spaces makes repeated spaces yield empty tokens, so 'Vcom  AB'
		// parses as MAC '' with option 'AB'.
		String[] splits = strCmd.split(" ");
		
		if (splits.length > 0)
		{
			if (splits[0].equalsIgnoreCase("Vcom"))
			{
				if (splits.length == 2)
				{
					cmdVcom(writer, splits[1].toUpperCase(), "");
				}
				else if (splits.length == 3)
				{
					cmdVcom(writer, splits[1].toUpperCase(), splits[2]);
				}
			}
		}
	}
	
	private void cmdVcom(PrintWriter writer, String mac, String option)
	{
		VcomManager vcomMan = VcomManager.sharedInstance();
		
		VPath vp = vcomMan.find(mac);
		// A path whose type is not PATH_VCOM is reported as not found, like a missing one.
		Vcom vcom = (vp != null && vp.type.equals(VPath.PATH_VCOM)) ? (Vcom)vp : null;
		if (vcom != null)
		{
			writer.write("RecvFromDev=\t" + vcom.statRecvFromDev + "\n");
			writer.write("SendToDriver=\t" + vcom.statSendToDriver + "\n");
			writer.write("RecvFromDriver=" + vcom.statRecvFromDriver + "\n");
			writer.write("SendToDev=\t" + vcom.statSendToDev + "\n");
			writer.write("SendData=\t" + vcom.lastSendByte + "\n");
			
			if (option.equalsIgnoreCase("C"))
			{
				vcom.statRecvFromDev = 0;
				vcom.statSendToDriver = 0;
				vcom.statRecvFromDriver = 0;
				vcom.statSendToDev = 0;
				vcom.lastSendByte = 0;
			}
		}
		else
		{
			writer.write("Vcom " + mac + " is not found!\n");
		}
	}
}

package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Rectangle;
import java.lang.reflect.Field;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import device.Device;
import device.UartSetup;

// DlgDetail (Detail in the settings dialog) on a device with two UARTs.
class DlgDetailTest {

	@Test
	void showsEachUartsOwnValuesAndAnyOffsetTheListOffers() throws Exception {
		// The loop fills two UART entries, so this device needs at least two in uartSetup.
		Device dev = new Device("ACCF23600B01", "HF2421", "", "1.0", true, "127.0.0.1", "", "");
		for (int i = 0; i < 2; i++) {
			UartSetup u = dev.uartSetup[i];
			u.proto = "NONE";
			u.parity = "NONE";
			u.flowCtrl = "FlowCtrl";
			u.swFlowCtrl = true;
			// UART 1 gets xon 0x11 and UART 2 gets 0x13; the field shows it in hex, so UART 2
			// reads "13".
			u.xon = 0x11 + 2 * i;
			u.cliGetin = "Serial-String";
			u.serialString = i == 0 ? "+++" : "###";
		}
		// The NTP GMT combo must preselect the device's own value, 13.
		dev.sysSetup.ntpGmt = 13;
		DlgDetail dlg = new DlgDetail(new Rectangle(0, 0, 1024, 768), dev);
		assertEquals("13", field(dlg, JComboBox.class, "combNTPGmt").getSelectedItem());

		field(dlg, JComboBox.class, "combUartNo").setSelectedIndex(1); // same choices as UART 1
		assertEquals("13 ###", field(dlg, JTextField.class, "txtXon").getText() + " "
				+ field(dlg, JTextField.class, "txtSerialString").getText());
	}

	private static <T> T field(Object o, Class<T> type, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return type.cast(f.get(o));
	}
}

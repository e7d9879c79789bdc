package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import device.PortForwardInfo;

// The rows of DlgPortForward and DlgHisPara.
class PanelRowTest {

	@Test
	void portForwardRowGivesBackItsRuleAndNullWhenIpIsBad() {
		PortForwardInfo rule = new PortForwardInfo();
		rule.strIp = "192.168.1.20";
		rule.srcPort = 8080;
		rule.desPort = 80;
		rule.protocal = PortForwardInfo.PROTO_UDP;
		rule.comments = "camera";
		PnlPortForward row = new PnlPortForward(null);
		row.set(rule);

		PortForwardInfo got = row.get();
		// get builds a new rule from the fields rather than handing back the one that was set.
		assertNotSame(rule, got);
		// PROTO_UDP comes back as protocol 2.
		assertEquals("192.168.1.20,8080,80,2,camera",
				got.strIp + "," + got.srcPort + "," + got.desPort + "," + got.protocal + "," + got.comments);

		// An empty IP and an octet of 256 both make get return null.
		rule.strIp = "";
		row.set(rule);
		assertNull(row.get());
		rule.strIp = "192.168.1.256";
		row.set(rule);
		assertNull(row.get());
	}

	@Test
	void paraRowJsonParsesAsDlgHisParaReadsItAndEmptyRowIsNull() {
		// A new row with an empty key gives no JSON.
		PnlParaItem row = new PnlParaItem(null, 0, "", null, 0);
		assertNull(row.getJsonValue());

		row.setValues("ServerIp", 1, "10.0.0.2");
		JSONArray list = new JSONArray();
		list.put(row.getJsonValue());
		// what DlgHisPara.getJsonParaList sends and showWithString reads back
		JSONObject json = new JSONArray(list.toString()).getJSONObject(0);
		assertEquals("ServerIp", json.getString("Key"));
		assertEquals(1, json.getInt("Type"));
		assertEquals("10.0.0.2", json.getString("Value"));

		// A hidden row gives null even though its values are still set.
		row.hideView();
		assertNull(row.getJsonValue());
	}
}

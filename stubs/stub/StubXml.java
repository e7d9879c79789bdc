/*
 * Stand-in for the Wi-Fi module (part of stub.DeviceStub): its configuration as XML, for the export (10007) and the
 * import (10009): <Config Type MAC><SYS>..</SYS><UART UartID="n">..</UART><SOCK>..</SOCK>..</Config>, one element
 * per Jcmd key. On import a value takes the type of the same key in the defaults (numbers stay numbers).
 */
package stub;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import util.EUtil;

class StubXml {
	static String toXml(StubDevice d) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("Config");
		root.setAttribute("Type", d.type);
		root.setAttribute("MAC", d.mac);
		doc.appendChild(root);
		root.appendChild(xmlGroup(doc, "SYS", d.sys));
		for (int i = 0; i < d.uartNum; i++)
			((Element) root.appendChild(xmlGroup(doc, "UART", d.uart[i]))).setAttribute("UartID", "" + i);
		for (JSONObject k : d.socks)
			root.appendChild(xmlGroup(doc, "SOCK", k));
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(doc), new StreamResult(w));
		// keep CR in values (HTTP heads): a parser folds a raw CR LF into LF
		return w.toString().replace("\r", "&#13;");
	}

	private static Element xmlGroup(Document doc, String tag, JSONObject o) {
		Element g = doc.createElement(tag);
		for (String key : new java.util.TreeSet<>(o.keySet())) {
			Element e = doc.createElement(key);
			e.setTextContent(String.valueOf(o.get(key)));
			g.appendChild(e);
		}
		return g;
	}

	// Values take the type of the same key in the defaults (numbers stay numbers)
	private static JSONObject xmlValues(Element g, JSONObject into) {
		NodeList nl = g.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			String key = n.getNodeName(), v = n.getTextContent();
			Object old = into.opt(key);
			boolean num = old instanceof Number || (old == null && v.matches("-?\\d{1,9}"));
			into.put(key, num ? (Object) Integer.valueOf(v.trim()) : v);
		}
		return into;
	}

	static void fromXml(StubDevice d, String xml) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new InputSource(new StringReader(xml.trim())));
		Element root = doc.getDocumentElement();
		JSONObject newSys = d.sysDefaults();
		JSONObject[] newUart = new JSONObject[d.uartNum];
		ArrayList<JSONObject> newSocks = new ArrayList<>();
		NodeList nl = root.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element g = (Element) nl.item(i);
			if (g.getTagName().equals("SYS")) {
				xmlValues(g, newSys);
			} else if (g.getTagName().equals("UART")) {
				int no = EUtil.strToInt(g.getAttribute("UartID"));
				if (no >= 0 && no < d.uartNum)
					newUart[no] = xmlValues(g, d.uartDefaults());
			} else if (g.getTagName().equals("SOCK")) {
				newSocks.add(xmlValues(g, d.sockDefaults("", 0)));
			}
		}
		for (int i = 0; i < d.uartNum; i++)
			if (newUart[i] == null)
				newUart[i] = d.uartDefaults();
		d.sys = newSys;
		d.uart = newUart;
		d.socks = newSocks;
		d.vcom.update(newSocks);
	}
}

package com.calvodex.erp.start.util;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The HTTP port of the web server, as the HTTP connector (the Connector without SSL) of
 * server.home/conf/server.xml sets it. A changed port takes effect when the server starts again.
 * Port checks answer 0 (usable), 1 (in use) or 3 (not a port number); 2 means server.xml could
 * not be read or written.
 */
public class SDInstallUtil {

	private static Logger logger = Logger.getLogger("ERPLogger");

	/**
	 * The port of the HTTP connector; -1 when server.xml has none or cannot be read.
	 */
	public static int getWebServerPort() {
		try {
			Element connector = getHttpConnector(readServerXml());
			if (connector != null) {
				return Integer.parseInt(connector.getAttribute("port").trim());
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "SDInstallUtil: could not read the web server port", e);
		}
		return -1;
	}

	/**
	 * Sets the port of the HTTP connector, after checking that the port is free; setting the
	 * current port again always succeeds.
	 */
	public static int changeWebServerPort(int port) {
		if (port != getWebServerPort()) {
			int usable = isPortUsable(String.valueOf(port));
			if (usable != 0) {
				return usable;
			}
		}
		try {
			Document document = readServerXml();
			Element connector = getHttpConnector(document);
			if (connector == null) {
				return 2;
			}
			connector.setAttribute("port", String.valueOf(port));
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(getServerXml()));
			return 0;
		} catch (Exception e) {
			logger.log(Level.WARNING, "SDInstallUtil: could not change the web server port", e);
			return 2;
		}
	}

	/**
	 * 3 when port is no number from 1 to 65535, 1 when something listens on it, else 0.
	 */
	public static int isPortUsable(String port) {
		int portNumber;
		try {
			portNumber = Integer.parseInt(port.trim());
		} catch (Exception e) {
			return 3;
		}
		if (portNumber < 1 || portNumber > 65535) {
			return 3;
		}
		try (ServerSocket socket = new ServerSocket()) {
			socket.setReuseAddress(false);
			socket.bind(new InetSocketAddress(portNumber));
			return 0;
		} catch (Exception e) {
			return 1;
		}
	}

	private static File getServerXml() {
		return new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "server.xml");
	}

	private static Document readServerXml() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(getServerXml());
	}

	private static Element getHttpConnector(Document document) {
		NodeList connectors = document.getElementsByTagName("Connector");
		for (int i = 0; i < connectors.getLength(); i++) {
			Element connector = (Element) connectors.item(i);
			boolean ssl = "true".equalsIgnoreCase(connector.getAttribute("SSLEnabled")) || "https".equalsIgnoreCase(connector.getAttribute("scheme"));
			boolean ajp = connector.getAttribute("protocol").toUpperCase().contains("AJP");
			if (!ssl && !ajp) {
				return connector;
			}
		}
		return null;
	}
}

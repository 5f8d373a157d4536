/*
 * Stand-in for the ksoap2 library (not served by Maven Central): writes bodyOut as a SOAP 1.1
 * envelope and reads the text of the reply's first "return" element.
 *
 * Request:  <soap:Envelope xmlns:soap="..."><soap:Body><n:METHOD xmlns:n="NAMESPACE">
 *           <PROP>VALUE</PROP>...</n:METHOD></soap:Body></soap:Envelope>
 *           (VALUE is the escaped String.valueOf(value); a null value is <PROP xsi:nil="true"/>,
 *           with xmlns:xsi then declared on the envelope).
 * Response: the text of the first element named "return" in soap:Body; a soap:Fault there
 *           throws an IOException carrying its faultstring.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SoapSerializationEnvelope {

	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

	public Object bodyOut;

	/** Text of the reply's return element; null until a reply has been read. */
	private String response;

	public SoapSerializationEnvelope(int version) {
	}

	public Object getResponse() {
		return response;
	}

	/** The request document for bodyOut (a SoapObject). */
	public String createRequest() {
		SoapObject body = (SoapObject) bodyOut;
		StringBuilder properties = new StringBuilder();
		boolean hasNil = false;
		for (int i = 0; i < body.propertyNames.size(); i++) {
			String name = body.propertyNames.get(i);
			Object value = body.propertyValues.get(i);
			if (value == null) {
				hasNil = true;
				properties.append('<').append(name).append(" xsi:nil=\"true\"/>");
			} else {
				properties.append('<').append(name).append('>').append(escape(String.valueOf(value)))
						.append("</").append(name).append('>');
			}
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS + "\""
				+ (hasNil ? " xmlns:xsi=\"" + XSI_NS + "\"" : "") + "><soap:Body><n:" + body.name
				+ " xmlns:n=\"" + escape(body.namespace) + "\">" + properties + "</n:" + body.name
				+ "></soap:Body></soap:Envelope>";
	}

	/** Reads a reply; its return text is then what getResponse gives. */
	public void parseResponse(InputStream in) throws IOException {
		Element body;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			body = (Element) factory.newDocumentBuilder().parse(in)
					.getElementsByTagNameNS(SOAP_NS, "Body").item(0);
		} catch (Exception e) {
			throw new IOException("Bad SOAP response: " + e, e);
		}
		if (body == null) {
			throw new IOException("SOAP response has no Body");
		}
		if (body.getElementsByTagNameNS(SOAP_NS, "Fault").getLength() > 0) {
			NodeList fault = body.getElementsByTagNameNS("*", "faultstring");
			throw new IOException("SOAP fault: " + (fault.getLength() > 0 ? fault.item(0).getTextContent() : ""));
		}
		NodeList result = body.getElementsByTagNameNS("*", "return");
		response = result.getLength() > 0 ? result.item(0).getTextContent() : null;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

package com.telrenix.contrast.runtime.agent.plugins.security;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Represents a rule object imported from XML.
 */
public class XmlRule {
	String ruleId;
	XmlTraceEvent[] events;

	/**
	 * Creates a new rule object using the configuration XML file
	 * 
	 * @param configFile
	 *            XML file containing configuration data
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public XmlRule(File configFile) throws IOException,
			ParserConfigurationException, SAXException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// local names are only reported by a namespace-aware parser
		factory.setNamespaceAware(true);
		// external entities and DTDs are not resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder parser = factory.newDocumentBuilder();
		Document xml = parser.parse(configFile);
		Element trace = xml.getDocumentElement();

		// The DOM getAttribute returns an empty string when ruleId is absent.
		ruleId = trace.getAttribute("ruleId");

		// Only the first "events" element is read, found anywhere below the root. It must exist.
		NodeList elements = trace.getElementsByTagName("events").item(0)
				.getChildNodes();

		List<XmlTraceEvent> evs = new ArrayList<XmlTraceEvent>();

		for (int i = 0; i < elements.getLength(); ++i) {
			// Text and whitespace nodes between events are skipped.
			if (elements.item(i) instanceof Element) {
				Element currentElement = (Element) elements.item(i);
				XmlTraceEvent evt = new XmlTraceEvent();

				String elemType = currentElement.getLocalName();
				// getElementsByTagName also searches nested descendants. Each event must contain
				// invoking-call and tracked-call, since item(0) is dereferenced.
				evt.setInvokingCall(currentElement
						.getElementsByTagName("invoking-call").item(0)
						.getTextContent());
				evt.setTrackedCall(currentElement
						.getElementsByTagName("tracked-call").item(0)
						.getTextContent());
				evt.setEventType(currentElement.getAttribute("type"));

				if ("propagation-event".equals(elemType)) {
					// A propagation event must contain a data element.
					evt.setData(currentElement.getElementsByTagName("data")
							.item(0).getTextContent());
				} else if ("method-event".equals(elemType)) {
					// method events have no "data", so it is set to empty
					// rather than null
					evt.setData("");
				}

				evs.add(evt);
			}
		}

		this.events = evs.toArray(new XmlTraceEvent[evs.size()]);
	}

	public XmlTraceEvent[] getEvents() {
		return events;
	}

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;

	}

	@SuppressWarnings("unused")
	private XmlRule() {

	};

}

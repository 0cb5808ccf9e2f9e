/*
 * Two handlers that parse the raw request body as XML and write back the root element's text
 * content; they differ only in how the factory is configured before a builder is made.
 */
package example.spring;

import java.io.InputStream;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Parses the request body with a DocumentBuilderFactory left at its defaults, so external entities are resolved
 * (XXE, on purpose); /xml-safe refuses DOCTYPEs.
 */
@Controller
public class XmlController {

	@RequestMapping("/xml")
	public void parse(InputStream body, Writer out) throws Exception {
		out.write(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(body).getDocumentElement().getTextContent());
	}

	/** The same with DOCTYPEs refused, which is safe. */
	@RequestMapping("/xml-safe")
	public void parseSafe(InputStream body, Writer out) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// The feature must be set on the factory before newDocumentBuilder, because a builder
		// takes its settings from the factory when it is created; a body with a DOCTYPE then fails
		// to parse.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		out.write(factory.newDocumentBuilder().parse(body).getDocumentElement().getTextContent());
	}
}

// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.dataexch.xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

// Writes DOM nodes as XML text and reads them back.
public class PmxSerializer<T> {

	public QName createQName(T value) {
		Node node = value instanceof Document ? ((Document) value).getDocumentElement() : (Node) value;
		return new QName(node.getNamespaceURI(), node.getLocalName());
	}

	/** The node as XML text, without an XML declaration; outputProperties may be null. */
	public String serialize(Properties outputProperties, T value) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			if (outputProperties != null) {
				transformer.setOutputProperties(outputProperties);
			}
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource((Node) value), new StreamResult(out));
			return out.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The document element of the XML text. */
	public Object deserializeNode(String xml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}
}

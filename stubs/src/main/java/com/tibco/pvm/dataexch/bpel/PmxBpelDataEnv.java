// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.dataexch.bpel;

import com.tibco.pvm.dataexch.xml.PmxDataMessageTypes;
import com.tibco.pvm.dataexch.xml.PmxSerializer;

import java.util.Properties;

import javax.xml.transform.OutputKeys;

import org.w3c.dom.Node;

// The data environment: XML values are DOM nodes.
public class PmxBpelDataEnv {

	private final PmxSerializer<Object> serializer = new PmxSerializer<Object>();

	public PmxDataMessageTypes isNode(Object value) {
		return value instanceof Node ? PmxDataMessageTypes.NODE : null;
	}

	public String serializeNode(Object node, boolean indent) {
		Properties properties = new Properties();
		properties.setProperty(OutputKeys.INDENT, indent ? "yes" : "no");
		return serializer.serialize(properties, node);
	}

	public PmxSerializer<Object> getSerializerByType(PmxDataMessageTypes type) {
		return serializer;
	}

	public PmxSerializer<Object> getDefaultSerializer() {
		return serializer;
	}
}

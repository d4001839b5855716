/*
 * Wraps a DOM Document and writes it as XML text on each toString call, through the default
 * identity Transformer.
 */
package com.quaradex.sit.atf.common.xml;

import java.io.StringWriter;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * A parsed XML document; toString writes it back as XML text.
 */
public class XML {

	private Document document;

	public XML(Document document) {
		this.document = document;
	}

	@Override
	public String toString() {
		try {
			StringWriter writer = new StringWriter();
			// A new factory and transformer are made on every call, and any failure becomes an
			// unchecked IllegalStateException.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new IllegalStateException("Error writing xml", e);
		}
	}

}

package com.quaradex.sit.atf.common.xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Parses XML with the JDK's DOM parser. Malformed XML gives IllegalArgumentException with the
 * parser's error as its cause.
 */
public class XMLFactory {

	private XMLFactory() {
	}

	public static Element buildElement(InputStream is) {
		return parse(is).getDocumentElement();
	}

	public static XML build(byte[] bytes) {
		return new XML(parse(new ByteArrayInputStream(bytes)));
	}

	private static Document parse(InputStream is) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
		} catch (Exception e) {
			throw new IllegalArgumentException("Could not parse xml", e);
		}
	}

}

/*
 * Stands in for both parse overloads of android.util.Xml under Robolectric: each wraps its input
 * in an InputSource and hands it to one private method. That method makes a namespace-aware reader
 * from the default SAXParserFactory and streams the events to the handler.
 */
package fr.alnelin;

import android.util.Xml;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The host's part: Robolectric has no native Expat library for android.util.Xml's SAX parsing, so
 * the JDK's namespace-aware SAX parser does that work here.
 */
@Implements(Xml.class)
public class ShadowXml {

	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws Exception {
		InputSource source = new InputSource(in);
		// Xml.Encoding names use underscores, so UTF_8 becomes the charset name UTF-8 and
		// ISO_8859_1 becomes ISO-8859-1.
		source.setEncoding(encoding.name().replace('_', '-'));
		parse(source, handler);
	}

	@Implementation
	protected static void parse(String xml, ContentHandler handler) throws Exception {
		parse(new InputSource(new StringReader(xml)), handler);
	}

	private static void parse(InputSource source, ContentHandler handler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness makes the JDK parser pass local element names to the handler.
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(source);
	}
}

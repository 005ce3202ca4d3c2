package fr.alnelin;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The host's part: Android's SAX parsers hand handlers the local names of elements by default, the
 * JDK's (which Robolectric gives the app) only when namespace-aware. Surefire makes this the
 * default factory, so parsers are made as on a device.
 */
public class AndroidSAXParserFactory extends SAXParserFactory {

	private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

	public AndroidSAXParserFactory() {
		jdk.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return jdk.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		jdk.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return jdk.getFeature(name);
	}
}

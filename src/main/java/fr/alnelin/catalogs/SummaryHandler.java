/*
 * Turns a nested XML tree of grp and goto elements into a tree of SpecialObject entries. The
 * outermost grp is skipped. Each later grp becomes an entry, either added to the static niv1 list
 * when no grp is open or attached to the innermost open grp. A goto becomes a leaf under the
 * innermost open grp. The parents list works as a stack that startElement pushes and endElement
 * pops. getNiv1 returns the result after parsing.
 */
package fr.alnelin.catalogs;

import android.graphics.Paint;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class to parse xml file
 **/

public class SummaryHandler extends DefaultHandler {

	/**
	 * Static, so every handler shares it; startDocument replaces it, and the most recently parsed
	 * document wins.
	 */
	static ArrayList<SpecialObject> niv1 = new ArrayList<SpecialObject>();
	SpecialObject obj;
	boolean root_element = true;
	/**
	 * Stack of the grp entries still open, innermost last; it never holds the root grp.
	 */
	ArrayList<SpecialObject> parents = new ArrayList<SpecialObject>();

	public void startDocument() throws SAXException {
		niv1 = new ArrayList<SpecialObject>();
	}

	public void endDocument() throws SAXException {
	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// new object is created every time when start element is called
		obj = new SpecialObject();

		if (localName.equals("grp")) {
			if (!root_element) {
				// root element values are not stored anywhere
				obj.lib = atts.getValue("lib");
				obj.page = atts.getValue("page");
				obj.alpha = atts.getValue("alpha");
				if (atts.getValue("colour") != null && !atts.getValue("colour").isEmpty())
					obj.colorWithAlpha = obtainColorWithAlpha(atts.getValue("colour"), obj.alpha);
				obj.img = atts.getValue("image");
				// if it is level 0
				if (parents.size() == 0) {
					niv1.add(obj);
					parents.add(obj);
				} else {
					parents.add(obj);
					// After the push, the enclosing grp sits second from the top.
					parents.get(parents.size() - 2).objects.add(obj);
				}
			} else {
				root_element = false;
			}

		} else if (localName.equals("goto")) {
			obj.lib = atts.getValue("lib");
			obj.page = atts.getValue("page");
			// A goto needs a non-root grp open above it; with the stack empty, get(-1) throws.
			parents.get(parents.size() - 1).objects.add(obj);
		}
	}
	
	/**
	 * Reads six hex digits after an optional "0x" prefix and scales alpha from 0–1 to 0–255,
	 * truncating. For "0xFF8000" with alpha "0.5": r=255, g=128, b=0, a=(int)127.5=127. A null
	 * alpha makes parseFloat throw.
	 */
	int obtainColorWithAlpha(String colour, String alpha) {
		colour = colour.replace("0x", "");
		int r = Integer.valueOf(colour.substring(0, 2), 16);
		int g = Integer.valueOf(colour.substring(2, 4), 16);
		int b = Integer.valueOf(colour.substring(4, 6), 16);
		int a = (int) (255 * Float.parseFloat(alpha));
		Paint paint = new Paint();
		paint.setARGB(a, r, g, b);
		return paint.getColor();
	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals("grp")) {
			// The root grp was never pushed, so its closing tag arrives with the stack empty; the
			// check prevents removing from an empty list.
			if (parents.size() > 0) {
				parents.remove(parents.size() - 1);
			}
		}
	}

	public static ArrayList<SpecialObject> getNiv1() {
		return niv1;
	}
}

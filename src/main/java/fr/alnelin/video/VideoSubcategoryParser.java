/*
 * Parses an XML document into a flat list of Subcategory objects, one per subItem nested in an
 * item under the root. The root start creates the list, and each item start stores its video
 * attribute in video_type. Each subItem start copies title and video name plus the current
 * video_type, so every subItem takes the type of its enclosing item. Each subItem end appends it
 * to the list; any failure is printed and parse returns null.
 */
package fr.alnelin.video;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.Charsets;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VideoSubcategoryParser extends DefaultHandler {
	Subcategory categ;
	List<Subcategory> categs;
	/**
	 * m4v applies only until the first item starts; an item with no video attribute sets
	 * video_type to null for its subItems.
	 */
	String video_type = "m4v";

	public List<Subcategory> parse(String xml) {
		RootElement root = new RootElement("root");
		Element item = root.getChild("item");
		Element subitem = item.getChild("subItem");
		
		root.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				categs = new ArrayList<Subcategory>();
			}
		});
		item.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				video_type = attributes.getValue("video");
			}
		});
		subitem.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				categ = new Subcategory();
				categ.setTitle(attributes.getValue("title"));
				categ.setVideo_name(attributes.getValue("video"));
				categ.setVideo_type(video_type);
			}
		});
		subitem.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				categs.add(categ);
			}
		});
		try{
			// Re-encoding as ISO-8859-1 and decoding as UTF-8 repairs UTF-8 text that was read as
			// Latin-1 characters.
			byte[] bytes = xml.getBytes(Charsets.ISO_8859_1);
			String str = new String(bytes,Charsets.UTF_8);
		    Xml.parse(str, root.getContentHandler());
		    return categs;
		} 
		catch (SAXException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		catch (AssertionError e) {
			e.printStackTrace();
		}
		return null;
	}
}

/*
 * Builds a CategoryGroup from an XML document whose root element carries group settings and whose
 * item children each describe one Category. parse registers android.sax listeners and then runs
 * Xml.parse: the root start creates the group, each item start fills the shared cat field, and
 * each item end adds that cat to both of the group's lists. The group and cat fields carry state
 * between listeners, so one instance should run one parse at a time. Any failure is printed and
 * parse returns null.
 */
package fr.alnelin.video;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import org.apache.commons.io.Charsets;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VideoCategoryParser extends DefaultHandler {
	CategoryGroup group;
	Category cat;
	
	public CategoryGroup parse(String xml) {
		RootElement root = new RootElement("root");
		Element item = root.getChild("item");

		root.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// The root starts before any item, so group is set by the time an item ends.
				group = new CategoryGroup();
				// A missing or non-numeric nritems makes parseInt throw NumberFormatException,
				// which the Exception clause below catches, so parse returns null.
				group.setNrItems(Integer.parseInt(attributes.getValue("nritems")));
				group.setImage_type(attributes.getValue("type"));
				group.setCacheDelay(attributes.getValue("imgcachedelay"));
			}
		});
		item.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				cat = new Category();
				cat.setId(Integer.parseInt(attributes.getValue("id")));
				cat.setImage_name(attributes.getValue("image"));
				cat.setLink_to_category_list(attributes.getValue("link"));
				cat.setTitle(attributes.getValue("title"));
				cat.setSubtitle(attributes.getValue("subtitle"));
				cat.setCategory(attributes.getValue("category"));
				cat.setTitleM(attributes.getValue("titleM"));
				cat.setVideo_extension(attributes.getValue("video"));
			}
		});
		item.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				group.addCategoryToList(cat);
				group.addCategoryToFilterList(cat);
			}
		});
		try{
			// Encoding the characters back to bytes one-for-one as ISO-8859-1 and decoding those
			// bytes as UTF-8 turns UTF-8 text that was read as Latin-1 into the intended
			// characters.
			byte[] bytes = xml.getBytes(Charsets.ISO_8859_1);
			String str = new String(bytes,Charsets.UTF_8);
		    Xml.parse(str, root.getContentHandler());
		    return group;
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

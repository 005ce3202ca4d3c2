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

/**
* Class for parsing the video categories web service's XML output
*/

public class VideoCategoriesParser  extends DefaultHandler{
	
    Categories categs;
    Category categ;


	/**
	 * Returns null on any failure while parsing, including a missing or non-numeric nritems or id
	 * attribute.
	 */
	public Categories parse(String xml) {
		//Gather the parent element and provide a start tag listener
	    categs = new Categories();
		RootElement root = new RootElement("root");
	    Element item = root.getChild("item");

	    // What when we encounter the <root> tag ?
	    root.setStartElementListener(new StartElementListener(){
	    	public void start(Attributes attributes) {
	    		categs = new Categories();
	    		categs.setNrItems(Integer.parseInt(attributes.getValue("nritems")));
	    	}
	    	
	    });
	    
	    // What when we encounter the <item> tag ?
	    item.setStartElementListener(new StartElementListener() {
	    	public void start(Attributes attributes) {
	    		categ = new Category();
	    		
	    		categ.setId(Integer.parseInt(attributes.getValue("id")));
                categ.setImage_name(attributes.getValue("image"));
                categ.setLink_to_category_list(attributes.getValue("link"));
                categ.setTitle(attributes.getValue("title"));
	    	}
	    });
	    
	    // What when we encounter the end of the <item> tag ?
	    item.setEndElementListener(new EndElementListener() {
	    	public void end() {
	    		// Items are appended on their end tag, so list order follows document order.
	    		categs.addToCategs(categ);
	    	}
	    });
		
		
        try {
    		// Reinterprets the text as UTF-8 after it was decoded as ISO-8859-1. For example, "é"
    		// sent as the bytes C3 A9 arrives as "Ã©" and comes back as "é".
    		byte[] bytes = xml.getBytes(Charsets.ISO_8859_1);
    		String utf8Xml = new String(bytes, Charsets.UTF_8);
        	Xml.parse(utf8Xml, root.getContentHandler());
        } catch (SAXException e) {
		    e.printStackTrace();
		    return null;
		} catch (Exception e) {
	 		e.printStackTrace();
	 		return null;
		} catch (AssertionError e) {
		    e.printStackTrace();
		    return null;
		}
			    
	    return categs;     
	}
	
	
}

/*
 * Reads a shop directory XML stream with Android's simple SAX element tree and writes one row per
 * shop element into the stores table of ConfigProvider through the content resolver. parse first
 * empties that table and then registers listeners. The root start loads localized text, and each
 * shop start resets the row buffer and the seven-day schedule. Child end listeners fill the row,
 * and the shop end formats the week and inserts the row. The row buffer and the schedule are
 * fields shared by all listeners, so rows are built strictly one shop at a time, and parse reports
 * the outcome as one of two status codes.
 */
package fr.alnelin.storelocator;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import fr.alnelin.R;
import fr.alnelin.config.ConfigProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StoreHandler extends DefaultHandler{

	/**
	 * Row buffer for the shop being parsed; it is replaced at each shop start so one shop's
	 * columns never carry into the next, and the shop end listener reads it for the insert.
	 */
	ContentValues values = new ContentValues();
	/**
	 * Localized closed text, loaded at the root start; it marks a day with no hours and is
	 * stripped from that day as soon as any of its hour tags arrives. Being static, it is shared
	 * by every instance.
	 */
	private static String closed = "";
	/**
	 * Format string loaded at the root start; the shop end fills it with the seven day strings,
	 * Monday first.
	 */
	private static String week = "";
	/**
	 * Hours text per day, index 0 Monday through 6 Sunday, matching the two-letter prefixes of the
	 * schedule tags. Being static, it is shared by every instance and kept from one parse to the
	 * next.
	 */
	private static List<String> schedule = new ArrayList<String>();
	
	/**
	 * Status codes returned by parse.
	 */
	public static int DOWNLOAD_ERROR = 0;
	public static int DOWNLOAD_SUCCES = 1;
	
	/**
	 * Returns DOWNLOAD_SUCCES when the whole stream parsed and DOWNLOAD_ERROR otherwise. Rows are
	 * inserted as each shop closes, so a failure midway leaves the table holding the shops read
	 * before it.
	 */
	public int parse(InputStream is, final Context mContext){
		// Stores of an earlier parse go first: their storeid keys would make the inserts fail.
		mContext.getContentResolver().delete(Uri.withAppendedPath(ConfigProvider.ContentProviderHelper.CONTENT_URI, "stores"), null, null);
		
		// The document root must be named shopdirectory, and shops are its direct shop children;
		// elements anywhere else get no listener.
		RootElement storeRoot = new RootElement("shopdirectory");
		
	    Element storeItem = storeRoot.getChild("shop");
	    // Namespace URI that the opening-hours tags must carry; getChild with this URI matches
	    // only elements in that namespace, while the other fields are matched without one.
	    String PROGRAM_NAMESPACE = "http://www.w3.org/TR/html4/";
	    
	    // Runs once per document before any shop, so the resource strings are ready before any
	    // listener uses them. It appends seven closed entries to the schedule list; the later code
	    // reads and sets only indexes 0 to 6.
	    storeRoot.setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {
				closed = mContext.getResources().getString(R.string.closed);
				week = mContext.getResources().getString(R.string.week);
				for(int i=0;i<7;i++)
					schedule.add(closed);
			}
	    	
	    });
	    
	    // Each shop starts with a fresh row and every day set back to the closed text, so a day
	    // with no hour tags stays closed in the output.
	    storeItem.setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {
		    	values = new ContentValues();
		    	for(int i=0;i<7;i++)
		    		schedule.set(i, closed);		    		
			}
	    });
	    
	    storeItem.getChild("id").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		values.put("storeid", body);
		    }
	    });
	    
	    // The label is stored with two fixed prefixes removed by plain text replacement, which
	    // removes them anywhere in the text, not only at its start.
	    storeItem.getChild("label").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		values.put("label", body.replace("ACME ", "").replace("SUISSE : ", ""));
		    }
	    });
	    
	    // Coordinates are stored as doubles; text that is not a number throws
	    // NumberFormatException, which the generic catch below turns into DOWNLOAD_ERROR, ending
	    // the parse.
	    storeItem.getChild("lat").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		values.put("lat", Double.parseDouble(body));
		    }
	    });
	    
	    storeItem.getChild("lng").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		values.put("lng", Double.parseDouble(body));
		    }
	    });
	    
	    storeItem.getChild("address1").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		values.put("address", body);
		    }
	    });
	    
	    // Appends this line below the address1 text with a newline, so it depends on address1
	    // having come earlier in the same shop; address3 then appends after this in the same way.
	    storeItem.getChild("address2").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
    			values.put("address", values.get("address") + "\n" + body);
		    }
	    });
	    
	    storeItem.getChild("address3").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		values.put("address", values.get("address") + "\n" + body);
		    }
	    });
	    
	    storeItem.getChild("postalcode").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		values.put("postalcode", body);
		    }
	    });
	    
	    storeItem.getChild("city").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		values.put("city", body);
		    }
	    });
	    
	    storeItem.getChild("country").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		values.put("country", body);
		    }
	    });
	    
	    storeItem.getChild("phonenum").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		values.put("phonenumber", body);
		    }
	    });
	    
	    storeItem.getChild("faxnum").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		values.put("fax", body);
		    }
	    });
	    
	    // Tab characters are removed from the url text before it is stored.
	    storeItem.getChild("url").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		values.put("url", body.replaceAll("\t", ""));
		    }
	    });
	    
	    // Every schedule tag follows this pattern: the closed text is removed from that day, then
	    // a start time is appended after a space and an end time after a hyphen. For Monday with
	    // 09:00, 12:00, 14:00 and 19:00 in tag order the day reads " 09:00-12:00 14:00-19:00",
	    // leading space included. The result relies on the tags arriving in start, end order.
	    storeItem.getChild(PROGRAM_NAMESPACE, "mo_am_start").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		schedule.set(0, schedule.get(0).replace(closed, ""));
	    		schedule.set(0, schedule.get(0) + " " + body);
		    }
	    });

	    storeItem.getChild(PROGRAM_NAMESPACE, "mo_am_end").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		schedule.set(0, schedule.get(0).replace(closed, ""));
	    		schedule.set(0, schedule.get(0) + "-" + body);
		    }
	    });

	    storeItem.getChild(PROGRAM_NAMESPACE, "mo_pm_start").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		schedule.set(0, schedule.get(0).replace(closed, ""));
	    		schedule.set(0, schedule.get(0) + " " + body);
		    }
	    });

	    storeItem.getChild(PROGRAM_NAMESPACE, "mo_pm_end").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		schedule.set(0, schedule.get(0).replace(closed, ""));
	    		schedule.set(0, schedule.get(0) + "-" + body);
		    }
	    });
	    
	    // Tuesday uses index 1; the same pattern repeats for Wednesday at index 2 through Sunday
	    // at index 6.
	    storeItem.getChild(PROGRAM_NAMESPACE, "tu_am_start").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		schedule.set(1, schedule.get(1).replace(closed, ""));
	    		schedule.set(1, schedule.get(1) + " " + body);
		    }
	    });

	    storeItem.getChild(PROGRAM_NAMESPACE, "tu_am_end").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		schedule.set(1, schedule.get(1).replace(closed, ""));
	    		schedule.set(1, schedule.get(1) + "-" + body);
		    }
	    });

	    storeItem.getChild(PROGRAM_NAMESPACE, "tu_pm_start").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		schedule.set(1, schedule.get(1).replace(closed, ""));
	    		schedule.set(1, schedule.get(1) + " " + body);
		    }
	    });

	    storeItem.getChild(PROGRAM_NAMESPACE, "tu_pm_end").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		schedule.set(1, schedule.get(1).replace(closed, ""));
	    		schedule.set(1, schedule.get(1) + "-" + body);
		    }
	    });
	    
	    storeItem.getChild(PROGRAM_NAMESPACE, "we_am_start").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		schedule.set(2, schedule.get(2).replace(closed, ""));
	    		schedule.set(2, schedule.get(2) + " " + body);
		    }
	    });

	    storeItem.getChild(PROGRAM_NAMESPACE, "we_am_end").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		schedule.set(2, schedule.get(2).replace(closed, ""));
	    		schedule.set(2, schedule.get(2) + "-" + body);
		    }
	    });

	    storeItem.getChild(PROGRAM_NAMESPACE, "we_pm_start").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		schedule.set(2, schedule.get(2).replace(closed, ""));
	    		schedule.set(2, schedule.get(2) + " " + body);
		    }
	    });

	    storeItem.getChild(PROGRAM_NAMESPACE, "we_pm_end").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		schedule.set(2, schedule.get(2).replace(closed, ""));
	    		schedule.set(2, schedule.get(2) + "-" + body);
		    }
	    });
	    
	    storeItem.getChild(PROGRAM_NAMESPACE, "th_am_start").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		schedule.set(3, schedule.get(3).replace(closed, ""));
	    		schedule.set(3, schedule.get(3) + " " + body);
		    }
	    });

	    storeItem.getChild(PROGRAM_NAMESPACE, "th_am_end").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		schedule.set(3, schedule.get(3).replace(closed, ""));
	    		schedule.set(3, schedule.get(3) + "-" + body);
		    }
	    });

	    storeItem.getChild(PROGRAM_NAMESPACE, "th_pm_start").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		schedule.set(3, schedule.get(3).replace(closed, ""));
	    		schedule.set(3, schedule.get(3) + " " + body);
		    }
	    });

	    storeItem.getChild(PROGRAM_NAMESPACE, "th_pm_end").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		schedule.set(3, schedule.get(3).replace(closed, ""));
	    		schedule.set(3, schedule.get(3) + "-" + body);
		    }
	    });
	    
	    storeItem.getChild(PROGRAM_NAMESPACE, "fr_am_start").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		schedule.set(4, schedule.get(4).replace(closed, ""));
	    		schedule.set(4, schedule.get(4) + " " + body);
		    }
	    });

	    storeItem.getChild(PROGRAM_NAMESPACE, "fr_am_end").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		schedule.set(4, schedule.get(4).replace(closed, ""));
	    		schedule.set(4, schedule.get(4) + "-" + body);
		    }
	    });

	    storeItem.getChild(PROGRAM_NAMESPACE, "fr_pm_start").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		schedule.set(4, schedule.get(4).replace(closed, ""));
	    		schedule.set(4, schedule.get(4) + " " + body);
		    }
	    });

	    storeItem.getChild(PROGRAM_NAMESPACE, "fr_pm_end").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		schedule.set(4, schedule.get(4).replace(closed, ""));
	    		schedule.set(4, schedule.get(4) + "-" + body);
		    }
	    });
	    
	    storeItem.getChild(PROGRAM_NAMESPACE, "sa_am_start").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		schedule.set(5, schedule.get(5).replace(closed, ""));
	    		schedule.set(5, schedule.get(5) + " " + body);
		    }
	    });

	    storeItem.getChild(PROGRAM_NAMESPACE, "sa_am_end").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		schedule.set(5, schedule.get(5).replace(closed, ""));
	    		schedule.set(5, schedule.get(5) + "-" + body);
		    }
	    });

	    storeItem.getChild(PROGRAM_NAMESPACE, "sa_pm_start").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		schedule.set(5, schedule.get(5).replace(closed, ""));
	    		schedule.set(5, schedule.get(5) + " " + body);
		    }
	    });

	    storeItem.getChild(PROGRAM_NAMESPACE, "sa_pm_end").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		schedule.set(5, schedule.get(5).replace(closed, ""));
	    		schedule.set(5, schedule.get(5) + "-" + body);
		    }
	    });
	    
	    // Sunday uses index 6, the last argument the week format receives.
	    storeItem.getChild(PROGRAM_NAMESPACE, "su_am_start").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		schedule.set(6, schedule.get(6).replace(closed, ""));
	    		schedule.set(6, schedule.get(6) + " " + body);
		    }
	    });

	    storeItem.getChild(PROGRAM_NAMESPACE, "su_am_end").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		schedule.set(6, schedule.get(6).replace(closed, ""));
	    		schedule.set(6, schedule.get(6) + "-" + body);
		    }
	    });

	    storeItem.getChild(PROGRAM_NAMESPACE, "su_pm_start").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		schedule.set(6, schedule.get(6).replace(closed, ""));
	    		schedule.set(6, schedule.get(6) + " " + body);
		    }
	    });

	    storeItem.getChild(PROGRAM_NAMESPACE, "su_pm_end").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		schedule.set(6, schedule.get(6).replace(closed, ""));
	    		schedule.set(6, schedule.get(6) + "-" + body);
		    }
	    });
	    
	    
	    // The visual text is stored unchanged in the visual column.
	    storeItem.getChild("visual").setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		values.put("visual", body);
		    }
	    });

	    // Runs when a shop element closes, after all its children, so every field and day string
	    // is final here.
	    storeItem.setEndElementListener(new EndElementListener(){
	      public void end() {
	    	// The seven day strings are passed in Monday-to-Sunday order as the format arguments;
	    	// a day that had no hour tags passes the closed text unchanged.
	    	values.put("week", String.format(week, schedule.get(0), schedule.get(1), schedule.get(2), schedule.get(3), schedule.get(4), schedule.get(5), schedule.get(6)));
	    	if(values!=null)
	    		mContext.getContentResolver().insert(Uri.withAppendedPath(ConfigProvider.ContentProviderHelper.CONTENT_URI, "stores"), values);
	      }
	    });

	    try {
	      // Decodes the stream as UTF-8 and drives the content handler built from storeRoot; all
	      // listeners above run synchronously inside this call.
	      Xml.parse(is, Xml.Encoding.UTF_8, storeRoot.getContentHandler());
	      // Reached only when the whole document parsed without an exception.
	      return DOWNLOAD_SUCCES;
	    }
	    catch(SAXException e){
	      e.printStackTrace();
	    } 
	    catch(IOException e){
	      e.printStackTrace();
	    }
	    catch(Exception e){
	      e.printStackTrace();
	    }
	    // Reached after any caught exception; the delete and any inserts already done are not
	    // undone.
	    return DOWNLOAD_ERROR;
	}
}

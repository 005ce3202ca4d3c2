/*
 * Reloads the config, tasks and links tables of ConfigProvider from a configuration XML stream.
 * parse first deletes all three tables, then registers android.sax listeners on the expected
 * element paths, then runs a UTF-8 parse and returns DOWNLOAD_SUCCES or DOWNLOAD_ERROR. The
 * listeners share one values object. Platform settings build up in it and are inserted as the
 * single config row when platforms closes. Each link or task start replaces the object, so the
 * config row holds platform settings only if platforms closes before any link or task appears.
 * Deletion happens before parsing, so a failed parse leaves the tables empty or partly filled.
 */
package fr.alnelin.config;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigHandler extends DefaultHandler {

	ContentValues values = new ContentValues();
	/**
	 * True while inside a platform named "commons" or "android", ignoring case; a second matching
	 * platform overwrites keys the first one set.
	 */
	boolean isRelevant;
	/**
	 * Platform attribute of the current opt element; "" when absent.
	 */
	private String platformType;
	
	public static int DOWNLOAD_ERROR = 0;
	public static int DOWNLOAD_SUCCES = 1;

	/**
	 * Must be called with a stream positioned at the config root; ContentResolver deletes go
	 * through ConfigProvider.
	 */
	public int parse(InputStream inputStream, final Context mContext) {
		mContext.getContentResolver()
				.delete(Uri.withAppendedPath(
						ConfigProvider.ContentProviderHelper.CONTENT_URI, "config"), null, null);
		mContext.getContentResolver()
				.delete(Uri.withAppendedPath(
						ConfigProvider.ContentProviderHelper.CONTENT_URI, "tasks"), null, null);
		mContext.getContentResolver()
				.delete(Uri.withAppendedPath(
						ConfigProvider.ContentProviderHelper.CONTENT_URI, "links"), null, null);

		// Paths registered: config/platforms/platform, config/links/link, config/tasks/task and
		// config/tasks/opt/task; elements elsewhere are ignored.
		RootElement conf = new RootElement("config");
		Element platforms = conf.getChild("platforms");
		Element platform = platforms.getChild("platform");
		Element link = conf.getChild("links").getChild("link");

		Element tasks = conf.getChild("tasks");
		Element task = tasks.getChild("task");
		Element opt = tasks.getChild("opt");
		Element taskOpt = opt.getChild("task");

		platform.setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes attributes) {
				isRelevant = "commons".equalsIgnoreCase(attributes
						.getValue("name"))
						|| "android".equalsIgnoreCase(attributes
								.getValue("name"));
			}
		});

		// Text children of a platform are kept only when the platform matched; otherwise they are
		// skipped.
		platform.getChild("xmlcachedelay").setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						if (isRelevant) {
							values.put("cacheDelay", body);
						}
					}
				});

		platform.getChild("xmlerasedate").setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						if (isRelevant) {
							values.put("erasedate", body);
						}
					}
				});
		
		platform.getChild("minversion").setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						if (isRelevant) {
							values.put("minVersion", body);
						}
					}
				});
		
		platform.getChild("currentVersion").setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						if (isRelevant) {
							values.put("currentVersion", body);
						}
					}
				});
		
		platform.getChild("updateLink").setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						if (isRelevant) {
							values.put("updateLink", body);
						}
					}
				});

		link.setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes attributes) {
				values = new ContentValues();
				values.put("name", attributes.getValue("name"));
				// "%@" placeholders become "%s" so the URL can later be filled with String.format;
				// a link without a url attribute throws here, and parse then returns
				// DOWNLOAD_ERROR.
				values.put("url", attributes.getValue("url").replaceAll("%@", "%s"));
			}
		});
		link.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				if (values != null) {
					mContext.getContentResolver()
							.insert(Uri.withAppendedPath(
									ConfigProvider.ContentProviderHelper.CONTENT_URI,
									"links"), values);
				}
			}
		});

		platforms.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {
				// Inserts the single config row built by the platform listeners.
				if (values != null) {
					mContext.getContentResolver()
							.insert(Uri.withAppendedPath(
									ConfigProvider.ContentProviderHelper.CONTENT_URI,
									"config"), values);
				}
			}
		});

		task.setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes attributes) {
				// A task is kept when its platforms attribute is missing or contains "android"
				// (exact case), and its enabled attribute is missing or contains "true". For
				// example, platforms="ios,android" passes, while enabled="false" drops the task.
				if ((attributes.getValue("platforms") == null || attributes
						.getValue("platforms").contains("android"))
						&& (attributes.getValue("enabled") == null || attributes
								.getValue("enabled").contains("true"))) {
					values = new ContentValues();
					values.put("type", attributes.getValue("type"));
					values.put("menu", attributes.getValue("menu"));
					values.put("id", attributes.getValue("tag"));
					values.put("icon", attributes.getValue("icon"));
					values.put("iconMore", attributes.getValue("icon_MORE"));
					values.put("url", attributes.getValue("url"));
					values.put("url1", attributes.getValue("url1"));
					values.put("title", attributes.getValue("title"));
					values.put("subtitle", attributes.getValue("subtitle"));
					values.put("expiration", attributes.getValue("expiration"));
					values.put("position", attributes.getValue("position"));
				} else {
					// A null here tells the matching end listener to insert nothing for this task.
					values = null;
				}
			}
		});

		// Fires when the task element closes, so the row built at its start is inserted exactly
		// once.
		task.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				if (values != null) {
					mContext.getContentResolver()
							.insert(Uri.withAppendedPath(
									ConfigProvider.ContentProviderHelper.CONTENT_URI,
									"tasks"), values);
				}
			}
		});
		
		opt.setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes attributes) {
				if (attributes.getValue("platform") != null) {
					platformType = attributes.getValue("platform");
				} else {
					platformType = "";
				}
				
			}
		});
		
		taskOpt.setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes attributes) {
				// Tasks inside opt are filtered by the enclosing opt's platform attribute, not
				// their own: an opt without that attribute gives "", which passes.
				if (("android".equalsIgnoreCase(platformType) || "".equalsIgnoreCase(platformType))
						&& (attributes.getValue("enabled") == null || attributes
								.getValue("enabled").contains("true"))) {
					values = new ContentValues();
					values.put("type", attributes.getValue("type"));
					values.put("menu", attributes.getValue("menu"));
					values.put("id", attributes.getValue("tag"));
					values.put("icon", attributes.getValue("icon"));
					values.put("iconMore", attributes.getValue("icon_more"));
					values.put("url", attributes.getValue("url"));
					values.put("url1", attributes.getValue("url1"));
					values.put("title", attributes.getValue("title"));
					values.put("subtitle", attributes.getValue("subtitle"));
					values.put("expiration", attributes.getValue("expiration"));
					values.put("position", attributes.getValue("position"));
				} else {
					values = null;
				}
			}
		});

		taskOpt.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				if (values != null) {
					mContext.getContentResolver()
							.insert(Uri.withAppendedPath(
									ConfigProvider.ContentProviderHelper.CONTENT_URI,
									"tasks"), values);
				}
			}
		});

		// The whole document is parsed in one call, and the listeners above insert rows as
		// elements close.
		try {
			Xml.parse(inputStream, Xml.Encoding.UTF_8,
					conf.getContentHandler());
			return DOWNLOAD_SUCCES;
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (final AssertionError e) {
			e.printStackTrace();
		}
		
		return DOWNLOAD_ERROR;
	}
}

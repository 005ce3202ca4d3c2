/*
 * Opens one catalog from its folder in the app's external files directory. onCreate takes the
 * folder name, server address and start page from the intent extras, resets the shared
 * ScopingManager and ActionManager, and registers the action types and their bindings. It then
 * parses the description file into a CatalogInfo plus each page's hotspots and maps, builds the
 * view tree, and counts the page images already on disk. The screen's objects find each other only
 * by the ids they register through setInternalId, so those registries must be reset and filled
 * before buildScreen runs. The static downloadFile and loadFromUri are used by the page actions to
 * fetch a page image into the folder and decode it for the device.
 */
package fr.alnelin.catalog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.Xml;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import fr.alnelin.BaseActivity;
import fr.alnelin.R;
import fr.alnelin.catalog.actions.ActionManager;
import fr.alnelin.catalog.actions.GoBackFromSearchAction;
import fr.alnelin.catalog.actions.GoBackFromSummaryAction;
import fr.alnelin.catalog.actions.GoToIndexAction;
import fr.alnelin.catalog.actions.GoToLastPageAction;
import fr.alnelin.catalog.actions.GoToNextPageAction;
import fr.alnelin.catalog.actions.GoToPageAction;
import fr.alnelin.catalog.actions.GoToPrevPageAction;
import fr.alnelin.catalog.actions.GoToSummaryAction;
import fr.alnelin.catalog.actions.HelpAction;
import fr.alnelin.catalog.actions.ManageMapsAndHotspotsAction;
import fr.alnelin.catalog.actions.NextPageAction;
import fr.alnelin.catalog.actions.PrevPageAction;
import fr.alnelin.catalog.actions.ShowSearchResultAction;
import fr.alnelin.catalog.eventHandlerPack.QueueHandler;
import fr.alnelin.catalog.hotspotsAndMaps.HotspotObject;
import fr.alnelin.catalog.hotspotsAndMaps.MapObject;
import fr.alnelin.catalog.hotspotsAndMaps.PageArea;
import fr.alnelin.catalog.hotspotsAndMaps.RefObject;
import fr.alnelin.catalog.managers.FileManager;
import fr.alnelin.catalog.managers.ScopingManager;
import fr.alnelin.catalog.objects.ActionDescInfo;
import fr.alnelin.catalog.objects.Catalog;
import fr.alnelin.catalog.objects.CatalogInfo;
import fr.alnelin.catalog.objects.Container;
import fr.alnelin.catalog.objects.Page;
import fr.alnelin.catalog.objects.SearchView;
import fr.alnelin.catalog.objects.Txt;
import fr.alnelin.utils.UiUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The catalog viewer. It reads the description that LoadCatalogue saved (main_mobile.xml in the
 * catalog folder: the catalog's settings as attributes of its root, then its pages' hotspots and
 * maps) and builds the screen: the top bar with the title and the search field, the pages, and the
 * bottom bar with the summary, A-Z, previous, next, last and help buttons. The buttons, the field,
 * the page and the result rows run their actions through the triggers bound below.
 */
public class CatalogActivity extends BaseActivity {

	/** The bitmap loadFromUri decoded last. */
	public static Bitmap bitmap;
	/** The background download of every page (dwndAll "y"). */
	public static QueueHandler queueDwndAll;

	/**
	 * The page container built by buildScreen; onCreate sets its downloaded-page count and current
	 * page once the build has returned.
	 */
	Catalog catalog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.catalog_activity);

		Bundle extras = getIntent().getExtras();
		// catalogDesc names the subfolder that holds the description and the page images, and is
		// handed on to CatalogInfo.
		String catalogDesc = extras.getString("catalogDesc");
		String ktaUrl = extras.getString("ktaUrl");
		// A zero-based page index; an absent extra gives 0, and an out-of-range value is reset to
		// 0 once the page count is known.
		int startWithPage = extras.getInt("startWithPage", 0);
		File folder = new File(getExternalFilesDir(null) + "/" + catalogDesc);

		// Emptied before any setInternalId call in buildScreen adds to it, so ids left by a
		// previous catalog cannot be reached by this one's actions.
		ScopingManager.getInstance().clear();
		// Must run before buildScreen, because setActionString looks up the descriptions
		// registered here as each object is built.
		registerActions();

		// Filled by readDescription, keyed by each page element's nr attribute, with that page's
		// hotspots and maps in document order.
		SparseArray<List<PageArea>> areas = new SparseArray<List<PageArea>>();
		CatalogInfo info;
		try {
			info = readDescription(new File(folder, getString(R.string.main_mobile_xml)), catalogDesc, ktaUrl, areas);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure to open or parse the file, or a file without pagesNr, shows the
			// no_server alert and finishes the activity before the screen is built.
			UiUtils.showAlertAndFinish(this, R.string.no_server, 3000);
			return;
		}
		buildScreen(info, areas);

		// Example: with 12 pages, a start page of 12 or -1 becomes 0, while 11 is kept.
		if (startWithPage < 0 || startWithPage >= info.getPagesNr()) {
			startWithPage = 0;
		}
		int pageDwnd = 0;
		for (int i = 0; i < info.getPagesNr(); i++) {
			// Page i's file name is the offset plus i, padded to four digits, followed by the
			// image extension. Offset 1 and i = 4 give 0005. Locale.US keeps the digits ASCII
			// whatever the device locale.
			if (new File(folder, String.format(Locale.US, "%04d", info.getOffset() + i) + info.getImgExtension()).isFile()) {
				pageDwnd++;
			}
		}
		catalog.setPageDwnd(pageDwnd);
		catalog.setCurrentPage(startWithPage);
		folder.mkdirs();
		// FileManager is given the folder, which mkdirs has just ensured exists, along with the
		// start page and the dwndAll setting.
		FileManager.verifyCurrentPage(folder.getPath(), startWithPage, info.getDwndAll());
	}

	/** The action types, and what the screen's objects bind (setActionString). */
	private void registerActions() {
		ActionManager am = ActionManager.getInstance();
		// addActionDesc appends, so without this clear each bind below would add a second copy to
		// the lists left by a previous catalog.
		am.clear();
		am.registerAction("goToSummary", GoToSummaryAction.class);
		am.registerAction("indexAZ", GoToIndexAction.class);
		am.registerAction("goToPrevPage", GoToPrevPageAction.class);
		am.registerAction("goToNextPage", GoToNextPageAction.class);
		am.registerAction("prevPage", PrevPageAction.class);
		am.registerAction("nextPage", NextPageAction.class);
		am.registerAction("lastPage", GoToLastPageAction.class);
		am.registerAction("goToPage", GoToPageAction.class);
		am.registerAction("help", HelpAction.class);
		am.registerAction("showSearchResult", ShowSearchResultAction.class);
		am.registerAction("goBackFromSearch", GoBackFromSearchAction.class);
		am.registerAction("goBackFromSummary", GoBackFromSummaryAction.class);
		am.registerAction("manageMapsAndHotspots", ManageMapsAndHotspotsAction.class);

		// Each binding maps an object's action-set id to a trigger type and an action type. The
		// search field's tapOnEditTxt is the only trigger here not built as a SingleTapTrigger.
		bind("summaryBtnActions", "singleTap", "goToSummary");
		bind("indexBtnActions", "singleTap", "indexAZ");
		bind("prevBtnActions", "singleTap", "goToPrevPage");
		bind("nextBtnActions", "singleTap", "goToNextPage");
		bind("lastBtnActions", "singleTap", "lastPage");
		bind("helpBtnActions", "singleTap", "help");
		bind("searchFieldActions", "tapOnEditTxt", "showSearchResult");
		bind("catalogActions", "singleTap", "manageMapsAndHotspots");
		// Both result panels run goBackFromSummary. That action finds the tapped row from the tap
		// point and tells search rows from summary rows by the initiator's class.
		bind("summaryScrollActions", "singleTap", "goBackFromSummary");
		bind("searchScrollActions", "singleTap", "goBackFromSummary");
	}

	private static void bind(String id, String trigger, String action) {
		// Every description targets the object registered as "catalog", with confirmation false
		// and empty params.
		ActionManager.getInstance().addActionDesc(id, new ActionDescInfo(trigger, action, "catalog", false, ""));
	}

	/**
	 * Reads the description: the root's attributes give the CatalogInfo; each page element
	 * (nr) holds hotspot and map elements (x, y, w, h in page image pixels) with their ref
	 * elements (type, url).
	 */
	private CatalogInfo readDescription(File file, String catalogDesc, String ktaUrl, SparseArray<List<PageArea>> areas) throws Exception {
		// The catalog element's attributes are passed whole to CatalogInfo; if the element appears
		// more than once, later values overwrite earlier ones.
		Map<String, String> attrs = new HashMap<String, String>();
		InputStream in = new FileInputStream(file);
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			// The most recent page and area give the nesting by document order: a hotspot or map
			// joins the page opened last, and a ref joins the area opened last. The file must
			// therefore open a page before its first area and an area before its first ref.
			List<PageArea> pageAreas = null;
			PageArea area = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String tag = parser.getName();
				if ("catalog".equals(tag)) {
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
					}
				} else if ("page".equals(tag)) {
					pageAreas = new ArrayList<PageArea>();
					// nr must parse as an integer; an absent or non-numeric value throws, and
					// onCreate reports it with the no_server alert.
					areas.put(Integer.parseInt(parser.getAttributeValue(null, "nr")), pageAreas);
				} else if ("hotspot".equals(tag) || "map".equals(tag)) {
					float x = Float.parseFloat(parser.getAttributeValue(null, "x"));
					float y = Float.parseFloat(parser.getAttributeValue(null, "y"));
					float w = Float.parseFloat(parser.getAttributeValue(null, "w"));
					float h = Float.parseFloat(parser.getAttributeValue(null, "h"));
					// A map element builds a MapObject and a hotspot element a HotspotObject, each
					// from the same four values.
					area = "map".equals(tag) ? new MapObject(this, x, y, w, h) : new HotspotObject(this, x, y, w, h);
					pageAreas.add(area);
				} else if ("ref".equals(tag)) {
					area.addRef(new RefObject(parser.getAttributeValue(null, "type"), parser.getAttributeValue(null, "url")));
				}
			}
		} finally {
			in.close();
		}
		// pagesNr is the one attribute checked for presence; a file without it is not treated as a
		// catalog description.
		if (attrs.get("pagesNr") == null) {
			throw new IOException("no catalog in " + file);
		}
		return new CatalogInfo(catalogDesc, ktaUrl, attrs);
	}

	/**
	 * Lays out the screen in pixels: a 48 dp bar at the top and at the bottom, with the pages
	 * between them. Example: a 1080 x 1920 screen at density 3 gives barHeight 144, gap 18 and
	 * catalogHeight 1920 - 288 = 1632.
	 */
	private void buildScreen(CatalogInfo info, SparseArray<List<PageArea>> areas) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int barHeight = (int) (48 * dm.density);
		int gap = (int) (6 * dm.density);
		int catalogHeight = height - 2 * barHeight;

		Container mainframe = new Container(this);
		mainframe.setInternalId("mainframe");
		// Each object's parent size must be set before its position and size, since percentage
		// values are taken of it.
		mainframe.setParentSize(width, height);
		mainframe.setObjectSize("100%", "100%");
		((FrameLayout) findViewById(R.id.fl_catalog)).addView(mainframe, 0, new FrameLayout.LayoutParams(width, height));

		Container top = new Container(this);
		top.setInternalId("actionbar_top");
		top.setParentSize(width, height);
		top.setXPos("0");
		top.setYPos("0");
		top.setObjectSize("100%", "" + barHeight);
		top.setBackgroundColor(getResources().getColor(R.color.app_theme));
		mainframe.addChild(top);

		Txt title = new Txt(this, false);
		title.setInternalId("catalogTitle");
		title.setParentSize(width, barHeight);
		title.setXPos("" + gap);
		title.setYPos("0");
		// Left half less a gap on each side: with width 1080 and gap 18, the title starts at x 18
		// and is 540 - 36 = 504 px wide.
		title.setObjectSize("" + (width / 2 - 2 * gap), "100%");
		title.getTextView().setText(info.getCatalogName());
		top.addChild(title);

		Txt searchField = new Txt(this, true);
		searchField.setInternalId("searchField");
		searchField.setParentSize(width, barHeight);
		// Right half, inset by one gap at the top, bottom and right edge; the same example gives
		// 522 x 108 px at x 540.
		searchField.setXPos("" + width / 2);
		searchField.setYPos("" + gap);
		searchField.setObjectSize("" + (width / 2 - gap), "" + (barHeight - 2 * gap));
		searchField.getTextView().setHint(R.string.catalog_search_hint);
		top.addChild(searchField);
		searchField.setActionString("id:searchFieldActions");

		catalog = new Catalog(this, info);
		catalog.setInternalId("catalog");
		catalog.setParentSize(width, height);
		catalog.setXPos("0");
		catalog.setYPos("" + barHeight);
		catalog.setObjectSize("100%", "" + catalogHeight);
		mainframe.addChild(catalog);
		for (int i = 0; i < info.getPagesNr(); i++) {
			// Pages are added in index order, so catalog.getChildAt(i) is page i, which
			// DownloadPageAction.show relies on when it casts the child to Page.
			Page page = new Page(this, i, width, catalogHeight);
			page.setXPos("0");
			page.setYPos("0");
			// A page with no page element in the description gets no areas.
			if (areas.get(i) != null) {
				for (PageArea area : areas.get(i)) {
					page.addArea(area);
				}
			}
			catalog.addChild(page);
		}
		catalog.setActionString("id:catalogActions");

		// the panel of the search results, over the pages
		SearchView searchView = new SearchView(this);
		// Registered but not added to a parent here; GoBackFromSearchAction finds it by this id
		// and takes it out of the catalog if it has been placed there.
		searchView.setInternalId("searchView");
		// Sized against the catalog area rather than the whole screen.
		searchView.setParentSize(width, catalogHeight);
		searchView.setXPos("0");
		searchView.setYPos("0");
		searchView.setObjectSize("100%", "100%");

		Container bottom = new Container(this);
		bottom.setInternalId("actionbar_bottom");
		bottom.setParentSize(width, height);
		bottom.setXPos("0");
		// Example: height 1920 and barHeight 144 put the bottom bar at y 1776.
		bottom.setYPos("" + (height - barHeight));
		bottom.setObjectSize("100%", "" + barHeight);
		bottom.setBackgroundColor(getResources().getColor(R.color.app_theme));
		mainframe.addChild(bottom);

		String[][] buttons = {
				{ "summary_btn", "summaryBtnActions" }, { "index_btn", "indexBtnActions" }, { "prev_btn", "prevBtnActions" },
				{ "next_btn", "nextBtnActions" }, { "last_btn", "lastBtnActions" }, { "help_btn", "helpBtnActions" } };
		// Parallel to buttons, so entry i is the text of button i.
		int[] labels = { R.string.catalog_btn_summary, R.string.catalog_btn_index, R.string.catalog_btn_prev,
				R.string.catalog_btn_next, R.string.catalog_btn_last, R.string.catalog_btn_help };
		// Six equal slots: width 1080 gives 180 px buttons at x 0, 180, ... 900. With width 1000,
		// integer division gives 166 px buttons and leaves 4 px at the right.
		int buttonWidth = width / buttons.length;
		for (int i = 0; i < buttons.length; i++) {
			Txt button = new Txt(this, false);
			button.setInternalId(buttons[i][0]);
			button.setParentSize(width, barHeight);
			button.setXPos("" + i * buttonWidth);
			button.setYPos("0");
			button.setObjectSize("" + buttonWidth, "100%");
			button.getTextView().setText(labels[i]);
			button.getTextView().setGravity(Gravity.CENTER);
			bottom.addChild(button);
			button.setActionString("id:" + buttons[i][1]);
		}
	}

	@Override
	protected void onDestroy() {
		// Ends FileManager's page queue and the download-all queue, each only if it was started.
		if (FileManager.mainQue != null) {
			FileManager.mainQue.endQueue();
		}
		if (queueDwndAll != null) {
			queueDwndAll.endQueue();
		}
		super.onDestroy();
	}

	/**
	 * Downloads fromUrl into toPath (file), blocking: call it off the UI thread. The URL is in
	 * the catalog's getInProgress() meanwhile; the file appears only once complete.
	 */
	public static void downloadFile(File file, String folder, Catalog catalog, String fromUrl, String toPath) {
		// The URL is marked before any work and unmarked in finally, so DownloadPageAction's
		// contains check skips this URL while the download runs, whether it ends in success or
		// failure.
		catalog.getInProgress().add(fromUrl);
		try {
			new File(folder).mkdirs();
			// Bytes are written to toPath plus .part. Only an HTTP 200 with a successful copy
			// renames that file to the target.
			File part = new File(toPath + ".part");
			HttpURLConnection http = (HttpURLConnection) new URL(fromUrl).openConnection();
			// Connecting waits up to 10 s and each read up to 30 s; a timeout is an IOException
			// and is caught below.
			http.setConnectTimeout(10000);
			http.setReadTimeout(30000);
			if (http.getResponseCode() == HttpURLConnection.HTTP_OK
					&& UiUtils.copyFile(http.getInputStream(), part) == UiUtils.DOWNLOAD_SUCCES) {
				part.renameTo(file);
			}
			// After a rename there is no .part file left; otherwise this drops the incomplete
			// copy.
			part.delete();
			http.disconnect();
		} catch (IOException e) {
			// Failures are only logged; callers learn the outcome by checking whether the target
			// file exists.
			e.printStackTrace();
		} finally {
			catalog.getInProgress().remove(fromUrl);
		}
	}

	/**
	 * The image of that file, halved for a small memory class (16 MB or less); before Honeycomb
	 * (apiLevel 10 and below) in 16-bit colours.
	 */
	public static Bitmap loadFromUri(Context context, File file, int apiLevel, int memoryClass) throws IOException {
		// Example: with memoryClass 16, a 1600 x 2400 image decodes as 800 x 1200. RGB_565 uses 2
		// bytes per pixel instead of 4.
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (memoryClass <= 16) {
			options.inSampleSize = 2;
		}
		if (apiLevel <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			options.inPreferredConfig = Bitmap.Config.RGB_565;
		}
		InputStream in = new FileInputStream(file);
		try {
			// Kept in the static field as well as returned; decodeStream gives null for data it
			// cannot decode, and that null is returned as is.
			bitmap = BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		return bitmap;
	}
}

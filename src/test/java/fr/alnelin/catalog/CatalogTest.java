/*
 * Drives the catalogue screens end to end against the content server. open starts the app, runs
 * LoadCatalogue and waits for CatalogActivity with its page image; the helpers then reach the
 * catalogue's parts by id through ScopingManager and touch them with real motion events sent
 * through the window. The tests cover the buttons, summary, A–Z index, search, hotspots, help and
 * an unreadable description, several of them after changing a served file with put or taking the
 * server down. Downloads arrive on background threads, so results are awaited with waitUntil
 * rather than read at once.
 */
package fr.alnelin.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.alnelin.AppHarness;
import fr.alnelin.R;
import fr.alnelin.catalog.abstracts.AbstractContainer;
import fr.alnelin.catalog.actions.ManageMapsAndHotspotsAction;
import fr.alnelin.catalog.managers.ScopingManager;
import fr.alnelin.catalog.objects.Catalog;
import fr.alnelin.catalog.objects.NormalPage;
import fr.alnelin.catalog.objects.Page;
import fr.alnelin.catalog.objects.SearchScroll;
import fr.alnelin.catalog.objects.SummaryRow;
import fr.alnelin.catalog.objects.SummaryScroll;
import fr.alnelin.catalog.objects.Txt;
import fr.alnelin.catalogs.CatalogContact;
import fr.alnelin.catalogs.CatalogHelp;
import fr.alnelin.catalogs.LoadCatalogue;
import fr.alnelin.home.Start;
import fr.alnelin.utils.UiUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

	/** The catalogue opened as the catalogue home's tap opens it, at that page, its image shown. */
	static CatalogActivity open(int page) {
		// startApp resets the server, so files changed by an earlier test do not carry over.
		final Start start = AppHarness.startApp();
		// The catalogue's config task is the one of type ktaSum; page is where the catalogue
		// opens.
		new LoadCatalogue(start, page, false).execute(UiUtils.getTaskFromConfig(start, "ktaSum"));
		AppHarness.waitUntil("the catalogue opens", () -> shadowOf(start).peekNextStartedActivity() != null);
		CatalogActivity activity = AppHarness.nextActivity(start, CatalogActivity.class);
		// The catalogue counts as ready only once the current page's image has a drawable, which
		// needs its download.
		AppHarness.waitUntil("the page image shows", () -> image(catalog().getCurrentPage()).getDrawable() != null);
		return activity;
	}

	static Catalog catalog() {
		return (Catalog) object("catalog");
	}

	static AbstractContainer object(String id) {
		// Lookups go through the ScopingManager singleton, so they return what the latest
		// catalogue screen registered, or null once an object is gone.
		return ScopingManager.getInstance().getObjectById(id);
	}

	static ImageView image(int page) {
		// The page image sits two levels down: the page's first child is a NormalPage, whose first
		// child is the image.
		return (ImageView) ((NormalPage) ((Page) catalog().getChildAt(page)).getChildAt(0)).getChildAt(0);
	}

	/** A finger's tap at that point of the view, through the window. */
	static void tap(CatalogActivity activity, View view, float x, float y) {
		int[] at = new int[2];
		// The point is in the view's own coordinates and is shifted by the view's place in the
		// window, since the events go to the decor view and reach their target through the normal
		// touch routing.
		view.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		View window = activity.getWindow().getDecorView();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
		// Down and up at the same instant and spot make a tap, not a drag; idling afterwards runs
		// what the tap posted.
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
		AppHarness.idle();
	}

	static void press(CatalogActivity activity, String button) {
		View view = object(button);
		// Aims at the centre, e.g. (40, 20) on an 80 by 40 button.
		tap(activity, view, view.getWidth() / 2f, view.getHeight() / 2f);
	}

	@Test
	public void theButtonsMoveThePageAndItsImageIsDownloaded() {
		CatalogActivity activity = open(0);
		// Page images are saved in the app's external files folder, named by four-digit page
		// number.
		File folder = new File(activity.getExternalFilesDir(null), "CataloguePrintemps");
		assertEquals(0, catalog().getCurrentPage());
		assertTrue(new File(folder, "0000.png").isFile());

		press(activity, "next_btn");
		assertEquals(1, catalog().getCurrentPage());
		AppHarness.waitUntil("page 1 shows", () -> image(1).getDrawable() != null);
		assertTrue(new File(folder, "0001.png").isFile());
		assertEquals(View.VISIBLE, catalog().getChildAt(1).getVisibility());
		// Only the current page is visible; the page left behind is gone.
		assertEquals(View.GONE, catalog().getChildAt(0).getVisibility());

		press(activity, "last_btn");
		// The catalogue has five pages, 0 to 4, so last goes to 4, and next there stays at 4.
		assertEquals(4, catalog().getCurrentPage());
		AppHarness.waitUntil("page 4 shows", () -> image(4).getDrawable() != null);
		press(activity, "next_btn");
		assertEquals(4, catalog().getCurrentPage());

		press(activity, "prev_btn");
		assertEquals(3, catalog().getCurrentPage());
		AppHarness.waitUntil("page 3 shows", () -> image(3).getDrawable() != null);
		// Page 3 came from the server, while page 2, skipped by the jump from 1 to 4, was never
		// downloaded.
		assertTrue(AppHarness.server().requests().contains("GET /kta/data/0003.png"));
		assertTrue(!new File(folder, "0002.png").exists());
	}

	@Test
	public void theSummaryListsItsEntriesAndARowOpensItsPage() {
		CatalogActivity activity = open(0);
		press(activity, "summary_btn");
		assertTrue(catalog().getIsInSummary());
		final SummaryScroll scroll = (SummaryScroll) object("summaryScroll");
		// Five rows at the first level, with the last row's thumbnail loaded, mean the whole level
		// is in.
		AppHarness.waitUntil("the thumbnails show", () -> scroll.getSummaryRows().size() == 5
				&& ((ImageView) scroll.getSummaryRows().get(4).getChildAt(2)).getDrawable() != null);
		assertEquals(activity.getString(R.string.summary), text(((Txt) object("catalogTitle")).getTextView()));
		assertEquals("Le salon", text(scroll.getSummaryRows().get(1).getChildAt(0)));
		// A row holds its title, a page label and a thumbnail as children 0, 1 and 2.
		assertEquals(activity.getString(R.string.page_number) + "1", text(scroll.getSummaryRows().get(1).getChildAt(1)));
		assertEquals("La salle à manger", text(scroll.getSummaryRows().get(2).getChildAt(0)));
		// A row with a single child is a chapter: a title with no page label or thumbnail.
		assertEquals(1, scroll.getSummaryRows().get(2).getChildCount());

		// a chapter's row shows its entries, a chapter inside it the next level
		tapRow(activity, scroll, 2);
		AppHarness.waitUntil("the chapter shows", () -> scroll.getSummaryRows().size() == 2
				&& ((ImageView) scroll.getSummaryRows().get(0).getChildAt(2)).getDrawable() != null);
		assertEquals("Chaises et tables", text(scroll.getSummaryRows().get(0).getChildAt(0)));
		assertEquals(activity.getString(R.string.page_number) + "2", text(scroll.getSummaryRows().get(0).getChildAt(1)));
		assertEquals("Les lampes", text(scroll.getSummaryRows().get(1).getChildAt(0)));
		tapRow(activity, scroll, 1);
		AppHarness.waitUntil("the inner chapter shows", () -> scroll.getSummaryRows().size() == 1);
		assertEquals("Suspensions", text(scroll.getSummaryRows().get(0).getChildAt(0)));
		// Two chapter levels have been entered, so the depth reads 2.
		assertEquals(2, catalog().getLenghtTree());
		tapRow(activity, scroll, 0);
		assertTrue(!catalog().getIsInSummary());
		// Tapping an entry of the inner chapter leaves the summary at that entry's page, 4.
		assertEquals(4, catalog().getCurrentPage());

		// opened again, it starts from the first level
		press(activity, "summary_btn");
		final SummaryScroll again = (SummaryScroll) object("summaryScroll");
		AppHarness.waitUntil("the summary shows", () -> again.getSummaryRows().size() == 5);
		tapRow(activity, again, 3);
		assertTrue(!catalog().getIsInSummary());
		// The summary is detached once a row opens a page.
		assertNull(again.getParent());
		assertEquals(3, catalog().getCurrentPage());
		AppHarness.waitUntil("page 3 shows", () -> image(3).getDrawable() != null);

		press(activity, "summary_btn");
		assertTrue(catalog().getIsInSummary());
		// The button toggles: a second press closes the summary on the page it was opened from.
		press(activity, "summary_btn");
		assertTrue(!catalog().getIsInSummary());
		assertEquals(3, catalog().getCurrentPage());
	}

	static void tapRow(CatalogActivity activity, SummaryScroll scroll, int row) {
		SummaryRow tapped = scroll.getSummaryRows().get(row);
		// Row positions are relative to the scroll, and 5 pixels in lands inside the row rather
		// than on its edge.
		tap(activity, scroll, tapped.getXPos() + 5, tapped.getYPos() + 5);
	}

	static boolean shows(View view, String text) {
		// Depth-first search for a TextView with exactly that text anywhere under the view.
		if (view instanceof TextView && text.equals(text(view))) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** The results on screen when the last search was typed, which stay until the new ones replace them. */
	static AbstractContainer resultsBefore;

	/** Types the word in the search field and hits the keyboard's search key. */
	static void search(String word) {
		// Kept so that waitForResults can tell the new results from the ones still shown.
		resultsBefore = object("searchScroll");
		EditText field = (EditText) ((Txt) object("searchField")).getChildAt(0);
		field.setText(word);
		// onEditorAction with the search action runs the field's editor action, as the keyboard's
		// key would.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppHarness.idle();
	}

	/** The results once they show that many rows (none: the no-result text alone). */
	static SearchScroll waitForResults(final int rows) {
		// Three checks: a results object exists, it is not the previous one, and its rows match;
		// for 0 rows Math.max expects one child, the no-result text, and no search rows.
		AppHarness.waitUntil(rows + " search rows", () -> object("searchScroll") != null && object("searchScroll") != resultsBefore && ((SearchScroll) object("searchScroll")).getChildCount() == Math.max(rows, 1)
				&& ((SearchScroll) object("searchScroll")).getSearchRows().size() == rows);
		return (SearchScroll) object("searchScroll");
	}

	@Test
	public void theIndexListsTheServedWordsByLetterAndAWordRunsItsSearch() {
		CatalogActivity activity = open(0);
		press(activity, "index_btn");
		final ListView list = (ListView) activity.findViewById(R.id.lv_index);
		AppHarness.waitUntil("the index shows", () -> list.getAdapter() != null);
		assertTrue(catalog().getIsInIndexAZ());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_index).getVisibility());
		assertTrue(AppHarness.server().requests().contains("GET /kta/config/index.js"));
		// Each letter heads the words that start with it, and a plural is listed apart from its
		// singular.
		String[] rows = { "C", "canape", "chaise", "chaises", "J", "jardin", "L", "lampe", "lampes", "T", "table" };
		assertEquals(rows.length, list.getAdapter().getCount());
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i], list.getAdapter().getItem(i));
		}
		View chaises = list.getAdapter().getView(3, null, list);
		// A word on several pages, such as chaises on 2 and 3, takes the pages label, a word on
		// one page such as jardin the page label, and a letter row hides its label.
		assertEquals(activity.getString(R.string.pages) + "2 3", text(chaises.findViewById(R.id.tv_list_item_pages)));
		assertEquals(activity.getString(R.string.page) + "3", text(list.getAdapter().getView(5, null, list).findViewById(R.id.tv_list_item_pages)));
		assertEquals(View.GONE, list.getAdapter().getView(4, null, list).findViewById(R.id.tv_list_item_pages).getVisibility());

		// Row 10 is table; clicking it runs that word's search and closes the index.
		list.performItemClick(list.getAdapter().getView(10, null, list), 10, 10);
		SearchScroll results = waitForResults(4);
		assertEquals(View.GONE, activity.findViewById(R.id.fl_index).getVisibility());
		assertEquals(activity.getString(R.string.page_number) + "4", text(results.getSearchRows().get(3).getChildAt(1)));
		assertTrue(text(results.getSearchRows().get(0).getChildAt(0)).startsWith("table - ...ssins déhoussables. Table basse"));

		// Next pressed while in the index only closes it and its results; the page stays at 0.
		press(activity, "next_btn");
		assertTrue(!catalog().getIsInIndexAZ());
		assertNull(object("searchScroll"));
		assertNull(results.getParent());
		assertEquals(0, catalog().getCurrentPage());
	}

	/** An entry without a page number adds no row; the thumbnails still go to their own rows. */
	@Test
	public void aSummaryEntryWithoutAPageNumberLeavesTheOtherThumbnailsInPlace() {
		CatalogActivity activity = open(0);
		// The put comes before the press, so the summary reads the changed file; the first entry's
		// page is not a number.
		AppHarness.server().put("/kta/config/Summary.xml", "<grp lib=\"Catalogue Printemps\"><goto lib=\"Sommaire\" page=\"i\" img=\"0000\"/>"
				+ "<goto lib=\"Le salon\" page=\"1\" img=\"0001\"/><goto lib=\"Le jardin\" page=\"3\" img=\"0003\"/></grp>");
		press(activity, "summary_btn");
		final SummaryScroll scroll = (SummaryScroll) object("summaryScroll");
		AppHarness.waitUntil("the thumbnails show", () -> scroll.getChildCount() == 2
				&& ((ImageView) ((ViewGroup) scroll.getChildAt(1)).getChildAt(2)).getDrawable() != null);
		// Only the two numbered entries make rows, and the second is page 3.
		assertEquals(3, ((SummaryRow) scroll.getChildAt(1)).getPageNr());
		// The first row's thumbnail still loaded, so the skipped entry did not shift the
		// thumbnails.
		assertNotNull(((ImageView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(2)).getDrawable());
	}

	/** Opened first with the server down, the index can't be read: it shows empty, then fills once the server is back. */
	@Test
	public void anIndexThatCantBeReadShowsEmptyAndFillsLater() {
		CatalogActivity activity = open(0);
		// With the server down the index file can't be read, yet the list still gets an adapter,
		// empty.
		AppHarness.server().setDown(true);
		press(activity, "index_btn");
		final ListView list = (ListView) activity.findViewById(R.id.lv_index);
		AppHarness.waitUntil("the index shows", () -> list.getAdapter() != null);
		assertEquals(0, list.getAdapter().getCount());
		// This press closes the index, so the next one opens it again and reads the file anew.
		press(activity, "index_btn");

		AppHarness.server().setDown(false);
		press(activity, "index_btn");
		// Eleven rows, as in the served index of the first index test.
		AppHarness.waitUntil("the index fills", () -> list.getAdapter().getCount() == 11);
	}

	@Test
	public void aWordListsItsPagesWithTheTextAroundItAndARowOpensItsPage() {
		CatalogActivity activity = open(0);
		// Page 1's text is replaced before searching, so it holds the accented word.
		AppHarness.server().put("/kta/txt/0001.txt", "Le salon.\nCanapé trois places en lin lavé, coussins déhoussables.");
		search("chaise");
		SearchScroll results = waitForResults(3);
		assertTrue(catalog().getIsInSearch());
		// the word's page, then its plural's pages
		SummaryRow first = results.getSearchRows().get(0);
		Spanned found = (Spanned) ((TextView) first.getChildAt(0)).getText();
		assertTrue(found.toString().startsWith("chaise - ... La salle à manger. Chaise en chêne massif"));
		// Only the matched word is coloured, and the match ignores case: chaise finds Chaise.
		ForegroundColorSpan[] highlights = found.getSpans(0, found.length(), ForegroundColorSpan.class);
		assertEquals(1, highlights.length);
		assertEquals("Chaise", found.subSequence(found.getSpanStart(highlights[0]), found.getSpanEnd(highlights[0])).toString());
		assertEquals(activity.getString(R.string.page_number) + "2", text(first.getChildAt(1)));
		assertNotNull(((ImageView) first.getChildAt(2)).getDrawable());
		// The third row is page 3, found through the plural.
		assertEquals(activity.getString(R.string.page_number) + "3", text(results.getSearchRows().get(2).getChildAt(1)));
		assertTrue(text(results.getSearchRows().get(2).getChildAt(0)).contains("deux chaises et une table"));

		// accents are ignored
		search("Canapé");
		results = waitForResults(1);
		assertEquals(activity.getString(R.string.page_number) + "1", text(results.getSearchRows().get(0).getChildAt(1)));

		search("armoire");
		results = waitForResults(0);
		// No results leave only the no-result message as the scroll's child.
		assertEquals(activity.getString(R.string.search_no_result), text(results.getChildAt(0)));

		// the first listed page's text lacks the word: no row for it, and no message above the others
		search("table");
		results = waitForResults(3);
		assertEquals(activity.getString(R.string.page_number) + "2", text(results.getSearchRows().get(0).getChildAt(1)));

		search("chaise");
		results = waitForResults(3);
		SummaryRow third = results.getSearchRows().get(2);
		// Tapping a result closes the search and opens its page.
		tap(activity, results, third.getXPos() + 5, third.getYPos() + 5);
		assertTrue(!catalog().getIsInSearch());
		assertNull(results.getParent());
		assertEquals(3, catalog().getCurrentPage());
		AppHarness.waitUntil("page 3 shows", () -> image(3).getDrawable() != null);
	}

	/** Taps the page where the 300x400 page image has that pixel. */
	static void tapImage(CatalogActivity activity, float x, float y) {
		ImageView image = image(catalog().getCurrentPage());
		// The rectangle starts as the drawable's size and is mapped through the image matrix to
		// where it is drawn.
		RectF shown = new RectF(0, 0, image.getDrawable().getIntrinsicWidth(), image.getDrawable().getIntrinsicHeight());
		image.getImageMatrix().mapRect(shown);
		// The pixel is scaled from the 300 by 400 image to the shown rectangle: shown at 600 by
		// 800 from (0, 0), pixel (80, 90) becomes (160, 180) in the view.
		tap(activity, image, shown.left + x * shown.width() / 300, shown.top + y * shown.height() / 400);
	}

	static WebView webView(View view) {
		// Depth-first; returns the first WebView met, or null.
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = webView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void theHotspotsOfAPageRunTheirLinks() {
		CatalogActivity activity = open(1);

		// The top-left hotspot opens a dialog holding a web page.
		tapImage(activity, 80, 90);
		assertTrue(ManageMapsAndHotspotsAction.alertDialog.isShowing());
		WebView web = webView(ManageMapsAndHotspotsAction.alertDialog.getWindow().getDecorView());
		assertEquals("http://localhost:8765/kta/pages/canape.html", shadowOf(web).getLastLoadedUrl());
		ManageMapsAndHotspotsAction.alertDialog.dismiss();

		// This hotspot starts a mail with attachments through a chooser.
		tapImage(activity, 150, 330);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("contact@alnelin.fr", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// This one asks before moving to page 3; clicking the neutral button goes there.
		tapImage(activity, 220, 90);
		android.app.AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(question.isShowing());
		assertEquals("Voulez-vous aller à la page 3?", shadowOf(question).getMessage().toString());
		question.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppHarness.idle();
		assertEquals(3, catalog().getCurrentPage());
		AppHarness.waitUntil("page 3 shows", () -> image(3).getDrawable() != null);

		// page 3 has no hotspot
		tapImage(activity, 80, 90);
		// No new dialog and no started activity show that the tap did nothing.
		assertEquals(question, ShadowDialog.getLatestDialog());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(3, catalog().getCurrentPage());
	}

	@Test
	public void theHelpShowsItsPicturesAndTextsAndItsContactCloses() {
		CatalogActivity activity = open(0);
		press(activity, "help_btn");
		CatalogHelp help = AppHarness.nextActivity(activity, CatalogHelp.class);
		Gallery gallery = (Gallery) help.findViewById(R.id.gallery);
		AppHarness.idle();
		// Four pictures; at the first the left arrow is hidden, at the last the right one.
		assertEquals(4, gallery.getAdapter().getCount());
		assertEquals(help.getString(R.string.kta_dbtap_description), text(help.findViewById(R.id.photo_desc)));
		assertEquals(View.GONE, help.findViewById(R.id.goLeft).getVisibility());
		gallery.setSelection(3);
		AppHarness.idle();
		assertEquals(help.getString(R.string.kta_lecture_description), text(help.findViewById(R.id.photo_desc)));
		assertEquals(View.GONE, help.findViewById(R.id.goRight).getVisibility());
		assertEquals(View.VISIBLE, help.findViewById(R.id.goLeft).getVisibility());

		help.findViewById(R.id.catalog_contact).performClick();
		CatalogContact contact = AppHarness.nextActivity(help, CatalogContact.class);
		contact.findViewById(R.id.catalog_contact).performClick();
		// The contact screen's own button finishes it.
		assertTrue(contact.isFinishing());
	}

	@Test
	public void aDescriptionItCannotReadShowsTheServerAlertAndCloses() {
		final Start start = AppHarness.startApp();
		// An HTML page served in place of the description XML makes reading it fail.
		AppHarness.server().put("/kta/config/main_mobile.xml", "<html><body>Erreur</body></html>");
		new LoadCatalogue(start, 0, false).execute(UiUtils.getTaskFromConfig(start, "ktaSum"));
		AppHarness.waitUntil("the catalogue opens", () -> shadowOf(start).peekNextStartedActivity() != null);
		final CatalogActivity activity = AppHarness.nextActivity(start, CatalogActivity.class);

		// The failure shows the no_server text, and then the activity finishes on its own.
		assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(R.string.no_server)));
		AppHarness.waitUntil("the catalogue closes", () -> activity.isFinishing());
	}
}

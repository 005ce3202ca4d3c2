/*
 * Opens and closes the catalog's summary panel. startAction first checks the catalog's mode. In
 * zoom, slideshow or favorites mode it queues the actions that leave that mode, then goToSummary
 * again, so this action runs once more with the catalog back in normal view; search and the A–Z
 * index are left through goBackFromSearch, and 3D mode is torn down directly. In normal view it
 * either builds the search view and summary scroll and starts DwnSummary, or removes them and
 * restores the title. DwnSummary fetches and parses Summary.xml and hands its entries to
 * setAdapter, which lays out one row per entry and runs Dwn_images for missing thumbnails before
 * each row's image is filled from disk.
 */
package fr.alnelin.catalog.actions;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import fr.alnelin.R;
import fr.alnelin.catalog.CatalogActivity;
import fr.alnelin.catalog.SummaryHandler;
import fr.alnelin.catalog.abstracts.AbstractContainer;
import fr.alnelin.catalog.eventHandlerPack.QueueHandler;
import fr.alnelin.catalog.managers.FileManager;
import fr.alnelin.catalog.managers.ScopingManager;
import fr.alnelin.catalog.objects.Catalog;
import fr.alnelin.catalog.objects.DiaporamaPage;
import fr.alnelin.catalog.objects.DiaporamaScroll;
import fr.alnelin.catalog.objects.NormalPage;
import fr.alnelin.catalog.objects.Page;
import fr.alnelin.catalog.objects.SearchView;
import fr.alnelin.catalog.objects.SummaryRow;
import fr.alnelin.catalog.objects.SummaryScroll;
import fr.alnelin.catalog.objects.Txt;
import fr.alnelin.utils.UiUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class GoToSummaryAction extends AbstractAction {
	private static final String TAG = "GoToSummaryAction";
	/**
	 * Zero-padded page image names, without extension, that setAdapter found missing or empty on
	 * disk; Dwn_images downloads them in this order.
	 */
	List<String> fileToDwnd;
	/**
	 * summaryScroll child indices of rows whose thumbnail had to be downloaded; setAdapter only
	 * checks whether it is empty to choose between starting Dwn_images and loading images at once.
	 */
	List<Integer> posForChildrenToDwnd;
	/**
	 * summaryScroll child indices of every image row, used to set each row's thumbnail from its
	 * file on disk.
	 */
	List<Integer> posForChildrenToLoadFromUri;
	/**
	 * Per-catalog directory under the app's external files dir, named by the catalog description;
	 * holds Summary.xml and the thumbnail files.
	 */
	File folder;
	/**
	 * Concatenated with kta_images_url and a file name to form a thumbnail's download URL in
	 * Dwn_images.
	 */
	String mUrlImage;
	String kta_images_url;
	Catalog target;
	int scrollWidth,scrollHeight,searchViewWidth,searchViewHeight,scrollXPos,scrollYPos,searchViewXPos,searchViewYPos,oldRotation=0;
	/**
	 * Summary state read before it is toggled: false means this call opens the summary, true means
	 * it closes it.
	 */
	boolean is_in_summary;
	File summaryFile;
	/**
	 * Static, so whichever instance runs the closing branch can cancel the download started by the
	 * instance that opened the summary.
	 */
	public static Dwn_images dwn_imageTask;
  	SummaryScroll summaryScroll;
  	SearchView searchView;
	/**
	 * Summary button geometry, copied from the scoped summary_btn object when it exists and left
	 * at 0 otherwise.
	 */
	int summary_btn_width=0,summary_btn_height=0,summary_btn_xpos=0,summary_btn_ypos=0,current_page;
	Page currentPage;
	ImageView iv;
	AbstractContainer summary_btn;
	ArrayList<String>selectionListeGrp2;
	public GoToSummaryAction(AbstractContainer caller,
			AbstractContainer initiator, Object target, Boolean confirmation,Map<String,String> params) {
		super(caller, initiator, target, confirmation,params);
	}
	@Override
	public void startAction() {
		// The if/else chain picks one mode per call, and its order decides which wins when several
		// flags are set, zoom first.
		target=(Catalog)getTargetObject();
		if (target.getIsInZoomMode()) {
			// Leaving zoom takes its own actions, so the request is replayed: end zoom, a
			// doNothing step, then goToSummary with the same initiator, run in that order by the
			// queue.
			QueueHandler mainQue=QueueHandler.addQueue(null, false, null, null,false);
			List<AbstractAction>actions=ActionManager.getInstance().getAction("zoomPageEnd", null, null, target.getInternalId(), "zoomPageEnd",false,paramsObject );
			for (AbstractAction abstractAction : actions) {
				mainQue.addItemToQueue(abstractAction);
			}
			for (AbstractAction abstractAction : ActionManager.getInstance().getAction("doNothing", null, null, target.getInternalId(), "doNothing",false,paramsObject )) {
				mainQue.addItemToQueue(abstractAction);
			}
			for (AbstractAction abstractAction : ActionManager.getInstance().getAction("goToSummary", null, getInitiatorObject(), target.getInternalId(), "goToSummary",false,paramsObject )) {
				mainQue.addItemToQueue(abstractAction);
			}
			mainQue.startQueue();
		}else if (target.getIsIn3DMode()) {
			// 3D mode is left without building the summary: the summary flag is still flipped and
			// 3D cleared, then the slideshow scroll is emptied and detached.
			is_in_summary=target.getIsInSummary();
			target.setIsInSummary(!target.getIsInSummary());
			target.setIsIn3DMode(false);
			current_page=target.getCurrentPage();
			currentPage=(Page)target.getChildAt(current_page);
			iv=(ImageView)((NormalPage)currentPage.getChildAt(0)).getChildAt(0);
			DiaporamaScroll diapoScroll=(DiaporamaScroll)ScopingManager.getInstance().getObjectById("diapoScroll");
			for (DiaporamaPage diapoPage : diapoScroll.getDiapoPages()) { // vidage de la liste des pages de diapo
				((ImageView)diapoPage.getChildAt(0)).setImageBitmap(null);
				((ImageView)diapoPage.getChildAt(0)).setImageDrawable(null);
				diapoScroll.items.remove(diapoPage);
			}
			// The page list is replaced by an empty vector and the scroll is removed both from the
			// view tree and from the catalog's items list.
			diapoScroll.setDiapoPages(new Vector<DiaporamaPage>(0));
			diapoScroll.removeAllViews();
			target.removeView(diapoScroll);
			target.items.remove(diapoScroll);
		} else if (target.getIsInDiapoMode()) {
			// A slideshow image download that is still running is cancelled and its static handle
			// cleared before the slideshow is left.
			if (FileManager.dwn_imageTask!=null) {
				FileManager.dwn_imageTask.cancel(true);
				FileManager.dwn_imageTask=null;
			}
			QueueHandler mainQue=QueueHandler.addQueue(null, false, null, null,false);
			// toSummary is put in the shared params, and the same map is passed to every queued
			// action, including the replayed goToSummary.
			paramsObject.put("toSummary", "true");
			List<AbstractAction>actions=ActionManager.getInstance().getAction("goBackFromDiapoPage", null, null, target.getInternalId(), "goBackFromDiapoPage",false,paramsObject );
			for (AbstractAction abstractAction : actions) {
				mainQue.addItemToQueue(abstractAction);
			}
			for (AbstractAction abstractAction : ActionManager.getInstance().getAction("doNothing", null, null, target.getInternalId(), "doNothing",false,paramsObject )) {
				mainQue.addItemToQueue(abstractAction);
			}
			for (AbstractAction abstractAction : ActionManager.getInstance().getAction("goToSummary", null, getInitiatorObject(), target.getInternalId(), "goToSummary",false,paramsObject )) {
				mainQue.addItemToQueue(abstractAction);
			}
			mainQue.startQueue();
		}else if (target.getIsInFavoritesList()) {
			QueueHandler mainQue=QueueHandler.addQueue(null, false, null, null,false);
			// Favorites are left through the same goBackFromDiapoPage sequence as the slideshow,
			// with no download to cancel.
			paramsObject.put("toSummary", "true");
			List<AbstractAction>actions=ActionManager.getInstance().getAction("goBackFromDiapoPage", null, null, target.getInternalId(), "goBackFromDiapoPage",false,paramsObject );
			for (AbstractAction abstractAction : actions) {
				mainQue.addItemToQueue(abstractAction);
			}
			for (AbstractAction abstractAction : ActionManager.getInstance().getAction("doNothing", null, null, target.getInternalId(), "doNothing",false,paramsObject )) {
				mainQue.addItemToQueue(abstractAction);
			}
			for (AbstractAction abstractAction : ActionManager.getInstance().getAction("goToSummary", null, getInitiatorObject(), target.getInternalId(), "goToSummary",false,paramsObject )) {
				mainQue.addItemToQueue(abstractAction);
			}
			mainQue.startQueue();
		} else if (target.getIsInSearch()) {			
			QueueHandler mainQue=QueueHandler.addQueue(null, false, null, null,false);
			// Only goBackFromSearch is queued; no goToSummary follows, so leaving search here does
			// not open the summary.
			List<AbstractAction>actions=ActionManager.getInstance().getAction("goBackFromSearch", null, null, target.getInternalId(), "goBackFromSearch",false,paramsObject );
			for (AbstractAction abstractAction : actions) {
				mainQue.addItemToQueue(abstractAction);
			}
			mainQue.startQueue();
		}else if (target.getIsInIndexAZ()) {
			target.setIsInIndexAZ(false);
			// When the A–Z panel is visible, hiding it is all this call does; otherwise the index
			// view is left the same way as search.
			if (((Activity)target.getContext()).findViewById(R.id.fl_index).getVisibility()==View.VISIBLE) {
				((Activity)target.getContext()).findViewById(R.id.fl_index).setVisibility(View.GONE);
				//on redemmare le dwnd all
				if ("y".equals(target.getCatalogInfo().getDwndAll())){
	            	File folder=new File(target.getContext().getExternalFilesDir(null)+"/"+target.getCatalogInfo().getCatalogDesc());
	            	folder.mkdirs();
					FileManager.verifyCurrentPage(folder.getPath(), target.getCurrentPage(), target.getCatalogInfo().getDwndAll());
				}
			}else{
				QueueHandler mainQue=QueueHandler.addQueue(null, false, null, null,false);
				for (AbstractAction abstractAction : ActionManager.getInstance().getAction("goBackFromSearch", null, null, target.getInternalId(), "goBackFromSearch",false,paramsObject )) {
					mainQue.addItemToQueue(abstractAction);
				}
				mainQue.startQueue();
			}
		}else{
			// Normal view: the flag is flipped first, and is_in_summary keeps the old value to
			// choose between opening and closing.
			is_in_summary=target.getIsInSummary();
			target.setIsInSummary(!target.getIsInSummary());
			current_page=target.getCurrentPage();
			currentPage=(Page)target.getChildAt(current_page);
			iv=(ImageView)((NormalPage)currentPage.getChildAt(0)).getChildAt(0);
			float zoomedHeight=iv.getHeight()/2.0f;
			summary_btn=ScopingManager.getInstance().getObjectById("summary_btn");
			if (summary_btn!=null) {
				summary_btn_width=(int)summary_btn.getObjectWidth();
				summary_btn_height=(int)summary_btn.getObjectHeight();
				summary_btn_xpos=(int)summary_btn.getXPos();
				summary_btn_ypos=(int)summary_btn.getYPos();
			}
			if (!is_in_summary) {
				if (((Txt)ScopingManager.getInstance().getObjectById("catalogTitle"))!=null) {
					((Txt)ScopingManager.getInstance().getObjectById("catalogTitle")).getTextView().setText(target.getContext().getString(R.string.summary));
				}
				// The screen size class is refreshed before UiUtils.screenSize is read below.
				UiUtils.checkSize(target.getContext());
				DisplayMetrics dm = new DisplayMetrics();
				((Activity)target.getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);  
				int screen_width = dm.widthPixels;
				searchView=new SearchView(target.getContext()); //ajout de la searchview
				searchView.setInternalId("searchView");
				searchView.setParentSize((int)target.getObjectWidth(), (int)target.getObjectHeight());
				// The panel spans the whole catalog width except on large or xlarge screens, where
				// it takes half the screen width in orientation 1 and a third in orientation 2,
				// e.g. 1200 px in orientation 2 gives 400 px.
				searchViewWidth=(int)target.getObjectWidth();
				if (UiUtils.screenSize.equals("large") || UiUtils.screenSize.equals("xlarge")) {
					if (target.getCatalogInfo().getOrientation()==1) {
						searchViewWidth=screen_width/2;
					}
					if (target.getCatalogInfo().getOrientation()==2) {
						searchViewWidth=screen_width/3;
					}
				}
				int searchViewHeight=(int)target.getObjectHeight();
				// Right-aligned: a 1200 px catalog with a 400 px panel puts it at x = 800; y is
				// searchViewYPos, which keeps its default 0 in this class.
				searchViewXPos=(int)(target.getObjectWidth()-searchViewWidth);
				searchView.setObjectSize(""+searchViewWidth, ""+searchViewHeight);
				searchView.setXPos(""+searchViewXPos);
				searchView.setYPos(""+searchViewYPos);
				searchView.layout(searchViewXPos, searchViewYPos, searchViewXPos+searchViewWidth, searchViewYPos+searchViewHeight);
				searchView.setBackgroundDrawable(target.getContext().getResources().getDrawable(R.drawable.catalog_summary_bkg));
				target.addChildWithParentDim(searchView, target.getObjectWidth(), target.getObjectHeight());
				//tuer les queues en cours
				if (FileManager.mainQue!=null) {
					FileManager.mainQue.endQueue();
				}
				if (CatalogActivity.queueDwndAll!=null) {
					CatalogActivity.queueDwndAll.endQueue();
				}


				summaryScroll=new SummaryScroll(target.getContext()); //ajout du scroll qui accueillera les lignes du sommaire
				// The scroll sits inside the panel, inset by the catalog margins on each side: a
				// 400 px panel at x 800 with marginLeft 20 gives a 360 px scroll at x = 820.
				scrollWidth=searchViewWidth-target.getCatalogInfo().getMarginLeft()*2;
				scrollHeight=searchViewHeight-target.getCatalogInfo().getMarginTop()*2;
				summaryScroll.setInternalId("summaryScroll");
				summaryScroll.setParentSize(searchViewWidth, searchViewHeight);
				summaryScroll.setObjectSize(""+scrollWidth, ""+scrollHeight);
				int scrollXPos=searchViewXPos+target.getCatalogInfo().getMarginLeft();
				int scrollYPos=searchViewYPos+target.getCatalogInfo().getMarginTop();

				summaryScroll.setXPos(""+scrollXPos);
				summaryScroll.setYPos(""+scrollYPos);
				summaryScroll.layout(scrollXPos, scrollYPos, scrollWidth+scrollXPos, scrollHeight+scrollYPos);
				target.addChildWithParentDim(summaryScroll, searchViewWidth, searchViewHeight);
				summaryScroll.setActionString("id:summaryScrollActions");
				summaryScroll.setSummaryAction(this);
				folder=new File(target.getContext().getExternalFilesDir(null)+"/"+target.getCatalogInfo().getCatalogDesc());
				folder.mkdirs();
				// Summary.xml is cached in the catalog folder, and DwnSummary downloads it only
				// when it is absent or empty.
				summaryFile = new File(folder, "Summary.xml");

				DwnSummary dwnSummary = new DwnSummary();
				// From API 11 on, AsyncTask.execute runs tasks one at a time, so the thread pool
				// executor is named explicitly there; older versions use execute.
				if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					dwnSummary.executeOnExecutor(DwnSummary.THREAD_POOL_EXECUTOR, new Context[]{target.getContext()});
				} else {
					dwnSummary.execute(new Context[]{target.getContext()});
				}
			}else{
				// Closing: the catalog's navigation tree is reset to an empty five-slot array.
				target.setLenghtTree(0);
				target.setTree(new String[5]);
				// The soft keyboard is hidden and focus moves to the parent of the main frame, so
				// no field of the search view being removed keeps it.
				InputMethodManager imm = (InputMethodManager)((Activity)target.getContext()).getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
				((FrameLayout)ScopingManager.getInstance().getObjectById("mainframe").getParent()).requestFocus();
				// Each of the three thumbnail tasks is cancelled in its own try, because any of
				// them may be null and the resulting exception must not stop the other cancels.
				try {
					dwn_imageTask.cancel(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					GoBackFromSummaryAction.dwn_imageTask.cancel(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					SummaryScroll.dwn_imageTask.cancel(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Integer percentage of pages downloaded, e.g. 45 of 120 gives 37; below 100 it is
				// shown after the catalog name.
				int percentage = (target.getPageDwnd()*100)/target.getCatalogInfo().getPagesNr();
				if (((Txt)ScopingManager.getInstance().getObjectById("catalogTitle"))!=null) {
					if (percentage < 100) {
						((Txt)ScopingManager.getInstance().getObjectById("catalogTitle")).getTextView().setText(target.getCatalogInfo().getCatalogName() + " (" + percentage + "%)");		
					} else {
						((Txt)ScopingManager.getInstance().getObjectById("catalogTitle")).getTextView().setText(target.getCatalogInfo().getCatalogName() + "");	
					}
				}
				// The views are looked up by their scoped ids, because this instance's fields are
				// set only by the call that opened the summary.
				summaryScroll=(SummaryScroll)ScopingManager.getInstance().getObjectById("summaryScroll");
				summaryScroll.removeRows();
				SearchView searchView=(SearchView)ScopingManager.getInstance().getObjectById("searchView");
				target.removeView(searchView);
				target.items.remove(searchView);
				target.removeView(summaryScroll);
				target.items.remove(summaryScroll);
				// Background downloading resumes from the current page when download-all is y,
				// unless toDiapo is present in the params.
				if ("y".equals(target.getCatalogInfo().getDwndAll()) && paramsObject.get("toDiapo")==null){
	            	File folder=new File(target.getContext().getExternalFilesDir(null)+"/"+target.getCatalogInfo().getCatalogDesc());
	            	folder.mkdirs();
					FileManager.verifyCurrentPage(folder.getPath(), currentPage.getPageNr(), target.getCatalogInfo().getDwndAll());
				}
				// Only the closing path ends the action here; the opening path returns while
				// DwnSummary is still running.
				endAndClearAction();
			}
		}
	}
	/**
	 * Fetches Summary.xml off the UI thread, then parses it and builds the rows in onPostExecute
	 * on the UI thread.
	 */
	public class DwnSummary extends AsyncTask<Context, Integer, Void> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Context... params) {
			// The download is skipped when a non-empty file is already cached or the same URL is
			// already in the catalog's in-progress list.
			if(!(summaryFile.isFile() && summaryFile.length() > 0) && ! target.getInProgress().contains(target.getCatalogInfo().getUrlSummary())){
				CatalogActivity.downloadFile(summaryFile,folder.getAbsolutePath(), target, target.getCatalogInfo().getUrlSummary(), summaryFile.getAbsolutePath());
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Void unused) {

			// Parse errors, including a missing file, are swallowed, and whatever
			// SummaryHandler.getListeGrp2 returns afterwards is still passed to setAdapter.
			try {
				/** Handling XML */
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp;
				sp = spf.newSAXParser();

				XMLReader xr = sp.getXMLReader();
				// pas de resolution des entites externes
				try {
					// External entity resolution is switched off; a parser that rejects these
					// features is used as it is.
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception e) {
				}

				/** Create handler to handle XML Tags */
				xr.setContentHandler(new SummaryHandler());
				xr.parse(new InputSource((summaryFile.toURL().openStream())));
			}
			catch(Exception e) {}

			selectionListeGrp2 = SummaryHandler.getListeGrp2();
			setAdapter(selectionListeGrp2);
		}
	}
	/**
	 * Builds one SummaryRow per non-null entry: title//page entries become image rows diapoHeight
	 * tall, others text rows summaryRowWithoutImageSize tall, each followed by a topMargin gap. It
	 * needs summaryScroll, folder and scroll sizes set by the opening branch.
	 */
	public void setAdapter(ArrayList<String> liste) {
		// The lists are created fresh on each call, so positions from an earlier summary are not
		// reused.
		fileToDwnd = new Vector<String>(0);
		posForChildrenToDwnd= new Vector<Integer>(0);
		posForChildrenToLoadFromUri=new Vector<Integer>(0);
		target.setLenghtTree(0);
		target.setTree(new String[5]);
		mUrlImage=target.getCatalogInfo().getKtaUrl();
		kta_images_url=target.getCatalogInfo().getDataUrl();
		int topMargin=0,summaryRowWithoutPage=0,leftMargin=0,rowWithoutPage=0;
		int marginToCenterRows=0,diapoWidth=0,diapoHeight=0,total_height=0,newXPos=0,newYPos,row_width;
		boolean stringwithpage;
		topMargin=target.getCatalogInfo().getMarginTop();
		leftMargin=target.getCatalogInfo().getMarginDiapo();
		// DiaporamaSize has the form width|height, e.g. 120|90; a value without the separator or
		// with a non-number throws here, before any row is built.
		diapoWidth=Integer.parseInt(target.getCatalogInfo().getDiaporamaSize().split("\\|")[0]);
		diapoHeight=Integer.parseInt(target.getCatalogInfo().getDiaporamaSize().split("\\|")[1]);
		summaryRowWithoutPage=target.getCatalogInfo().getSummaryRowWithoutImageSize();
		// The first pass only sums row heights, so that a short list can be centred vertically.
		for (int i = 0; i < liste.size(); i++) {
			String listItem = liste.get(i);
			if (listItem != null) {
				// les entrees avec page sont de la forme titre//numero
				stringwithpage=listItem.contains("//");
				if (stringwithpage) {
					total_height+=diapoHeight+topMargin;
				}else{
					total_height+=summaryRowWithoutPage+topMargin;
				}
			}
		}
		// Example: three image rows of 100 and one text row of 40 with topMargin 10 total 380; in
		// a 500 px scroll the rows start 60 px down, while longer lists start at 0.
		if (total_height<scrollHeight) {
			marginToCenterRows=(scrollHeight-total_height)/2;
		}
		for (int i = 0; i < liste.size(); i++) {
			String listItem = liste.get(i);
			try {
				if (listItem != null) {
					final String formatedi;
					stringwithpage=listItem.contains("//");
					File f;
					if (stringwithpage) {
						SummaryRow row=new SummaryRow(target.getContext());
						newXPos= leftMargin;
						// y is the summed height of the text and image rows before entry i: with a
						// text row at 0 and image rows at 1 and 2 (sizes above), i=1 gives 50+60 =
						// 110 and i=2 gives 50+60+110 = 220. Null entries count in i as image
						// rows.
						newYPos= (summaryRowWithoutPage+topMargin)*rowWithoutPage+marginToCenterRows+(i-rowWithoutPage)*(diapoHeight+topMargin);
						row.setParentSize(scrollWidth, scrollHeight);
						row.setXPos(""+newXPos);
						row.setYPos(""+newYPos);
						// The row keeps leftMargin free on both sides.
						row_width=scrollWidth-newXPos*2;
						row.setObjectSize(""+row_width, ""+diapoHeight);
						row.layout(newXPos, newYPos, newXPos+row_width,newYPos+diapoHeight);
						row.setPosition(i);
						summaryScroll.getSummaryRows().add(row);
						// Only the first two parts split on // are used; a page number that is not
						// an integer throws, the exception is printed and the entry gets no child
						// in the scroll, though it is already in getSummaryRows.
						String title = listItem.split("//")[0];//titre du chapitre
						String pagenumber = listItem.split("//")[1];//numero de la page
						int pagecatalog=Integer.parseInt(pagenumber);
						row.setPageNr(pagecatalog);
						TextView listTitle=null;
						listTitle = new TextView(target.getContext()); 
						listTitle.setText(title);
						// The title fills the top three quarters of the row to the right of a
						// thumbnail area diapoWidth wide; the page label fills the bottom quarter.
						listTitle.measure(View.MeasureSpec.makeMeasureSpec((int)row.getObjectWidth()-newXPos*2-diapoWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(diapoHeight*3/4, View.MeasureSpec.EXACTLY));
						listTitle.layout(diapoWidth+newXPos, 0, (int)row.getObjectWidth()-newXPos*2, diapoHeight*3/4);
						listTitle.setGravity(Gravity.CENTER_VERTICAL| Gravity.LEFT);
						listTitle.setTextColor(Color.WHITE);
						listTitle.setLines(3);
						listTitle.setEllipsize(TextUtils.TruncateAt.END);
						listTitle.setTextSize(12);
						row.addView(listTitle);
						TextView pageNumber = new TextView(target.getContext()); 
						pageNumber.setText(((Activity)target.getContext()).getResources().getString(R.string.page_number)+pagenumber);
						pageNumber.measure(View.MeasureSpec.makeMeasureSpec((int)row.getObjectWidth()-newXPos*2-diapoWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(diapoHeight/4, View.MeasureSpec.EXACTLY));
						pageNumber.layout(diapoWidth+newXPos, diapoHeight*3/4, (int)row.getObjectWidth()-newXPos*2, diapoHeight);
						pageNumber.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
						pageNumber.setTextColor(Color.WHITE);
						pageNumber.setSingleLine();
						pageNumber.setTextSize(12);
						row.addView(pageNumber);
						// The image is added after the two text views, so it is child 2 of the
						// row, the index the loaders read.
						ImageView image= new ImageView(target.getContext());
						// The file name is the page number plus the catalog offset, zero-padded to
						// four digits: offset 2 and page 15 give 0017, followed by the image
						// extension.
						formatedi=String.format(Locale.US, "%04d",target.getCatalogInfo().getOffset() + pagecatalog);
						f = new File(folder, formatedi + target.getCatalogInfo().getImgDiapoExtension());// si le fichier n'existe pas : a telecharger
						// Missing or empty files are queued for download. Rows are queued by the
						// child index that addChild below gives them, since entries that add no
						// row leave list and child indices apart.
						if(!(f.isFile() && f.length() > 0)){
							fileToDwnd.add(formatedi);
							posForChildrenToDwnd.add(summaryScroll.getChildCount());
						}
						// Every image row is queued for loading from disk, whether or not it needs
						// downloading first.
						posForChildrenToLoadFromUri.add(summaryScroll.getChildCount());
						image.layout(0, 0, diapoWidth, diapoHeight);
						row.addView(image);
						summaryScroll.addChild(row);
					}else{
						rowWithoutPage++;
						SummaryRow row=new SummaryRow(target.getContext());
						newXPos= leftMargin;
						// rowWithoutPage already counts this row, hence the -1 and +1: a text row
						// at i=0 gets just the centring margin as its y.
						newYPos= (rowWithoutPage-1)*(summaryRowWithoutPage+topMargin)+marginToCenterRows+(i-rowWithoutPage+1)*(diapoHeight+topMargin);
						row.setParentSize(scrollWidth, scrollHeight);
						row.setXPos(""+newXPos);
						row.setYPos(""+newYPos);
						row_width=scrollWidth-newXPos*2;
						row.setObjectSize(""+row_width, ""+summaryRowWithoutPage);
						row.layout(newXPos, newYPos, newXPos+row_width,newYPos+summaryRowWithoutPage);
						row.setPosition(i);
						summaryScroll.getSummaryRows().add(row);
						TextView listTitle=null;
						listTitle = new TextView(target.getContext()); 
						listTitle.setText(listItem);
						listTitle.measure(View.MeasureSpec.makeMeasureSpec(((int)row.getObjectWidth()-newXPos), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int)row.getObjectHeight(), View.MeasureSpec.EXACTLY));
						listTitle.layout(0, 0, (int)row.getObjectWidth()-newXPos, summaryRowWithoutPage);
						listTitle.setGravity(Gravity.CENTER_VERTICAL| Gravity.LEFT);
						listTitle.setTextColor(Color.WHITE);
						listTitle.setLines(3);
						listTitle.setEllipsize(TextUtils.TruncateAt.END);
						row.addView(listTitle);
						summaryScroll.addChild(row);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// If any thumbnail is missing, images are set only after Dwn_images finishes; otherwise
		// they are decoded from disk at once on the calling thread.
		if (posForChildrenToDwnd.size()>0) {
			dwn_imageTask= new Dwn_images();
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
				dwn_imageTask.execute(new Context[]{target.getContext()});
			}else{
				dwn_imageTask.executeOnExecutor(Dwn_images.THREAD_POOL_EXECUTOR, new Context[]{target.getContext()});
			}
		}else{
			for (int i = 0; i < posForChildrenToLoadFromUri.size(); i++) {
				final String formatedi;
				File f;
				// The queued positions are child indices of summaryScroll.
				formatedi=String.format(Locale.US, "%04d",((SummaryRow)summaryScroll.getChildAt(posForChildrenToLoadFromUri.get(i))).getPageNr() + target.getCatalogInfo().getOffset());
				f=new File(folder.getPath(), formatedi + target.getCatalogInfo().getImgDiapoExtension());
				try {
					((ImageView)((SummaryRow)summaryScroll.getChildAt(posForChildrenToLoadFromUri.get(i))).getChildAt(2)).setImageBitmap(CatalogActivity.loadFromUri(target.getContext(), f, target.getApiLevel(), target.getMemoryClass()));
					CatalogActivity.bitmap=null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Downloads the missing thumbnails behind a progress dialog, then fills every queued row's
	 * image, including rows whose files were already present.
	 */
	public class Dwn_images extends AsyncTask<Context, Integer, Void> {
		int prog=0;
		ProgressDialog progress=null;
		@Override
		protected void onPreExecute() {
			if (progress!=null && progress.isShowing()) {
				progress.dismiss();
			}
			progress = ProgressDialog.show(target.getContext(), "",
					target.getContext().getString(R.string.loading));
			// The dialog can be cancelled with the back key but not by touches outside it;
			// cancelling it closes only the dialog, not this task.
			progress.setCancelable(true);
			progress.setCanceledOnTouchOutside(false);
		}

		@Override
		protected Void doInBackground(Context... params) {
			// Progress is published once, with 0; the loop reports no further steps.
			publishProgress(prog);
			prog++;
			// isCancelled is checked between files, so cancel(true) from the closing branch stops
			// the loop before the next file.
			for (int i = 0; i < fileToDwnd.size() && !isCancelled(); i++) {

				File f = new File(folder.getPath(), fileToDwnd.get(i) + target.getCatalogInfo().getImgDiapoExtension());
				// Each file is checked again in case it appeared since setAdapter queued it, and
				// URLs already in the catalog's in-progress list are skipped.
				if(!f.isFile() || f.length() == 0){
					final String from = mUrlImage+kta_images_url+f.getName();
					if(!target.getInProgress().contains(from)){
						CatalogActivity.downloadFile(f, folder.getPath(), target, from, f.getPath());
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			((Activity)target.getContext()).setProgress(progress[0]);
		}

		@Override
		protected void onCancelled() {
			// When cancelled, only the dialog is closed; onPostExecute does not run, so no row
			// image is set.
			try {
				if (progress!=null && progress.isShowing()) {
					progress.cancel();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Void unused) {
			try {
				if (progress!=null && progress.isShowing()) {
					progress.cancel();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Thumbnails are decoded here on the UI thread, in the order the rows were queued,
			// using the same offset-based file names as setAdapter.
			for (int i = 0; i < posForChildrenToLoadFromUri.size(); i++) {
				final String formatedi;
				File f;
				formatedi=String.format(Locale.US, "%04d",((SummaryRow)summaryScroll.getChildAt(posForChildrenToLoadFromUri.get(i))).getPageNr() + target.getCatalogInfo().getOffset());
				f=new File(folder.getPath(), formatedi + target.getCatalogInfo().getImgDiapoExtension());
				try {
					((ImageView)((SummaryRow)summaryScroll.getChildAt(posForChildrenToLoadFromUri.get(i))).getChildAt(2)).setImageBitmap(CatalogActivity.loadFromUri(target.getContext(), f, target.getApiLevel(), target.getMemoryClass()));
					CatalogActivity.bitmap=null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Nothing to release here; the closing branch of startAction removes the summary views and
	 * calls endAndClearAction itself.
	 */
	@Override
	protected void endAction() {
	}

}

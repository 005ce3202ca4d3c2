/*
 * Runs a text search over a catalog's pages and shows one result row per matching page in a
 * scrolling list. startAction resets the shared static state and starts DwnIndexFiles, which
 * fetches the index and getText files in the background. Its onPostExecute then builds the scroll
 * area, normalizes the query, looks it and its plural up in a local database, and starts Dwn_task.
 * Dwn_task downloads thumbnails and page texts for one batch, then calls loadSearchResults for
 * each page of that batch on the UI thread. All of these read and write the same static fields, so
 * a new search overwrites whatever the previous one left there.
 */
package fr.alnelin.catalog.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import fr.alnelin.R;
import fr.alnelin.catalog.CatalogActivity;
import fr.alnelin.catalog.DBConnector;
import fr.alnelin.catalog.ManageIndexFile;
import fr.alnelin.catalog.abstracts.AbstractContainer;
import fr.alnelin.catalog.managers.FileManager;
import fr.alnelin.catalog.managers.ScopingManager;
import fr.alnelin.catalog.objects.Catalog;
import fr.alnelin.catalog.objects.SearchItem;
import fr.alnelin.catalog.objects.SearchScroll;
import fr.alnelin.catalog.objects.SearchView;
import fr.alnelin.catalog.objects.SummaryRow;
import fr.alnelin.catalog.objects.Txt;
import fr.alnelin.utils.UiUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

/**
 * The static fields are shared between the action, both nested tasks and loadSearchResults, so
 * their values are only meaningful after DwnIndexFiles.onPostExecute has set them.
 */
public class ShowSearchResultAction extends AbstractAction {

	private static final String TAG = "ShowSearchResultAction";
	/**
	 * Target object of the action, set in startAction and read by every later step.
	 */
	public static Catalog catalog;
	/**
	 * Database row for the normalized query, or null when the word is not found or its page list
	 * is empty.
	 */
	public static SearchItem searchWord;
	/**
	 * Database row for the plural form; it is looked up only when searchWord is non-null and has a
	 * non-empty plural.
	 */
	public static SearchItem searchWordPl;
	/**
	 * Page text for the row being built. Both copies are trimmed by the same amounts so that an
	 * index found in the normalized copy points to the same place in the accented one.
	 */
	public static String pdfTextContentWithAccents;
	public static String pdfTextContentWithoutAccents;
	/**
	 * Snippet window: characters kept before the match and after it. startAction resets both
	 * values.
	 */
	public static int nrCharsBeforeWord=20;
	public static int nrCharsAfterWord=200;
	/**
	 * Index of the match in the current page text, or -1 when the word is absent.
	 */
	public static int posOfWordInPdf;
	/**
	 * Raw query from the "text" param. The normalized copy is mapped, lowercased and stripped of
	 * spaces, and Dwn_task.onPostExecute replaces it with the plural before building plural rows.
	 */
	static String wordToFoundWithAccents;
	public static String wordToFoundWithoutAccents;
	/**
	 * Snippet for the current row: "..." + page text excerpt + an ellipsis.
	 */
	public static String searchResult;
	static Txt searchField;
	/**
	 * Created in DwnIndexFiles.doInBackground; loadSearchResults and Dwn_task use it to fetch and
	 * read page texts.
	 */
	public static ManageIndexFile indexFileManager;
	AbstractContainer summary_btn;
	/**
	 * Stays 0 when there is no "summary_btn" object.
	 */
	int summary_btn_height=0;
	
	/**
	 * Character maps cut out of the getText file: character i of withAccents is replaced by
	 * character i of withoutAccents, so the second string must be at least as long as the first.
	 */
	public static String withAccents, withoutAccents;
	public static SearchScroll searchScroll;
	/**
	 * scrollWidth/scrollHeight size the result scroll. total_rows_height is the y offset at which
	 * the next row is placed.
	 */
	public static int scrollWidth,scrollHeight,total_rows_height;
	/**
	 * rowsOnScreen is how many rows fit the display and rowsToLoadOnce is the batch size.
	 * rowsLoaded is the next index in the combined list of singular pages followed by plural
	 * pages, and totalRowsToLoad is that list's length.
	 */
	public static int rowsToLoadOnce = 0, rowsLoaded =0, rowsOnScreen = 0,totalRowsToLoad=0;
	/**
	 * Per-catalog directory under the app's external files dir; thumbnails are read from and saved
	 * to it.
	 */
	public static File folder;
	int leftMargin;
	/**
	 * Set the first time the offline dialog is shown, so the dialog does not reappear; nothing
	 * here resets it.
	 */
	public static boolean search_offline;
	/**
	 * Added to every row's y position on top of total_rows_height.
	 */
	public static int total_move_on_y=0;
	String getTextContent;
	/**
	 * newXPos is the left margin used for rows. diapoWidth and diapoHeight are the thumbnail size
	 * parsed from the diaporama size setting.
	 */
	public static int newXPos,topMargin,diapoWidth,diapoHeight;
	public static Dwn_task dwn_Task;

	public ShowSearchResultAction(AbstractContainer caller, AbstractContainer initiator, Object target,
			Boolean waitingForConfirmation, Map<String, String> params) {
		super(caller, initiator, target, waitingForConfirmation, params);
	}

	/**
	 * Either restores the search field after a back key or prepares geometry and starts the index
	 * download; the actual search runs later in DwnIndexFiles.onPostExecute.
	 */
	@Override
	public void startAction() {
		// Clears everything the previous search left in the static fields so stale words, texts or
		// counters cannot leak into this one.
		wordToFoundWithAccents=null;
		wordToFoundWithoutAccents=null;
		searchWord=null;
		searchWordPl=null;
		pdfTextContentWithAccents=null;
		pdfTextContentWithoutAccents=null;
		nrCharsBeforeWord=20;
		nrCharsAfterWord=200;
		posOfWordInPdf=-1;
		searchResult=null;
		withAccents=null;
		withoutAccents=null;
		total_rows_height=0;
		rowsToLoadOnce = 0; rowsLoaded =0;rowsOnScreen = 0;totalRowsToLoad=0;
		total_move_on_y=0;
		
		
		catalog =(Catalog)getTargetObject();

		// Back key path: puts the field's stored content back into its EditText, moves focus to
		// the main frame's parent and ends without searching.
		if(paramsObject.get("keycodeBack")!=null){
			Log.d(TAG, "actual edit text content" + ((Txt)getInitiatorObject()).getEditTextActualContent());
			((EditText)((Txt)getInitiatorObject()).getChildAt(0)).setText(((Txt)getInitiatorObject()).getEditTextActualContent());
			//removes focus
			((FrameLayout)ScopingManager.getInstance().getObjectById("mainframe").getParent()).requestFocus();

			endAndClearAction();
		}else{
			// The keyboard is hidden only when an initiating Txt exists.
			if((Txt)getInitiatorObject()!=null){
				//hide keyboard
				InputMethodManager imm = (InputMethodManager) ((Activity) ((Txt)getInitiatorObject()).getContext()).getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(((Txt)getInitiatorObject()).getWindowToken(), 0); 
			}
			//remove focus
			((FrameLayout)ScopingManager.getInstance().getObjectById("mainframe").getParent()).requestFocus();

			leftMargin =catalog.getCatalogInfo().getMarginDiapo(); 
			topMargin=catalog.getCatalogInfo().getMarginTop();

			// The size setting is "width|height"; for example "120|160" gives diapoWidth 120 and
			// diapoHeight 160. A value that is not two integers throws NumberFormatException.
			diapoWidth=Integer.parseInt(catalog.getCatalogInfo().getDiaporamaSize().split("\\|")[0]);
			diapoHeight=Integer.parseInt(catalog.getCatalogInfo().getDiaporamaSize().split("\\|")[1]);

			newXPos =leftMargin;
			
			//we need here lazy load for the txt file that is going to be search
			DwnIndexFiles dwnIndexFiles = new DwnIndexFiles();
			// executeOnExecutor exists only from API 11; on those versions it runs the task on the
			// thread pool rather than the default serial executor.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
				dwnIndexFiles.execute(catalog.getContext());
			} else {
				dwnIndexFiles.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, catalog.getContext());
			}
		}
	}

	/**
	 * Downloads the index and getText files off the UI thread; its onPostExecute then builds the
	 * result area, does the database lookups and starts Dwn_task.
	 */
	public class DwnIndexFiles extends AsyncTask<Context,Integer,Void>{

		/**
		 * True when no usable local index file existed before this run; onPostExecute then loads
		 * it into the index manager.
		 */
		boolean downloadIndexFile;
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Context... params) {
			indexFileManager=new ManageIndexFile(catalog);

			downloadIndexFile=false; 
			File mfolder = new File(catalog.getContext().getExternalFilesDir(null)+"/"+catalog.getCatalogInfo().getCatalogDesc());
			mfolder.mkdirs();
			
			//try to see if the index file is already downloaded, if not it has to be loaded afterwards
			File f = new File(mfolder.getAbsolutePath(), catalog.getCatalogInfo().getIndexName());
			// The check runs before the download below, so the flag records whether a non-empty
			// copy was already present; the download itself happens in every case.
			if(!f.isFile()) {
				downloadIndexFile=true;	 
			}else if(f.length() == 0) {
				downloadIndexFile=true;	
			}

			//the index file is downloaded each time the search is started
			indexFileManager.downloadIndexFile(catalog, catalog.getCatalogInfo().getUrlIndex());
 

			//download getText.js file
			indexFileManager.downloadGetTextFile(catalog, catalog.getCatalogInfo().getUrlGetTextFile());
			
			return null;
		}


		protected void onProgressUpdate(Integer... progress) {

		}



		@Override
		protected void onCancelled() {
		}

		/**
		 * Runs on the UI thread after both files are downloaded, so every view created here is
		 * added safely.
		 */
		@Override
		protected void onPostExecute(Void result) {
			//index files have to download first

			if(downloadIndexFile){
				// The index is loaded only when it was missing or empty before this search.
				indexFileManager.loadIndexFile(catalog,catalog.getCatalogInfo().getFirstPage(),
						catalog.getCatalogInfo().getPagesNr(),catalog.getCatalogInfo().getOffset());
			}
			
			getTextContent=indexFileManager.loadGetTextFile();
			// Takes the text between the returnBefore marker and the returnAfter marker, and then
			// the text between returnAfter and toString; the +1 and -1 drop one character at each
			// end of each value.
			withAccents=new String(getTextContent.substring(getTextContent.indexOf("this.returnBefore=function(){\t\treturn ")+"this.returnBefore=function(){\t\treturn ".length()+1, getTextContent.indexOf("\t}\tthis.returnAfter=function(){\t\treturn ")-1));
			withoutAccents=new String(getTextContent.substring(getTextContent.indexOf("\t}\tthis.returnAfter=function(){\t\treturn ")+"\t}\tthis.returnAfter=function(){\t\treturn ".length()+1, getTextContent.indexOf("\t}\tthis.toString=function(){\t\treturn ")-1));
			searchField = (Txt)ScopingManager.getInstance().getObjectById("searchField");

			// check if there isn't a previous search in progress
			if(catalog.getIsInSearch()){
				searchScroll =(SearchScroll)ScopingManager.getInstance().getObjectById("searchScroll");
				if(searchScroll!=null){
					searchScroll.removeFrom(catalog);
				}
			}

			
			//kill thumbnails downloader
			if(FileManager.mainQue != null){
				FileManager.mainQue.endQueue();
			}
			if(CatalogActivity.queueDwndAll != null){
				CatalogActivity.queueDwndAll.endQueue();
			}

			// Stays 0 in A–Z index mode, where the scroll sits directly under the top margin.
			int searchFieldHeight=0; // by default for normal undercat search
			SearchView searchView = (SearchView) ScopingManager.getInstance().getObjectById("searchView");
			
			// In A–Z index mode a new SearchView is built below the summary button and the index
			// view is hidden; otherwise the existing "searchView" is reused and the scroll is
			// placed below the search field.
			if(catalog.getIsInIndexAZ()){

				UiUtils.checkSize(catalog.getContext());//be sure that screensize variable is correctly set

				//detect device screen width
				DisplayMetrics dm = new DisplayMetrics();
		    	((Activity)catalog.getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
				int screen_width=dm.widthPixels;

				searchView = new SearchView(catalog.getContext());
				searchView.setInternalId("searchView");
				searchView.setParentSize((int)catalog.getObjectWidth(), (int)catalog.getObjectHeight());
				// Phones use the full catalog width; on large or xlarge screens the width is half
				// the screen in portrait (orientation 1) and a third in landscape (orientation 2),
				// e.g. 1200 px landscape gives 400.
				int searchViewWidth = (int)catalog.getObjectWidth();
				//set proper width for tablets
				if(UiUtils.screenSize.equals("large") || UiUtils.screenSize.equals("xlarge")){
					//if portrait
					if(catalog.getCatalogInfo().getOrientation()==1)searchViewWidth=screen_width/2;
					//if landscape
					if(catalog.getCatalogInfo().getOrientation()==2)searchViewWidth=screen_width/3;
				}

				summary_btn = ScopingManager.getInstance().getObjectById("summary_btn");
				if(summary_btn!=null){
					summary_btn_height=(int) summary_btn.getObjectHeight();
				}
				// The view fills the catalog below the button, so its y equals the button height;
				// e.g. catalog height 800 and button 60 give height 740 at y 60.
				int searchViewHeight= (int)catalog.getObjectHeight()-summary_btn_height; 
				int searchViewXPos = 0;
				int searchViewYPos = (int) (catalog.getObjectHeight()- searchViewHeight);

				searchView.setObjectSize(""+searchViewWidth, ""+searchViewHeight);
				searchView.setXPos(""+searchViewXPos);
				searchView.setYPos(""+searchViewYPos);

				searchView.layout(searchViewXPos, searchViewYPos, searchViewXPos+searchViewWidth, searchViewYPos+searchViewHeight);
				searchView.setBackgroundDrawable(catalog.getContext().getResources().getDrawable(R.drawable.catalog_summary_bkg));
				catalog.addChildWithParentDim(searchView, catalog.getObjectWidth(), catalog.getObjectHeight());
				
				((Activity) catalog.getContext()).findViewById(R.id.fl_index).setVisibility(View.GONE);

			}else{
				searchFieldHeight=(int) searchField.getObjectHeight();
			}

			
			// Geometry comes from whichever SearchView was chosen above; outside A–Z mode this is
			// the object registered as "searchView", which must exist.
			int searchViewWidth = (int)searchView.getObjectWidth();
			int searchViewHeight= (int)searchView.getObjectHeight();
			int searchViewXPos = (int) searchView.getXPos();
			int searchViewYPos =(int) searchView.getYPos();

		
			searchScroll = new SearchScroll(catalog.getContext());
			scrollWidth=searchViewWidth;	
			// Example: view height 740, top margin 10, no search field gives 740 - 20 - 0 = 720.
			// The scroll's y is the view's y plus the margin plus the field height.
			scrollHeight=searchViewHeight-catalog.getCatalogInfo().getMarginTop()*2-searchFieldHeight;

			searchScroll.setInternalId("searchScroll");
			searchScroll.setParentSize((int)catalog.getObjectWidth(), (int)catalog.getObjectHeight());
			searchScroll.setObjectSize(""+scrollWidth, ""+scrollHeight);
			searchScroll.setXPos(""+searchViewXPos);
			searchScroll.setYPos(""+(searchViewYPos+catalog.getCatalogInfo().getMarginTop()+searchFieldHeight));
			searchScroll.layout(
					searchViewXPos, 
					searchViewYPos+catalog.getCatalogInfo().getMarginTop()+searchFieldHeight, 
					searchViewXPos+scrollWidth, 
					searchViewYPos+catalog.getCatalogInfo().getMarginTop()+searchFieldHeight+scrollHeight);
			catalog.addChild(searchScroll);
			//next time when search is hit, if undercat or catalog the first IF statement is not gonna be performed
			if(!catalog.getIsInIndexAZ())catalog.setIsInSearch(true);
			
			searchScroll.setActionString("id:searchScrollActions");

			folder  = new File(catalog.getContext().getExternalFilesDir(null)+"/"+catalog.getCatalogInfo().getCatalogDesc());
			folder.mkdirs();
			// The query comes from the action's "text" param.
			wordToFoundWithAccents=paramsObject.get("text");

			UiUtils.sendEventStats(
					ShowSearchResultAction.catalog.getContext().getResources().getString(R.string.pathLaunchCatalog),
					ShowSearchResultAction.catalog.getContext().getResources().getString(R.string.eventCatalogSearch),
					null);


			// Normalization: every mapped character is replaced, then the text is lowercased in
			// Locale.US and spaces are removed, so "Red Box" becomes "redbox".
			wordToFoundWithoutAccents=wordToFoundWithAccents;

			for(int i=0;i<withAccents.length();i++){
				wordToFoundWithoutAccents= wordToFoundWithoutAccents.replace(withAccents.charAt(i), withoutAccents.charAt(i));
			}
			wordToFoundWithoutAccents=wordToFoundWithoutAccents.toLowerCase(Locale.US);

			searchWord=null;
			searchWordPl=null;

			// The database name is the catalog description without hyphens.
			final DBConnector dbConnector = new DBConnector(catalog.getContext(),catalog.getCatalogInfo().getCatalogDesc().replace("-", ""));
			dbConnector.open();

			wordToFoundWithoutAccents=wordToFoundWithoutAccents.replaceAll(" ", "");
			// Result columns used: 1 word, 2 pages, 3 plural form, 4 first page, 5 page count.
			if(dbConnector.getOneSearchItem(wordToFoundWithoutAccents).getCount()>0){
				Cursor cursor= dbConnector.getOneSearchItem(wordToFoundWithoutAccents);
				if(cursor.moveToFirst()){
					searchWord = new SearchItem();
					searchWord.setWord(cursor.getString(1));
					searchWord.setPages(cursor.getString(2));
					searchWord.setWordPl(cursor.getString(3));
					searchWord.setFirstPage(cursor.getInt(4));
					searchWord.setPagesNr(cursor.getInt(5));
				}	
			}
			//if this word has no instance in any page
			if(searchWord!=null){
				// A word with no page in its list counts as not found.
				if(searchWord.getPagesSeparated().size()==0)searchWord=null;
			}

			searchWordPl=null;
			//if this word has a plural form, search for those pages also
			if(searchWord!=null)
				if("".compareTo(searchWord.getWordPl())!=0){
					if(dbConnector.getOneSearchItem(searchWord.getWordPl()).getCount()>0){
						Cursor cursor= dbConnector.getOneSearchItem(searchWord.getWordPl());
						if(cursor.moveToFirst()){
							searchWordPl = new SearchItem();
							searchWordPl.setWord(cursor.getString(1));
							searchWordPl.setPages(cursor.getString(2));
							searchWordPl.setWordPl(cursor.getString(3));
							searchWordPl.setFirstPage(cursor.getInt(4));
							searchWordPl.setPagesNr(cursor.getInt(5));
						}	
					}	
					//if this word has no instance in any page
					if(searchWordPl!=null){
						if(searchWordPl.getPagesSeparated().size()==0)searchWordPl=null;
					}
				}
			// The database is closed before any row is built; later steps use only the SearchItem
			// objects.
			dbConnector.close();

			
			//from here we start loading results and showing them
			total_rows_height=0;
			rowsOnScreen = 0;
			int display_height = ((Activity) catalog.getContext()).getWindowManager().getDefaultDisplay().getHeight();

			//on Honeycomb the action bar height is subtracted from the display height
			if ( android.os.Build.VERSION.SDK_INT  == Build.VERSION_CODES.HONEYCOMB ||  android.os.Build.VERSION.SDK_INT  == Build.VERSION_CODES.HONEYCOMB_MR1) {
				float actionBarHeightDp = 48.0f;
				float density = ((Activity) catalog.getContext()).getResources().getDisplayMetrics().density;
				int actionBarHeightPx = (int) Math.ceil(actionBarHeightDp * density);
				display_height=display_height-actionBarHeightPx;

			}
			
			// How many thumbnail rows fit the display; e.g. height 1280, thumbnail 160, margin 10
			// gives 1280 / 180 = 7.
			rowsOnScreen = display_height / (diapoHeight + topMargin*2);

			//in case there is no word to search or search word found in the search db
			if(searchWord!=null)totalRowsToLoad=searchWord.getPagesSeparated().size();
			// Singular pages come first and plural pages after them in one combined list.
			if(searchWordPl!=null) totalRowsToLoad=searchWord.getPagesSeparated().size()+searchWordPl.getPagesSeparated().size();

			// load at most two screens of results at once
			if(searchWord!=null){
				if(searchWord.getPagesSeparated().size()<=rowsOnScreen*2){
					rowsToLoadOnce = searchWord.getPagesSeparated().size();
					if(searchWordPl!=null){
						//the word itself and its plural form found: both forms have less results than total rowsOnScreen*2 
						if(searchWord.getPagesSeparated().size()+searchWordPl.getPagesSeparated().size()<=rowsOnScreen*2){
							rowsToLoadOnce = searchWord.getPagesSeparated().size() + searchWordPl.getPagesSeparated().size();
						}else{
							//initially all rows on screen*2 results should get loaded, if they are found
							rowsToLoadOnce = rowsOnScreen * 2;
						}
					}

				}else{
					//initially all rows on screen*2 results should get loaded, if they are found
					rowsToLoadOnce = rowsOnScreen * 2;
				}
			}

			// Must be 0 before Dwn_task is constructed, because the constructor copies it into
			// localRowsLoaded.
			rowsLoaded =0;
			if(searchWord!=null || searchWordPl!=null){
				dwn_Task = new Dwn_task();
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
					dwn_Task.execute(catalog.getContext());
				} else {
					dwn_Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, catalog.getContext());
				}

			}

			
			// With no database match the no-result message is added at once and no task is
			// started.
			if(searchWord==null && searchWordPl==null){
				TextView noResult = new TextView(catalog.getContext());
				noResult.setText(((Activity)catalog.getContext()).getResources().getString(R.string.search_no_result));
				// The message spans the scroll width minus both margins and uses the search
				// field's height, so searchField must be non-null here.
				noResult.measure(
						MeasureSpec.makeMeasureSpec(scrollWidth-newXPos*2, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)searchField.getObjectHeight(), MeasureSpec.EXACTLY));
				noResult.layout(
						newXPos, 
						0, 
						scrollWidth-newXPos, 
						(int)searchField.getObjectHeight());
				noResult.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				noResult.setTextColor(Color.WHITE);
				noResult.setTextSize(12);
				searchScroll.addView(noResult);

			}
			// The action ends here while Dwn_task may still be running; rows appear later from its
			// onPostExecute.
			endAndClearAction();

		}


	}

	/**
	 * Builds one result row for page posPages of w at list position rowNumber. isPl marks a plural
	 * row. No row is added when the page text is empty or the word is not in it. The no-result
	 * message appears only if the scroll is still empty afterwards, until a row comes.
	 */
	public static void loadSearchResults(SearchItem w, int posPages, int rowNumber, boolean isPl) {

		// Remains 0 when no row is built for this page.
		int rowHeight=0;

		// Offline, a one-time dialog is shown and the row is still built from whatever page text
		// is available.
		if(!UiUtils.connectionAvailable(catalog.getContext()) && !search_offline){
			search_offline=true;
			final AlertDialog.Builder builderW = new AlertDialog.Builder(catalog.getContext());
			builderW.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();  
				}
			});
			builderW.setMessage(R.string.kta_offline).create().show();	
		}

		// posPages indexes w's own page list; the text is the one Dwn_task asked indexFileManager
		// to download for that page.
		pdfTextContentWithAccents=indexFileManager.loadPdfTextContent(w.getPagesSeparated().get(posPages));

		if(!pdfTextContentWithAccents.equals("")){
			// The mapping replaces one character with one character, so positions found in the
			// normalized copy are used directly on the accented text.
			pdfTextContentWithoutAccents=pdfTextContentWithAccents;
			for(int j=0;j<withAccents.length();j++){
				pdfTextContentWithoutAccents= pdfTextContentWithoutAccents.replace(withAccents.charAt(j), withoutAccents.charAt(j));
			}
			pdfTextContentWithoutAccents=pdfTextContentWithoutAccents.toLowerCase(Locale.US);

			//skip occurrences of the word that are the start of its plural form
			if(!isPl)
				if("".compareTo(searchWord.getWordPl())!=0){
					// For singular rows, a match that is really the start of the plural is
					// skipped: both texts are cut just after it and the search repeats. With
					// "box"/"boxes" and "boxes and box", both first match at 0, the cut leaves "
					// and box", then "box" is at 5 and the loop stops.
					while(pdfTextContentWithoutAccents.indexOf(wordToFoundWithoutAccents)==pdfTextContentWithoutAccents.indexOf(searchWord.getWordPl()) && pdfTextContentWithoutAccents.indexOf(wordToFoundWithoutAccents)!=-1 ){
						posOfWordInPdf = pdfTextContentWithoutAccents.indexOf(wordToFoundWithoutAccents);
						pdfTextContentWithoutAccents=new String(pdfTextContentWithoutAccents.substring(posOfWordInPdf +searchWord.getWordPl().length()));
						pdfTextContentWithAccents=new String(pdfTextContentWithAccents.substring(posOfWordInPdf +searchWord.getWordPl().length()));


					}
				}

			//get new same word index
			posOfWordInPdf = pdfTextContentWithoutAccents.indexOf(wordToFoundWithoutAccents);
			int posOfWordInSearchResult=-1;

			// No row is built when the word is absent from the page text.
			if(posOfWordInPdf!=-1){

				// Window: 20 characters before the match (or from the match when fewer precede it)
				// up to match + length - 1 + 200, capped at the text end. Match at 50, length 3,
				// text 1000 gives substring(30, 252), and with the "..." prefix the word starts at
				// 23.
				if(posOfWordInPdf < nrCharsBeforeWord){

					if(posOfWordInPdf + wordToFoundWithoutAccents.length()-1+nrCharsAfterWord>pdfTextContentWithAccents.length()-1){
						searchResult=new String("..."+pdfTextContentWithAccents.substring(posOfWordInPdf, pdfTextContentWithAccents.length()-1)+Html.fromHtml("&#8230;"));
						posOfWordInSearchResult=3;
					}else{
						searchResult=new String("..."+pdfTextContentWithAccents.substring(posOfWordInPdf, posOfWordInPdf + wordToFoundWithoutAccents.length()-1+nrCharsAfterWord)+Html.fromHtml("&#8230;"));
						posOfWordInSearchResult=3;
					}

				}else{

					if(posOfWordInPdf + wordToFoundWithoutAccents.length()-1+nrCharsAfterWord>pdfTextContentWithAccents.length()-1){
						searchResult=new String("..."+pdfTextContentWithAccents.substring(posOfWordInPdf -nrCharsBeforeWord, pdfTextContentWithAccents.length()-1)+Html.fromHtml("&#8230;"));
						posOfWordInSearchResult=3+nrCharsBeforeWord;
					}else{
						searchResult=new String("..."+pdfTextContentWithAccents.substring(posOfWordInPdf -nrCharsBeforeWord, posOfWordInPdf + wordToFoundWithoutAccents.length()-1+nrCharsAfterWord)+Html.fromHtml("&#8230;"));
						posOfWordInSearchResult=3+nrCharsBeforeWord;
					}
				}

				SummaryRow row = new SummaryRow(catalog.getContext());

				// Rows are stacked by the running total of the heights of the rows already placed.
				int newYPos = total_rows_height+total_move_on_y;
				row.setParentSize(scrollWidth, scrollHeight);
				row.setXPos(""+newXPos);
				row.setYPos(""+newYPos);
				// Row width leaves newXPos on both sides of the scroll.
				int rowWidth = scrollWidth-newXPos*2;
				row.setObjectSize(""+rowWidth, ""+diapoHeight);
				// receives row location related to its father(parent) 
				row.layout(
						newXPos,
						newYPos, 
						newXPos+rowWidth, 
						newYPos+diapoHeight);
				// The row's position in the combined singular-then-plural list.
				row.setPosition(rowNumber);
				// The row is registered before the size check further down, so a size of 1 means
				// this is the first row.
				searchScroll.getSearchRows().add(row);

				// Row text reads "query - snippet"; the highlight offsets below account for that
				// prefix.
				String searchResultTVContent = new String(wordToFoundWithAccents+" - "+searchResult);

				int pagecatalog = w.getPagesSeparated().get(posPages);
				row.setPageNr(pagecatalog);
				//ADD search result TEXT View

				TextView searchResultTV = new TextView(catalog.getContext());
				searchResultTV.setTextSize(12);
				searchResultTV.setText(searchResultTVContent);
				// The text sits right of the thumbnail, starting at diapoWidth + 2 * newXPos. It
				// is first laid out at 3/4 of the thumbnail height only to learn its line count.
				searchResultTV.measure(
						MeasureSpec.makeMeasureSpec((int)row.getObjectWidth()-newXPos*2-diapoWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(diapoHeight*3/4, MeasureSpec.EXACTLY));
				searchResultTV.layout(
						diapoWidth+newXPos*2,
						0, 
						(int)row.getObjectWidth(),
						diapoHeight*3/4);
				searchResultTV.invalidate();

				// Example: 4 lines at line height 16 plus margin 10 give 74.
				int searchResultTvHeight= searchResultTV.getLineCount()*searchResultTV.getLineHeight()+topMargin;
				searchResultTV.setHeight(searchResultTvHeight);
				//measure and lay out again with the new height
				searchResultTV.measure(
						MeasureSpec.makeMeasureSpec((int)row.getObjectWidth()-newXPos*2-diapoWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(searchResultTvHeight, MeasureSpec.EXACTLY));
				searchResultTV.layout(
						diapoWidth+newXPos*2,
						0, 
						(int)row.getObjectWidth(),
						searchResultTvHeight);
				searchResultTV.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				searchResultTV.setTextColor(Color.WHITE);

				row.addView(searchResultTV);

				//highlight the found word
				SpannableStringBuilder str = new SpannableStringBuilder(searchResultTVContent);
				// The span starts at the snippet offset plus the "query - " prefix length. For
				// "box" the prefix is 6, so offset 23 colors 29 to 32. The normalized word's
				// length sets the end, which is the plural for plural rows.
				str.setSpan(new ForegroundColorSpan(Color.RED), posOfWordInSearchResult+(wordToFoundWithAccents+" - ").length(), posOfWordInSearchResult+wordToFoundWithoutAccents.length()+(wordToFoundWithAccents+" - ").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				searchResultTV.setText(str);

				//ADD PAGE NUMBER TEXT View

				TextView pageNumberTv = new TextView(catalog.getContext());

				pageNumberTv.setTextSize(12);
				// The label shows the catalog page minus the offset, e.g. page 5 with offset 2
				// shows 3; pages at or below the offset get an empty label.
				if((pagecatalog-catalog.getCatalogInfo().getOffset())>0){
					String pagenumber = ""+(pagecatalog-catalog.getCatalogInfo().getOffset());
					pageNumberTv.setText(((Activity)catalog.getContext()).getResources().getString(R.string.page_number)+pagenumber);
				}else{
					pageNumberTv.setText("");
				}
				pageNumberTv.measure(
						MeasureSpec.makeMeasureSpec((int)row.getObjectWidth()-newXPos*2-diapoWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(pageNumberTv.getLineHeight()+topMargin, MeasureSpec.EXACTLY));
				pageNumberTv.layout(
						diapoWidth+newXPos*2,
						searchResultTvHeight, 
						(int)row.getObjectWidth(),
						searchResultTvHeight+pageNumberTv.getLineHeight()+topMargin);
				pageNumberTv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				pageNumberTv.setTextColor(Color.WHITE);
				pageNumberTv.setSingleLine();

				row.addView(pageNumberTv);

				row.invalidate();

				// Natural row height: text block plus one page-number line plus margin.
				rowHeight = searchResultTvHeight+pageNumberTv.getLineHeight()+topMargin;
				row.setObjectSize(""+rowWidth, ""+rowHeight);

				//set new rows bounds again
				row.layout(newXPos,
						newYPos, 
						newXPos+rowWidth, 
						newYPos+rowHeight);

				//row is smaller than the thumbnail
				if(rowHeight < diapoHeight){

					// For rows shorter than the thumbnail, the page number is pinned to the
					// thumbnail's bottom edge, the text gets the space above it, and the row
					// becomes diapoHeight + 2 * topMargin, e.g. 160 + 20 = 180.
					pageNumberTv.measure(
							MeasureSpec.makeMeasureSpec((int)row.getObjectWidth()-newXPos*2-diapoWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(pageNumberTv.getLineHeight()+topMargin, MeasureSpec.EXACTLY));
					pageNumberTv.layout(
							diapoWidth+newXPos*2,
							diapoHeight-pageNumberTv.getLineHeight()-topMargin, 
							(int)row.getObjectWidth(),
							diapoHeight);

					searchResultTV.measure(
							MeasureSpec.makeMeasureSpec((int)row.getObjectWidth()-newXPos*2-diapoWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(diapoHeight-pageNumberTv.getLineHeight()-topMargin, MeasureSpec.EXACTLY));
					searchResultTV.layout(
							diapoWidth+newXPos*2,
							0, 
							(int)row.getObjectWidth(),
							diapoHeight-pageNumberTv.getLineHeight()-topMargin);

					rowHeight = diapoHeight+topMargin*2;
					row.setObjectSize(""+rowWidth, ""+rowHeight);

					//set new rows bounds again
					row.layout(newXPos,
							newYPos, 
							newXPos+rowWidth, 
							newYPos+rowHeight);
					// The next row starts topMargin below this one.
					total_rows_height=total_rows_height + rowHeight + topMargin;

				}else{
					total_rows_height=total_rows_height + rowHeight + topMargin;
				}

				// page thumbnail of the search result
				ImageView image = new ImageView(catalog.getContext());

				// The thumbnail name is the page number padded to four digits, so page 7 gives
				// "0007" plus the extension, the same name Dwn_task downloads to.
				String formatedi = String.format(Locale.US, "%04d", pagecatalog);

					int previewHeight= diapoHeight;
					File f = new File(folder, formatedi+catalog.getCatalogInfo().getImgDiapoExtension());

					// The thumbnail is centered vertically, e.g. (180 - 160) / 2 = 10 from the
					// row's top.
					image.layout(
							newXPos, 
							(rowHeight-previewHeight)/2,
							newXPos+diapoWidth,
							(rowHeight-previewHeight)/2+previewHeight);

					try {
						// On IOException the trace is printed and the row is kept without an
						// image.
						image.setImageBitmap(CatalogActivity.loadFromUri(catalog.getContext(), f, catalog.getApiLevel(), catalog.getMemoryClass()));
						CatalogActivity.bitmap=null;

	
					} catch (IOException e) {
						e.printStackTrace();
					}
				
					row.addView(image);
				// The first row replaces a no-result message that an earlier page without the
				// word left.
				if (searchScroll.getSearchRows().size() == 1) searchScroll.removeAllViews();
				searchScroll.addChild(row);

				row.setBackgroundDrawable(catalog.getContext().getResources().getDrawable(R.drawable.round_corners_background_gray1));

			}
		} 
		// Runs whether or not a row was added; the message is added only while the scroll has no
		// child views.
		if(searchScroll.getChildCount()==0){

			TextView noResult = new TextView(catalog.getContext());
			noResult.setText(((Activity)catalog.getContext()).getResources().getString(R.string.search_no_result));
			noResult.measure(
					MeasureSpec.makeMeasureSpec(scrollWidth-newXPos*2, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int)searchField.getObjectHeight(), MeasureSpec.EXACTLY));
			noResult.layout(
					newXPos, 
					0, 
					scrollWidth-newXPos, 
					(int) searchField.getObjectHeight());
			noResult.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			noResult.setTextColor(Color.WHITE);
			noResult.setTextSize(12);
			searchScroll.addView(noResult);

		}
	}


	/**
	 * Downloads the thumbnails and page texts for one batch in the background, then builds that
	 * batch's rows on the UI thread. Both phases walk the combined singular-then-plural index, the
	 * first with the shared rowsLoaded and the second with its own copy.
	 */
	public static class Dwn_task extends AsyncTask<Context, Integer, Void> {

		int prog=0;
		ProgressDialog progress=null;
		String mUrlImage,kta_images_url;
		int localRowsLoaded=0;

		public Dwn_task(){
			// The image URL is ktaUrl + dataUrl + file name.
			mUrlImage=catalog.getCatalogInfo().getKtaUrl();
			kta_images_url = catalog.getCatalogInfo().getDataUrl();
			// Snapshot of the shared counter, so onPostExecute builds rows for exactly the pages
			// this task fetched.
			localRowsLoaded=rowsLoaded;
		}

		@Override
		protected void onPreExecute() {
			// A blocking progress dialog that the back key can cancel but a touch outside cannot.
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
			progress = ProgressDialog.show( catalog.getContext(), "", catalog.getContext().getString(R.string.loading));
			progress.setCancelable(true);
			progress.setCanceledOnTouchOutside(false);
		}

		@Override
		protected Void doInBackground(Context... params) {

			// Only one progress value, 0, is published.
			publishProgress(prog);
			prog++;

			//download thumbnails and page texts of the search results

			if(!isCancelled())
				for(int k=0;k<rowsToLoadOnce;k++) {
					if(isCancelled())break;

					// Indexes below the singular count map to singular pages; higher ones map to
					// plural page rowsLoaded minus the singular count. Both ifs run in one
					// iteration, so the step that fetches the last singular page also fetches the
					// first plural page.
					if(searchWord!=null && rowsLoaded<searchWord.getPagesSeparated().size()) {
						
						
						int pagecatalog = searchWord.getPagesSeparated().get(rowsLoaded);
						String formatedi = String.format(Locale.US, "%04d", pagecatalog);

						File f = new File(folder.getPath(), formatedi+catalog.getCatalogInfo().getImgDiapoExtension());
						// A download is skipped when the file already exists with content, or when
						// its URL is already in the catalog's in-progress set.
						if(!f.isFile() || f.length()==0){

							// construct the url
							String from = mUrlImage + kta_images_url+ f.getName();

							if(!catalog.getInProgress().contains(from))CatalogActivity.downloadFile(f, folder.getPath(), catalog, from, f.getPath());

						}

						//download pdfTextContent for pages with a "search amount" value found in DB
						indexFileManager.downloadPdfTextContent(catalog, catalog.getCatalogInfo().getUrlPdfTextContent(), searchWord.getPagesSeparated().get(rowsLoaded));
						// The shared counter advances only for pages actually handled, so a later
						// batch continues from here.
						rowsLoaded++;
					}
					//THIS only if plural form is found
					if(searchWordPl!=null && rowsLoaded<searchWord.getPagesSeparated().size()+searchWordPl.getPagesSeparated().size() && rowsLoaded>=searchWord.getPagesSeparated().size()) {
						
						
						int pagecatalog = searchWordPl.getPagesSeparated().get(rowsLoaded-searchWord.getPagesSeparated().size());
						String formatedi = String.format(Locale.US, "%04d", pagecatalog);

						File f = new File(folder.getPath(), formatedi+catalog.getCatalogInfo().getImgDiapoExtension());
						if(!f.isFile() || f.length()==0){

							// construct the url
							String from = mUrlImage + kta_images_url+ f.getName();

							if(!catalog.getInProgress().contains(from))CatalogActivity.downloadFile(f, folder.getPath(), catalog, from, f.getPath());

						}

						//download pdfTextContent for pages with a "search amount" value found in DB
						indexFileManager.downloadPdfTextContent(catalog, catalog.getCatalogInfo().getUrlPdfTextContent(), searchWordPl.getPagesSeparated().get(rowsLoaded-searchWord.getPagesSeparated().size()));

						rowsLoaded++;
					}
				}

			return null;
		}
		/**
		 * Forwards the value to the activity's own progress indicator.
		 */
		protected void onProgressUpdate(Integer... progress) {

			((Activity)catalog.getContext()).setProgress(progress[0]);  
		}

		@Override
		protected void onCancelled() {
			// The dialog is touched only while the activity is not finishing; any exception is
			// printed and swallowed.
			if(!((Activity)catalog.getContext()).isFinishing()) {
				try {
					if((progress!=null)&&(progress.isShowing())) {
						progress.cancel();
					}		
				}catch(Exception e) {
					e.printStackTrace();
				}

			}
		}

		@Override
		protected void onPostExecute(Void result) {

			try {
				if((progress!=null)&&(progress.isShowing())){
					progress.cancel();
				}

			}catch(Exception e) {
				e.printStackTrace();
			}
			
			// Repeats the download loop's index walk over the same range. Before each plural row
			// the normalized word is switched to the plural, so matching and highlight length use
			// it; it is not switched back.
			for(int k=0;k<rowsToLoadOnce;k++) {
				if(searchWord!=null && localRowsLoaded<searchWord.getPagesSeparated().size()) {
					loadSearchResults(searchWord, localRowsLoaded, localRowsLoaded, false);
					localRowsLoaded++;
				}
				
				if(searchWordPl!=null && localRowsLoaded<searchWord.getPagesSeparated().size()+searchWordPl.getPagesSeparated().size() &&localRowsLoaded>=searchWord.getPagesSeparated().size()) {
					
					wordToFoundWithoutAccents=searchWord.getWordPl();
					loadSearchResults(searchWordPl, localRowsLoaded-searchWord.getPagesSeparated().size(), localRowsLoaded, true);
					localRowsLoaded++;
				}
			}

		}


	}

}

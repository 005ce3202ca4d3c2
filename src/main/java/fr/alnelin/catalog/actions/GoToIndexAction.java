/*
 * Toggles an A–Z word index panel over a catalog and routes the user out of other catalog modes
 * first. startAction checks the catalog's mode flags in a fixed order: zoom, slideshow, favorites,
 * search, then index. The first three queue an exit action, doNothing and indexAZ, so the index
 * action runs again once that mode is left. Search mode queues goBackFromSearch, and an open index
 * is closed. Otherwise the panel is sized and DwnIndexFiles fetches the index files off the UI
 * thread. Its onPostExecute then calls setIndexContent, which fills the shared row fields and
 * attaches ContentAdapter with a click handler.
 */
package fr.alnelin.catalog.actions;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import fr.alnelin.R;
import fr.alnelin.catalog.CatalogActivity;
import fr.alnelin.catalog.DBConnector;
import fr.alnelin.catalog.ManageIndexFile;
import fr.alnelin.catalog.abstracts.AbstractContainer;
import fr.alnelin.catalog.eventHandlerPack.QueueHandler;
import fr.alnelin.catalog.managers.FileManager;
import fr.alnelin.catalog.managers.ScopingManager;
import fr.alnelin.catalog.objects.Catalog;
import fr.alnelin.catalog.objects.Page;
import fr.alnelin.catalog.objects.SearchItem;
import fr.alnelin.utils.StringComparator;
import fr.alnelin.utils.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoToIndexAction extends AbstractAction {

	/**
	 * Catalog taken from the target object at the start of startAction; the background task and
	 * the item click listener read it later.
	 */
	Catalog target;
	List<SearchItem> mItems;
	int current_page;
	Page currentPage;
	ListView mListView;
	int indexViewWidth;
	int indexViewHeight;
	File folder;
	AbstractContainer summary_btn;
	/**
	 * Filled by setIndexContent: mSections holds one letter per section, and mData holds the flat
	 * rows with header rows mixed in.
	 */
	List<String> mSections = new ArrayList<String>();
	/**
	 * Positions in mData that are section header rows; used by both the adapter and the click
	 * listener to tell headers from words.
	 */
	ArrayList<Integer> mSeparatorsSet = new ArrayList<Integer>();
	List<String> mData = new ArrayList<String>();
	/**
	 * Maps each row position in mData to a page list, so every row, header or word, has an entry.
	 */
	Map<Integer, ArrayList<Integer>> mPages = new HashMap<Integer, ArrayList<Integer>>();
	/**
	 * Static and replaced on each background run, so the value read in onPostExecute is the one
	 * the latest doInBackground created.
	 */
	public static ManageIndexFile indexFileManager;
	/**
	 * Stays 0 when no summary_btn object is registered; otherwise it is taken off the panel height
	 * and added to its top margin.
	 */
	int summary_btn_height=0;

	private static final String TAG="GoToIndexAction";


	public GoToIndexAction(AbstractContainer callerObject,
			AbstractContainer initiatorObject, Object targetObject,
			Boolean requestConfirmationFlag, Map<String, String> paramsObject) {
		super(callerObject, initiatorObject, targetObject,
				requestConfirmationFlag, paramsObject);
	}

	@Override
	public void startAction() {

		// The target object must be a Catalog, or this cast throws.
		target = (Catalog)getTargetObject();

		// Only the first mode flag found true is handled, so the order of these checks sets the
		// priority.
		if(target.getIsInZoomMode()){

			/* Create a new mainQue in QueueHandler Manager*/
			QueueHandler mainQue = QueueHandler.addQueue(null, false,null,null,false);

			// Queued in this order: leave zoom, doNothing, then indexAZ, so the index is requested
			// again from outside zoom mode.
			List<AbstractAction> actions = ActionManager.getInstance().getAction("zoomPageEnd", null, null, target.getInternalId(), "zoomPageEnd", false, paramsObject);
			for (AbstractAction abstractAction : actions) {
				mainQue.addItemToQueue(abstractAction);
			}

			actions = ActionManager.getInstance().getAction("doNothing", null, null, target.getInternalId(), "doNothing", false, paramsObject);
			for (AbstractAction abstractAction : actions) {
				mainQue.addItemToQueue(abstractAction);
			}

			actions = ActionManager.getInstance().getAction("indexAZ", null, getInitiatorObject(), target.getInternalId(), "indexAZ", false, paramsObject);
			for (AbstractAction abstractAction : actions) {
				mainQue.addItemToQueue(abstractAction);
			}

			//start mainQue
			mainQue.startQueue();
		}
		else if(target.getIsInDiapoMode()){

			//stop dwn image async task
			if(FileManager.dwn_imageTask!=null){			
				// Cancels any running page image download and clears the static reference before
				// leaving slideshow mode.
				FileManager.dwn_imageTask.cancel(true);
				FileManager.dwn_imageTask = null;
			}

			/* Create a new mainQue in QueueHandler Manager*/
			QueueHandler mainQue = QueueHandler.addQueue(null, false,null,null,false);

			// The flag goes into the shared paramsObject, so all three actions fetched below
			// receive it, indexAZ included.
			paramsObject.put("toSummary", "true");

			List<AbstractAction> actions = ActionManager.getInstance().getAction("goBackFromDiapoPage", null, null, target.getInternalId(), "goBackFromDiapoPage", false, paramsObject);
			for (AbstractAction abstractAction : actions) {
				mainQue.addItemToQueue(abstractAction);
			}

			actions = ActionManager.getInstance().getAction("doNothing", null, null, target.getInternalId(), "doNothing", false, paramsObject);
			for (AbstractAction abstractAction : actions) {
				mainQue.addItemToQueue(abstractAction);
			}

			actions = ActionManager.getInstance().getAction("indexAZ", null, getInitiatorObject(), target.getInternalId(), "indexAZ", false, paramsObject);
			for (AbstractAction abstractAction : actions) {
				mainQue.addItemToQueue(abstractAction);
			}

			//start mainQue
			mainQue.startQueue();
		}
		else if(target.getIsInFavoritesList()){

			/* Create a new mainQue in QueueHandler Manager*/
			QueueHandler mainQue = QueueHandler.addQueue(null, false,null,null,false);

			// Same sequence as slideshow mode, but no image task is cancelled here.
			paramsObject.put("toSummary", "true");

			List<AbstractAction> actions = ActionManager.getInstance().getAction("goBackFromDiapoPage", null, null, target.getInternalId(), "goBackFromDiapoPage", false, paramsObject);
			for (AbstractAction abstractAction : actions) {
				mainQue.addItemToQueue(abstractAction);
			}

			actions = ActionManager.getInstance().getAction("doNothing", null, null, target.getInternalId(), "doNothing", false, paramsObject);
			for (AbstractAction abstractAction : actions) {
				mainQue.addItemToQueue(abstractAction);
			}

			actions = ActionManager.getInstance().getAction("indexAZ", null, getInitiatorObject(), target.getInternalId(), "indexAZ", false, paramsObject);
			for (AbstractAction abstractAction : actions) {
				mainQue.addItemToQueue(abstractAction);
			}

			//start mainQue
			mainQue.startQueue();
		}
		else if(target.getIsInSearch()){
			/* Create a new mainQue in QueueHandler Manager*/
			QueueHandler mainQue = QueueHandler.addQueue(null, false,null,null,false);

			List<AbstractAction> actions = ActionManager.getInstance().getAction("goBackFromSearch", null, null, target.getInternalId(), "goBackFromSearch", false, paramsObject);
			for (AbstractAction abstractAction : actions) {
				mainQue.addItemToQueue(abstractAction);
			}

			//start mainQue
			mainQue.startQueue();
		}
		else if(target.getIsInIndexAZ()){
			// The flag is cleared before closing, so the next call falls through to the opening
			// branch.
			target.setIsInIndexAZ(false);

			//if the whole catalog should be downloaded, check current_ page and dwn files not downloaded yet

			if(((Activity) target.getContext()).findViewById(R.id.fl_index).getVisibility()==View.VISIBLE){
				((Activity) target.getContext()).findViewById(R.id.fl_index).setVisibility(View.GONE);

				// When the catalog is set to download everything ("y"), page downloads are resumed
				// for the current page, since opening the index ended the download queues.
				if("y".equals(target.getCatalogInfo().getDwndAll())){
					File folder = new File(target.getContext().getExternalFilesDir(null)+"/"+target.getCatalogInfo().getCatalogDesc());
					folder.mkdirs();

					FileManager.verifyCurrentPage(folder.getPath(), target.getCurrentPage(), target.getCatalogInfo().getDwndAll());
				}

			}
			else{
				/* Create a new mainQue in QueueHandler Manager*/
				QueueHandler mainQue = QueueHandler.addQueue(null, false,null,null,false);

				List<AbstractAction> actions = ActionManager.getInstance().getAction("goBackFromSearch", null, null, target.getInternalId(), "goBackFromSearch", false, paramsObject);
				for (AbstractAction abstractAction : actions) {
					mainQue.addItemToQueue(abstractAction);
				}

				//start mainQue
				mainQue.startQueue();
			}
		}
		else{
			// Marks index mode first, so a second call while open takes the closing branch.
			target.setIsInIndexAZ(true);
			current_page = target.getCurrentPage();
			currentPage = (Page) target.getChildAt(current_page);

			summary_btn=ScopingManager.getInstance().getObjectById("summary_btn");
			if(summary_btn!=null)
				summary_btn_height = (int) summary_btn.getObjectHeight();

			//check the screen size
			UiUtils.checkSize(target.getContext());

			/* Determine the index view width/height */
			// Getting the actual device screen dimensions
			DisplayMetrics dm=new DisplayMetrics();
			((Activity)target.getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screen_width=dm.widthPixels;

			indexViewWidth = (int) target.getObjectWidth();
			// Example: on a large screen 1200 px wide, orientation 1 gives 600 px and orientation
			// 2 gives 400 px; other orientations or smaller screens keep the catalog width.
			if(UiUtils.screenSize.equals("large") || UiUtils.screenSize.equals("xlarge") ){
				if(target.getCatalogInfo().getOrientation() == 1){
					indexViewWidth = (screen_width/2);
				}

				if(target.getCatalogInfo().getOrientation() == 2){
					indexViewWidth = (screen_width/3);
				}
			}

			// Example: a 800 px high catalog with a 60 px summary button gives a 740 px panel.
			indexViewHeight = (int) target.getObjectHeight()-summary_btn_height;

			// Running download queues are ended before the index download starts; the closing
			// branch later resumes page downloads.
			if(FileManager.mainQue!=null)
				FileManager.mainQue.endQueue();

			if(CatalogActivity.queueDwndAll!=null)
				CatalogActivity.queueDwndAll.endQueue();	

			//download index files
			DwnIndexFiles dwnIndexFiles = new DwnIndexFiles();

			// Execute the thread
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
				// Up to Gingerbread MR1, execute runs on the AsyncTask pool; later versions run
				// execute serially, so the pool executor is named explicitly to keep parallel
				// behavior.
				dwnIndexFiles.execute(target.getContext());
			} else {
				dwnIndexFiles.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, target.getContext());
			}
		}

	}

	/*** Builds and shows the A-Z index list */
	void setIndexContent(){

		// Get a list of all items in DB
		DBConnector dbConnector = new DBConnector(target.getContext(),target.getCatalogInfo().getCatalogDesc().replace("-",""));
		// The database is opened only for the single read of all search items and closed right
		// after.
		dbConnector.open();
		mItems = dbConnector.getAllSearchItems();
		dbConnector.close();

		// Sort the list
		Collections.sort(mItems, new StringComparator());

		//retrieve all words from DB and add headers for sections
		mListView = (ListView) ((Activity)target.getContext()).findViewById(R.id.lv_index); // you need to have a ListView in the xml file

		// j grows with every mData.add, so each mPages key equals the row position of the matching
		// mData entry.
		int j=0;
		for(int i=0;i<mItems.size();i++){
			if(i>=1){
				// The first characters are compared case-sensitively while headers are
				// upper-cased. Example with sorted words ant, bat, bee: rows are A, ant, B, bat,
				// bee, separators are [0, 2], and header 2 takes bat's pages.
				if (mItems.get(i).getWord().charAt(0) != mItems.get(i-1).getWord().charAt(0)) {
					// Section breaker detected
					mSections.add(""+mItems.get(i).getWord().toUpperCase().charAt(0));
					// section header item
					mData.add(""+mItems.get(i).getWord().toUpperCase().charAt(0));

					mSeparatorsSet.add(mData.size()-1);
					// A header row takes the page list of the word below it, so getView can read
					// mPages for every position.
					mPages.put(j, mItems.get(i).getPagesSeparatedMinusOffset());
					j++;

					mData.add(mItems.get(i).getWord());				
					mPages.put(j, mItems.get(i).getPagesSeparatedMinusOffset());
					j++;
				}
				else{
					mData.add(mItems.get(i).getWord());
					mPages.put(j, mItems.get(i).getPagesSeparatedMinusOffset());
					j++;
				}
			}
			else{
				mSections.add(""+mItems.get(i).getWord().toUpperCase().charAt(0));
				// section header item
				mData.add(""+mItems.get(i).getWord().toUpperCase().charAt(0));

				mSeparatorsSet.add(mData.size()-1);
				mPages.put(j, mItems.get(i).getPagesSeparatedMinusOffset());
				j++;

				mData.add(mItems.get(i).getWord());				
				mPages.put(j, mItems.get(i).getPagesSeparatedMinusOffset());
				j++;
			}
		}

		ContentAdapter adapter = new ContentAdapter(target.getContext(), mSections, mSeparatorsSet, mData, mPages, target.getContext());

		// The margin insets the list on every side. Example: a 600 px panel with a margin of 10
		// gives a 580 px list.
		int margin = target.getCatalogInfo().getMarginTop();
		// initialize layout params
		FrameLayout.LayoutParams index_params = new FrameLayout.LayoutParams(indexViewWidth, indexViewHeight);
		index_params.leftMargin = (int) target.getXPos();
		// Pushes the panel below the summary button, matching the height reduction in startAction.
		index_params.topMargin = (int) target.getParentObject().getYPos()+ summary_btn_height;

		FrameLayout.LayoutParams list_params = new FrameLayout.LayoutParams(indexViewWidth-(margin*2), indexViewHeight-(margin*2));
		list_params.leftMargin = margin;
		list_params.topMargin = margin;

		FrameLayout flIndex = (FrameLayout) ((Activity)target.getContext()).findViewById(R.id.fl_index);
		flIndex.setVisibility(View.VISIBLE);
		flIndex.bringToFront();
		flIndex.setLayoutParams(index_params);
		mListView.setLayoutParams(list_params);
		mListView.setVisibility(View.VISIBLE);
		mListView.setAdapter(adapter);
		mListView.setFastScrollEnabled( true );
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps on header rows do nothing. A word tap stores the word as "text" in
				// paramsObject and queues showSearchResult.
				if(!mSeparatorsSet.contains(position)){
					paramsObject.put("text", ""+mData.get(position));
					/* Create a new mainQue in QueueHandler Manager*/
					QueueHandler mainQue = QueueHandler.addQueue(null, false,null,null,false);

					List<AbstractAction> actions = ActionManager.getInstance().getAction("showSearchResult", null, null, target.getInternalId(), "showSearchResult", false, paramsObject);
					for (AbstractAction abstractAction : actions) {
						mainQue.addItemToQueue(abstractAction);
					}

					//start mainQue
					mainQue.startQueue();
				}
			}
		});
	}

	/********* Adapter class extends with SectionIndexer *****************/
	private class ContentAdapter extends BaseAdapter implements SectionIndexer {

		private List<String> mSections=new ArrayList<String>();
		private ArrayList<Integer>	mSeparatorsSet = new ArrayList<Integer>();
		private List<String> mData=new ArrayList<String>();
		Map<Integer, List<Integer>> mPages = new HashMap<Integer, List<Integer>>();

		private final LayoutInflater mInflater;
		Context mContext;

		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEPARATOR = 1;
		private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

		/**
		 * The section, separator and row lists are shared by reference with the outer action,
		 * while the page map is copied. context supplies the inflater and mContext the string
		 * resources.
		 */
		public ContentAdapter(Context context, List<String>mSections,ArrayList<Integer>mSeparatorSet,List<String>mData,Map<Integer, ArrayList<Integer>>mPages,Context mContext) {
			mInflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			this.mSections=mSections;
			this.mSeparatorsSet=mSeparatorSet;
			this.mData=mData;
			this.mPages.putAll(mPages);
			this.mContext = mContext;
		}

		/* (non-Javadoc)
		 * @see android.widget.SectionIndexer#getPositionForSection(int)
		 */
		public int getPositionForSection(int section) {
			// Returns the first row whose first letter matches the section letter ignoring case,
			// which is the section's header row; 0 if none match.
			for (int i=0; i < mData.size(); i++) {
				String l	= ""+mData.get(i).charAt(0);
				if (l.toLowerCase().compareTo(String.valueOf(mSections.get(section).toLowerCase())) == 0) { // Compare letters
					return i;
				}
			}
			return 0;
		}

		/* (non-Javadoc)
		 * @see android.widget.SectionIndexer#getSectionForPosition(int)
		 */
		public int getSectionForPosition(int position) {

			// With rows A, ant, B, bat, bee, position 3 ("bat") starts with b and matches section
			// 1 ("B"); 0 if no section matches.
			for (int i=0; i < mSections.size(); i++) {
				String l	=""+mData.get(position).charAt(0);
				if (l.toLowerCase().compareTo(String.valueOf(mSections.get(i).toLowerCase())) == 0) { // Compare letters
					return i;
				}
			}
			return 0;
		}

		/* (non-Javadoc)
		 * @see android.widget.SectionIndexer#getSections()
		 */
		public Object[] getSections() {
			return mSections.toArray();
		}

		@Override
		public int getItemViewType(int position) {
			// A position is a separator only if it was recorded as a header row in
			// setIndexContent.
			return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types let the ListView recycle headers and word rows separately, so a
			// reused convertView always comes from the same layout as the new row.
			return TYPE_MAX_COUNT;
		}


		/* (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		public int getCount() {
			return mData.size();
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		public String getItem(int position) {
			return mData.get(position);
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		public long getItemId(int position) {
			return position;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			int type = getItemViewType(position);
			if (convertView == null) {
				holder = new ViewHolder();
				switch (type) {
				case TYPE_ITEM:
					convertView = mInflater.inflate(R.layout.index_az_list_item, null);
					break;
				case TYPE_SEPARATOR:
					convertView = mInflater.inflate(R.layout.index_az_separator_item, null);
					break;
				}
				// Views are looked up once per new row and cached in the tag, so recycled rows
				// skip findViewById.
				holder.text = (TextView) convertView.findViewById(R.id.tv_list_item_word);
				holder.pages =(TextView) convertView.findViewById(R.id.tv_list_item_pages);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.text.setText(""+mData.get(position));
			// The list text is reformatted. Example: [12, 13] becomes "12, 13" without brackets,
			// then "12 13" without commas, after the plural label; a single page uses the singular
			// label.
			if(mPages.get(position).size()>1){
				holder.pages.setText(mContext.getResources().getString(R.string.pages)+(mPages.get(position).toString().replaceAll("^\\[", "").replaceAll("\\]$", "")).replace(",",""));
			}
			else{
				holder.pages.setText(mContext.getResources().getString(R.string.page)+(mPages.get(position).toString().replaceAll("^\\[", "").replaceAll("\\]$", "")).replace(",","") );
			}
			switch (type) {
			case TYPE_ITEM:
				holder.pages.setVisibility(View.VISIBLE);
				break;
			case TYPE_SEPARATOR:
				// Header rows hide the page text even though it was set just above.
				holder.pages.setVisibility(View.GONE);
				break;
			}
			return convertView;
		}

		class ViewHolder {
			TextView text;
			TextView pages;
		}
	}

	/**
	 * Downloads the index files in the background, then shows the index.<br>
	 * AsyncTask Parameters : <br><ul>
	 * 						<li>Object : <u>Context</u> - params of doInBackground()</li>
	 * 						<li>Integer : <u>Integer</u> - progress Units during publishing</li>
	 * 						<li>Void : <u>Void</u> - Result returned to the onPostExecute()</li>
	 * </ul>
	 */
	public class DwnIndexFiles extends AsyncTask<Context, Integer, Void> {
		/**
		 * Records whether the index file had to be fetched; onPostExecute loads the file only in
		 * that case.
		 */
		boolean downloadIndexFile;

		@Override
		protected void onPreExecute() {
		}
		@Override
		protected Void doInBackground(Context... params) {

			indexFileManager = new ManageIndexFile(target);

			downloadIndexFile = false;

			//check if exists
			File mfolder = new File(target.getContext().getExternalFilesDir(null)+"/"+target.getCatalogInfo().getCatalogDesc());
			// Ensures the catalog's external folder exists before the index file is checked inside
			// it.
			mfolder.mkdirs();
			File f= new File(mfolder.getAbsolutePath(), target.getCatalogInfo().getIndexName());
			// Checked before the download: true only when the file is missing or empty.
			if(!f.isFile() || f.length()<=0){
				downloadIndexFile = true;
			}

			//download index file
			indexFileManager.downloadIndexFile(target, target.getCatalogInfo().getUrlIndex());

			//download get text
			indexFileManager.downloadGetTextFile(target, target.getCatalogInfo().getUrlGetTextFile());

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		
		@Override
		protected void onCancelled() {
		}
		@Override
		protected void onPostExecute(Void result) {

			// Loading runs on the UI thread after the downloads, using the catalog's first page,
			// page count and offset.
			if(downloadIndexFile){
				//load index file
				indexFileManager.loadIndexFile(target, target.getCatalogInfo().getFirstPage(), target.getCatalogInfo().getPagesNr(), target.getCatalogInfo().getOffset());
			}

			// Runs on the UI thread because it reads the database and then builds and shows the
			// list views.
			setIndexContent();
		}
	}
}

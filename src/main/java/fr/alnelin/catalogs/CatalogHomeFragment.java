/*
 * Displays the catalog summary as a grid inside a fragment hosted by the Start activity. On first
 * display it starts DownloadSummaryListXml, which fetches the summary XML file, or reuses a cached
 * copy, in the background. The task then parses the file with SummaryHandler and, if it yields
 * items, binds them to the grid through a SummaryAdapter. The parsed list is kept in niv1, so
 * later rebuilds, such as after a configuration change, rebind it without a new download. Image
 * suffixes for the adapter come from getImageExtension.
 */
package fr.alnelin.catalogs;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import fr.alnelin.R;
import fr.alnelin.home.Start;
import fr.alnelin.utils.LogUtils;
import fr.alnelin.utils.UiUtils;
import fr.alnelin.utils.twowaygridview.TwoWayGridView;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@SuppressLint("NewApi")
public class CatalogHomeFragment extends Fragment {

	/**
	 * Outer container returned to the framework; it stays the same while the inflated layout
	 * inside it is replaced on configuration changes.
	 */
	RelativeLayout relativeLayout;
	View view;
	Start mContext;
	int orientation;
	DownloadSummaryListXml downloadSummaryListTask;
	/**
	 * Set only by the download task's onPostExecute, from SummaryHandler.getNiv1().
	 */
	ArrayList<SpecialObject> niv1;
	ProgressBar loading;
	
	String TAG  = CatalogHomeFragment.class.getSimpleName(); 
	
	String imageBaseUrl;
	int posToDwnd = -1;
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		
		this.relativeLayout = new RelativeLayout(getActivity());
		
		
		
		
		
		this.view = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.catalog_home_fragment, null);
		
		android.widget.RelativeLayout.LayoutParams relativeParams = new android.widget.RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		this.relativeLayout.addView(this.view, relativeParams);
		
		
		loading = (ProgressBar) 	view.findViewById(R.id.progressBar);
		
		
		populateViews();
		
		
		
		return relativeLayout;
	}



	void populateViews()
	{
		// The hosting activity must be Start; otherwise this cast throws ClassCastException.
		mContext =  (Start) getActivity();
		
		orientation = mContext.getResources().getConfiguration().orientation;
		
		imageBaseUrl  =  UiUtils.getLinkFromConfig(mContext, "ImgSummaryLink");
		
		// The task is created once per fragment instance. A null task means first display, and a
		// task with niv1 set means data is ready. A task with niv1 still null, because the
		// download is running or nothing was parsed, leaves the grid empty.
		if(downloadSummaryListTask == null)
		{
			LogUtils.LOGD(TAG, "task null");
			//on demande le telechargement de la liste du sommaire
			downloadSummaryListTask =  new DownloadSummaryListXml(mContext);
			downloadSummaryListTask.execute();
		}
		else if (niv1 != null)
		{
			TwoWayGridView gridView = (TwoWayGridView) relativeLayout.findViewById(R.id.gridview);
			
			SummaryAdapter summaryAdapter = new SummaryAdapter(mContext, niv1,R.layout.catalog_home_item,getImageExtension(posToDwnd,orientation, mContext),loading);
			gridView.setAdapter(summaryAdapter);
			LogUtils.LOGD(TAG, "niv not null");
		}else
		{
			LogUtils.LOGD(TAG, "niv null");
		}
		
		
	}
	
	
	public static String getImageExtension(int position, int orientation, Context context)
	{
		String extension="";
		// extension for the images 
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClass = activityManager.getMemoryClass();
		Log.v("onCreate", "memoryClass:" + Integer.toString(memoryClass));
		if(UiUtils.isRealTablet(context))
		{
			// Any orientation other than portrait, including undefined, takes the landscape
			// suffix.
			if(orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				extension = "_P@2x";
			}
			else{
				extension = "_L@2x";
			}
		}
		else{
			if(orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				extension = "_iphone@2x";
			}
			else{
				extension = "_L";
			}
		}
		
		extension +=".jpg";
		
		
		if(memoryClass <= 64 )
		{
			extension =  extension.replace("@2x", "");
		}
		

		
		return extension;
	}

	@SuppressLint("InflateParams")
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
	    //Configuration has changed, rebuild the views
		super.onConfigurationChanged(newConfig);
		
		// The old inflated layout is removed and a fresh one inflated, so resources matching the
		// new configuration are used; populateViews then rebinds niv1 or, if no task exists yet,
		// starts one.
		relativeLayout.removeAllViews();
		
		this.view = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.catalog_home_fragment, null);
		
		android.widget.RelativeLayout.LayoutParams relativeParams = new android.widget.RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		this.relativeLayout.addView(this.view, relativeParams);
		
		populateViews();
		
		
	}
	
	
	/**
	 * Makes sure SummaryModule/ under the app's external files directory holds the summary list
	 * file, then parses it and fills the grid on the UI thread. download_status ends as
	 * NOCONNECTION_ERROR when there is no cached file and no connection. It ends as the download's
	 * failure code when a download fails and no file exists, and as DOWNLOAD_SUCCES otherwise.
	 */
	class DownloadSummaryListXml extends AsyncTask<Context, Integer, Void> {
		Context context;
		int download_status = UiUtils.DOWNLOAD_SUCCES;
		File folder;
		
		DownloadSummaryListXml(Context context) {
			this.context = context;
			download_status = UiUtils.DOWNLOAD_SUCCES;
		}

		@Override
		protected Void doInBackground(Context... params) {
			//save in this folder
			folder= new File(context.getExternalFilesDir(null) +"/SummaryModule/");  
            
			folder.mkdirs();

			String link = UiUtils.getLinkFromConfig(context,"ImgSummaryLink") + context.getString(R.string.summary_list_xml);
			
			File fSummaryList = new File(folder,context.getString(R.string.summary_list_xml));
		
			//si fichier existe pas et connexion indisponible
			if (!fSummaryList.exists() && !UiUtils.connectionAvailable(context))
			{
				download_status = UiUtils.NOCONNECTION_ERROR;
				
			}else 
			{
				if (UiUtils.hasToBeDownloaded(fSummaryList, context) && UiUtils.connectionAvailable(context))
				{    
					// The old copy is overwritten only by a download that succeeds; otherwise it
					// is shown again.
					download_status = UiUtils.staticDownload(link,fSummaryList);
				    
					if(download_status!=UiUtils.DOWNLOAD_SUCCES)
					{
						
						//erreur
						if (fSummaryList.isFile()) download_status = UiUtils.DOWNLOAD_SUCCES;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			
			// Alerts are shown only while the host activity is not finishing, and no grid is built
			// on either error.
			if (download_status == UiUtils.DOWNLOAD_ERROR && !mContext.isFinishing() ) 
	    	{
				UiUtils.showAlert(context,R.string.no_server);	
	    	}
	    	
	    	if (download_status == UiUtils.NOCONNECTION_ERROR && !mContext.isFinishing() ) 
	    	{
	    		LogUtils.LOGD(TAG, "no_connexion");
				UiUtils.showAlert(context,R.string.no_connexion);	
				
	    	}
			
			
	      if(download_status == UiUtils.DOWNLOAD_SUCCES)
		  {
	    	try {
				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				SAXParser saxParser = saxParserFactory.newSAXParser();
				XMLReader xmlReader = saxParser.getXMLReader();
				
				// do not resolve external entities of the downloaded file
				try {
					xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception featureException) {
					// parser does not support these features
				}
				
				// SummaryHandler gathers the items, which are then read through its static
				// getNiv1(), not from this handler instance.
				xmlReader.setContentHandler(new SummaryHandler());

				File categoryFile =  new File(folder ,  mContext.getResources().getString(R.string.summary_list_xml));

				xmlReader.parse(new InputSource(categoryFile.toURI().toURL().openStream()));
				
			} catch (Exception e) {
				LogUtils.LOGD(TAG, "summary error",e);
				
			}
	    	
	    	// Read even when parsing threw; a null or empty list leaves the grid without an
	    	// adapter.
	    	niv1 = SummaryHandler.getNiv1();
	    	
	    	if(niv1 != null && niv1.size() > 0)
	    	{
	    		TwoWayGridView gridView = (TwoWayGridView) relativeLayout.findViewById(R.id.gridview);
				
	    		
	    		SummaryAdapter summaryAdapter = new SummaryAdapter(mContext, niv1,R.layout.catalog_home_item,getImageExtension(posToDwnd,orientation, mContext),loading);
				gridView.setAdapter(summaryAdapter);
	    	
	    	}
	    	
				
		  }
			
		}
	}
}

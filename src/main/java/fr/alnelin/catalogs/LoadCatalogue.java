/*
 * Prepares a catalogue before opening it. onPreExecute makes sure the app's external files
 * directory exists and shows the progress bar, if one was given. doInBackground fetches the
 * catalogue's main mobile XML config, when needed, into a folder named after its title.
 * onPostExecute hides the bar, then either alerts about a missing connection or server error or
 * starts CatalogActivity with the folder name, start page, source flag and catalogue URL.
 */
package fr.alnelin.catalogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import fr.alnelin.R;
import fr.alnelin.catalog.CatalogActivity;
import fr.alnelin.config.ConfigTask;
import fr.alnelin.utils.UiUtils;

import java.io.File;

public class LoadCatalogue extends AsyncTask<ConfigTask,Integer,Void> {

	Context context;
	ConfigTask kta;
	ProgressBar loading;
	ProgressBar laoding;
	int startWithPage;
	File kta_folder;
	String ktaDesc;
	String ktaDesc_no_spaces;
	File folder ;
	boolean fromAnotherCatalog;
	/**
	 * Local status codes held in download_status; the result of UiUtils.staticDownload is mapped
	 * onto them rather than stored directly.
	 */
	public static int DOWNLOAD_ERROR = 0;
	public static int DOWNLOAD_SUCCES = 1;
	public static int NOCONNECTION_ERROR= 2;

	public  final int FIRST_TIME_IN_KTA = 0;
	public final int NOT_FIRST_TIME_IN_KTA = 1;

	int download_status = DOWNLOAD_SUCCES;

	AlertDialog.Builder builderW;
	

	public LoadCatalogue(Context context, int startWithPage, ProgressBar loading)
	{
		this.context = context;
		this.startWithPage = startWithPage;
		this.loading = loading;
	}
	
	public LoadCatalogue(Context context, int startWithPage, boolean fromAnotherCatalog)
	{
		this.context = context;
		this.startWithPage = startWithPage;
		this.loading = laoding;
		this.fromAnotherCatalog = fromAnotherCatalog;
	}

	public LoadCatalogue(Context context, boolean fromAnotherCatalog)
	{
		this.context = context;
		this.fromAnotherCatalog = fromAnotherCatalog;
	}

	@Override
	protected void onPreExecute() {
		
		folder = new File(context.getExternalFilesDir(null)+"");  
		folder.mkdirs();
		
		if (loading != null) {
			loading.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected Void doInBackground(ConfigTask... param) {
		kta = param[0];
		try {
			// Folder name derived from the title: slashes become underscores, then spaces are
			// removed, so "Spring / Summer" becomes "Spring _ Summer" and then "Spring_Summer".
			ktaDesc = kta.getTitle().replaceAll("/", "_");

			ktaDesc_no_spaces = ktaDesc.replaceAll(" ", "");
			// Open the config and download
			kta_folder = new File(folder+"/"+ktaDesc_no_spaces);  
			kta_folder.mkdirs();

			String from = kta.getUrl() + "config/" + context.getResources().getString(R.string.main_mobile_xml);
			Log.e("url", kta.getUrl());
			File to = new File(kta_folder, context.getResources().getString(R.string.main_mobile_xml));

			// With no cached config and no connection, the status is set here, and the download
			// below is skipped because it also needs a connection.
			if(!to.exists() && !UiUtils.connectionAvailable(context))
			{
				download_status = NOCONNECTION_ERROR;
			}
			
			if (UiUtils.hasToBeDownloaded(to, context) && UiUtils.connectionAvailable(context)) {

				int retour = UiUtils.staticDownload(from, to);
				if (retour == UiUtils.DOWNLOAD_ERROR) {
					download_status = DOWNLOAD_ERROR;

				}

			}

		} catch (Exception e) {
			// Any exception, including one from a null title or URL in the ConfigTask, is reported
			// as a server error.
			e.printStackTrace();
			download_status = DOWNLOAD_ERROR;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (loading != null) {
			loading.setVisibility(View.GONE);
		}
		
		
		
		if (download_status == NOCONNECTION_ERROR) {
			UiUtils.showAlert(context,R.string.no_connexion);
		}
		
		if (download_status == DOWNLOAD_ERROR) {
			UiUtils.showAlert(context,R.string.no_server);
		}

		// Only DOWNLOAD_SUCCES opens the catalogue; this includes a cached config used without
		// downloading.
		if(download_status == DOWNLOAD_SUCCES)
		{

			Bundle b = new Bundle();
			b.putString("catalogDesc", ktaDesc_no_spaces);
			b.putInt("startWithPage",startWithPage);
			b.putBoolean("fromAnotherCatalog", fromAnotherCatalog);
			b.putString("ktaUrl", kta.getUrl());
			
			
			Intent intent = new Intent(context, CatalogActivity.class);
			intent.putExtras(b);
			context.startActivity(intent);
		}
	}


}

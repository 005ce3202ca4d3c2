package fr.alnelin.catalog.managers;

import android.os.AsyncTask;

import fr.alnelin.catalog.CatalogActivity;
import fr.alnelin.catalog.actions.DownloadPageAction;
import fr.alnelin.catalog.eventHandlerPack.QueueHandler;
import fr.alnelin.catalog.objects.Catalog;

import java.util.HashMap;
import java.util.Map;

/**
 * The page images: mainQue brings the current page (downloaded into the catalog folder if
 * missing, then shown); with dwndAll "y", CatalogActivity.queueDwndAll downloads the others in the
 * background, one after another.
 */
public class FileManager {

	public static QueueHandler mainQue;
	/** The download of the current page's image. */
	public static AsyncTask<Void, Void, Void> dwn_imageTask;

	public static void verifyCurrentPage(String folder, int page, String dwndAll) {
		Catalog catalog = (Catalog) ScopingManager.getInstance().getObjectById("catalog");
		mainQue = QueueHandler.addQueue("mainQue", true, null, null, true);
		mainQue.addItemToQueue(new DownloadPageAction(null, null, catalog, true, pageParams(folder, page)));
		mainQue.startQueue();

		if ("y".equals(dwndAll) && (CatalogActivity.queueDwndAll == null || CatalogActivity.queueDwndAll.isEnded())) {
			CatalogActivity.queueDwndAll = QueueHandler.addQueue("queueDwndAll", true, null, null, true);
			for (int i = 0; i < catalog.getCatalogInfo().getPagesNr(); i++) {
				if (i != page) {
					CatalogActivity.queueDwndAll.addItemToQueue(new DownloadPageAction(null, null, catalog, true, pageParams(folder, i)));
				}
			}
			CatalogActivity.queueDwndAll.startQueue();
		}
	}

	private static Map<String, String> pageParams(String folder, int page) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("folder", folder);
		params.put("page", "" + page);
		return params;
	}
}

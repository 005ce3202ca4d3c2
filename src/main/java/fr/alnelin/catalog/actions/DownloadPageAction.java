/*
 * Runs as a queued action on the Catalog target. startAction builds the page's file name from the
 * catalog offset and image extension, and shows the page at once if a non-empty file is already
 * there. Otherwise it downloads the file on the thread pool through CatalogActivity.downloadFile.
 * Back on the UI thread, onPostExecute counts the new page, shows it and ends the action so its
 * queue can go on; a cancelled task also ends it.
 */
package fr.alnelin.catalog.actions;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import fr.alnelin.catalog.CatalogActivity;
import fr.alnelin.catalog.abstracts.AbstractContainer;
import fr.alnelin.catalog.managers.FileManager;
import fr.alnelin.catalog.objects.Catalog;
import fr.alnelin.catalog.objects.Page;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

/**
 * Brings the image of one page (params "page", "folder") into the catalog folder, downloading it
 * from ktaUrl + dataUrl when missing, and shows it if that page is the one shown.
 */
public class DownloadPageAction extends AbstractAction {

	Catalog catalog;
	int page;
	File file;

	public DownloadPageAction(AbstractContainer caller, AbstractContainer initiator, Object target, Boolean confirmation, Map<String, String> params) {
		super(caller, initiator, target, confirmation, params);
	}

	@Override
	public void startAction() {
		catalog = (Catalog) getTargetObject();
		// The page param is the zero-based index; the file number adds the catalog offset to it.
		page = Integer.parseInt(paramsObject.get("page"));
		final String folder = paramsObject.get("folder");
		String name = String.format(Locale.US, "%04d", catalog.getCatalogInfo().getOffset() + page) + catalog.getCatalogInfo().getImgExtension();
		file = new File(folder, name);
		// An empty file counts as missing and is fetched again.
		if (file.isFile() && file.length() > 0) {
			show();
			endAndClearAction();
			return;
		}
		final String from = catalog.getCatalogInfo().getKtaUrl() + catalog.getCatalogInfo().getDataUrl() + name;
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// A download already under way for this URL is not joined: this task returns at
				// once and shows the page only if the file is complete by then.
				if (!catalog.getInProgress().contains(from)) {
					CatalogActivity.downloadFile(file, folder, catalog, from, file.getPath());
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (file.isFile() && file.length() > 0) {
					catalog.setPageDwnd(catalog.getPageDwnd() + 1);
					show();
				}
				endAndClearAction();
			}

			@Override
			protected void onCancelled() {
				endAndClearAction();
			}
		};
		if (page == catalog.getCurrentPage()) {
			// Only the task for the page on screen is kept in FileManager.dwn_imageTask.
			FileManager.dwn_imageTask = task;
		}
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void show() {
		Page p = (Page) catalog.getChildAt(page);
		// Decodes only the page on screen that has no image yet. The bounds-only pass reads the
		// image's full size, which setImage gets along with the possibly halved bitmap.
		if (page == catalog.getCurrentPage() && !p.hasImage()) {
			BitmapFactory.Options size = new BitmapFactory.Options();
			size.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), size);
			try {
				p.setImage(CatalogActivity.loadFromUri(catalog.getContext(), file, catalog.getApiLevel(), catalog.getMemoryClass()), size.outWidth, size.outHeight);
				CatalogActivity.bitmap = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void endAction() {
	}
}

/*
 * Turns a tap on a catalog page into the action tied to the map or hotspot under it. First, if the
 * catalog is in search, the A–Z index or the summary, startAction queues a way back out of that
 * view instead. Otherwise it hit-tests the tap against the page's children, using the page image's
 * on-screen rectangle from getBitmapRect and the current zoom factor. It records the screen size,
 * which urlAction later uses. It then hands the touched object's reference list to
 * createShowActionOrCreateMultiList, which opens a confirm-to-go-to-page dialog, an in-app web
 * dialog or an email chooser.
 */
package fr.alnelin.catalog.actions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.alnelin.R;
import fr.alnelin.catalog.abstracts.AbstractContainer;
import fr.alnelin.catalog.eventHandlerPack.QueueHandler;
import fr.alnelin.catalog.hotspotsAndMaps.HotspotObject;
import fr.alnelin.catalog.hotspotsAndMaps.MapObject;
import fr.alnelin.catalog.hotspotsAndMaps.RefObject;
import fr.alnelin.catalog.managers.FileManager;
import fr.alnelin.catalog.managers.ScopingManager;
import fr.alnelin.catalog.objects.Catalog;
import fr.alnelin.catalog.objects.Page;
import fr.alnelin.catalog.objects.ZoomPage;
import fr.alnelin.utils.UiUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public class ManageMapsAndHotspotsAction extends AbstractAction {

	private static final String TAG = ManageMapsAndHotspotsAction.class
			.getSimpleName();
	// Static, so it holds whichever web dialog urlAction opened most recently, shared across all
	// instances.
	public static Dialog alertDialog;

	// Tap coordinates in the page view's pixel space, parsed from the "startPointX"/"startPointY"
	// params.
	float startPointX, startPointY;
	Catalog target;
	WebView mWebView;
	TextView loading;
	Page currentPage;
	// Usable screen size, set in startAction and read by urlAction to size the web dialog, so
	// urlAction relies on startAction having run first.
	int display_width, display_height;

	Intent intent1;
	int HELLO_ID = 1;
	FrameLayout frame;
	FragmentManager fm;
	FragmentTransaction ft;
	RectF rect;

	File pdfFile;
	// Index of the touched page child; it stays 0 when nothing was hit, since the hit test only
	// ever assigns indices from 3 upward.
	int posForChildPressed;
	// Current zoom factor and the top-left corner of the page image on screen, used to map child
	// positions into tap coordinates.
	float scale, left, top;
	AlertDialog.Builder builderW;

	public ManageMapsAndHotspotsAction(AbstractContainer caller,
			AbstractContainer initiator, Object target, Boolean confirmation,
			Map<String, String> params) {
		super(caller, initiator, target, confirmation, params);
	}

	@Override
	public void startAction() {
		// Both params must be present and numeric, or parseFloat throws before anything else runs.
		startPointX = Float.parseFloat(paramsObject.get("startPointX"));
		startPointY = Float.parseFloat(paramsObject.get("startPointY"));

		target = (Catalog) getTargetObject();
		currentPage = target.getCurrentPageObj();

		// Each early branch consumes the tap to leave a special view, so no hotspot is evaluated
		// in those cases.
		if (target.getIsInSearch()) {
			QueueHandler mainQue = QueueHandler.addQueue(null, false, null,
					null, false);

			List<AbstractAction> actions = ActionManager.getInstance().getAction("goBackFromSearch", null, null, target.getInternalId(), "goBackFromSearch", false, paramsObject);
			for (AbstractAction abstractAction : actions) {
				mainQue.addItemToQueue(abstractAction);
			}
			mainQue.startQueue();
		}else if (target.getIsInIndexAZ()) {
			// The flag is cleared first, so the next tap falls through to the hotspot test even
			// when the index was not visible.
			target.setIsInIndexAZ(false);

			// A visible index panel is simply hidden. Otherwise the goBackFromSearch actions are
			// queued, as in the search branch.
			if (((Activity) target.getContext()).findViewById(R.id.fl_index)
					.getVisibility() == View.VISIBLE) {
				((Activity) target.getContext()).findViewById(R.id.fl_index)
						.setVisibility(View.GONE);

				/*
				 * Download the entire catalog if we are in this settings
				 */
				if ("y".equals(target.getCatalogInfo().getDwndAll())) {
					// One folder per catalog under the app's external files dir, named by the
					// catalog description; mkdirs does nothing if it already exists.
					File folder = new File(target.getContext().getExternalFilesDir(null) + "/" + target.getCatalogInfo().getCatalogDesc());
					folder.mkdirs();

					/**
					 * Verify the current page in the catalog folder
					 */
					FileManager.verifyCurrentPage(folder.getPath(), target.getCurrentPage(), target.getCatalogInfo().getDwndAll());
				}
			} else {
				QueueHandler mainQue = QueueHandler.addQueue(null, false, null,
						null, false);

				List<AbstractAction> actions = ActionManager.getInstance().getAction("goBackFromSearch", null, null, target.getInternalId(), "goBackFromSearch", false, paramsObject);
				for (AbstractAction abstractAction : actions) {
					mainQue.addItemToQueue(abstractAction);
				}
				mainQue.startQueue();
			}
		} else if (target.getIsInSummary()) { // if we come from the summary
			// Leaving the summary is done by queuing the goToSummary actions rather than handling
			// the tap.
			QueueHandler mainQue = QueueHandler.addQueue(null, false, null,
					null, false);

			List<AbstractAction> actions = ActionManager.getInstance().getAction("goToSummary", null, null, target.getInternalId(), "goToSummary", false, paramsObject);
			for (AbstractAction abstractAction : actions) {
				mainQue.addItemToQueue(abstractAction);
			}
			mainQue.startQueue();
		} else {
			int count = currentPage.getChildCount();

			// When the page's first child is visible, child positions are only offset by the image
			// corner and not multiplied by the zoom factor. The other branch scales both position
			// and size.
			if ((currentPage.getChildAt(0).getVisibility() == View.VISIBLE)) {
				scale = currentPage.getCurrentScaleFactor();
				rect = getBitmapRect();
				left = rect.left;
				top = rect.top;
				// Children 0–2 are skipped; every later child is cast to AbstractContainer. Each
				// match overwrites the index, so where boxes overlap the highest-indexed child
				// wins.
				for (int i = 3; i < count; i++) {
					AbstractContainer child = (AbstractContainer) currentPage
							.getChildAt(i);
					if (startPointX > child.getXPos() + left
							&& startPointX < child.getXPos() + left
									+ child.getObjectWidth()
							&& startPointY > child.getYPos() + top
							&& startPointY < child.getYPos() + top
									+ child.getObjectHeight()) {
						posForChildPressed = i;
					}
				}
			} else {
				scale = currentPage.getCurrentScaleFactor();
				rect = getBitmapRect();
				left = rect.left;
				top = rect.top;
				for (int i = 3; i < count; i++) {
					AbstractContainer child = (AbstractContainer) currentPage
							.getChildAt(i);
					// Worked example: scale 2, left 40, child at x 100 with width 50 spans 240 < x
					// < 340. Bounds are exclusive, so a tap exactly on an edge misses.
					if (startPointX > (child.getXPos() * scale + left)
							&& startPointX < (child.getXPos() * scale + left + child
									.getObjectWidth() * scale)
							&& startPointY > (child.getYPos() * scale + top)
							&& startPointY < (child.getYPos() * scale + top + child
									.getObjectHeight() * scale)) {
						posForChildPressed = i;
					}
				}
			}
			// getWidth/getHeight give the full display size in pixels, before any adjustment
			// below.
			Display display = ((Activity) target.getContext())
					.getWindowManager().getDefaultDisplay();
			display_width = display.getWidth();
			display_height = display.getHeight();
			// subtract the height of the navigation bar for Android 3.0 and 3.1
			if (Build.VERSION_CODES.HONEYCOMB_MR1 == android.os.Build.VERSION.SDK_INT
					|| Build.VERSION_CODES.HONEYCOMB == android.os.Build.VERSION.SDK_INT) {
				// On API 11 and 12 a 48dp bar is subtracted, rounded up; at density 1.5 that is 72
				// pixels.
				display_height = display_height
						- (int) Math.ceil(48
								* (((Activity) target.getContext())
										.getResources().getDisplayMetrics().density));
			}
			if (posForChildPressed != 0) {
				// get the object actionbar_top in order to adjust the anchor
				// position of the popup(maps text and hotspot)
				int actionbar_top_height = (int) ScopingManager.getInstance()
						.getObjectById("actionbar_top").getObjectHeight();
				// Maps are matched by instanceof, hotspots by the class name containing
				// "HotspotObject". An object meeting both tests would fire both lists.
				if (currentPage.getChildAt(posForChildPressed) instanceof MapObject) {
					int anchorX = (int) (((MapObject) currentPage
									.getChildAt(posForChildPressed))
									.getXPos()
							* scale + left + 20);
					int anchorY = (int) (((MapObject) currentPage
									.getChildAt(posForChildPressed))
									.getYPos()
							* scale + top + actionbar_top_height + 50);
					createShowActionOrCreateMultiList(((MapObject) currentPage
							.getChildAt(posForChildPressed)).getListRefMap());
				}
				if (("" + currentPage.getChildAt(posForChildPressed).getClass())
						.contains("HotspotObject")) {
					int anchorX = (int) (((HotspotObject) currentPage
									.getChildAt(posForChildPressed))
									.getXPos()
							* scale + left + 20);
					int anchorY = (int) (((HotspotObject) currentPage
									.getChildAt(posForChildPressed))
									.getYPos()
							* scale + top + actionbar_top_height + 50);
					createShowActionOrCreateMultiList(((HotspotObject) currentPage
							.getChildAt(posForChildPressed))
							.getListRefHotspot());
				}
			}
		}
	}
	
	// Returns where the page image actually sits on screen, in view pixels. It expects page child
	// 1 to be a ZoomPage whose first child is an ImageView with a drawable.
	protected RectF getBitmapRect() {
		ImageView iv = (ImageView) ((ZoomPage) currentPage.getChildAt(1))
				.getChildAt(0);
		
        Matrix m = iv.getImageMatrix();
        // Starts from the drawable's intrinsic size; the image matrix then applies the current
        // zoom and pan.
        RectF rect = new RectF(0, 0, iv.getDrawable().getIntrinsicWidth(), iv
                .getDrawable().getIntrinsicHeight());
        // Example: a 1000×800 image under a 0.5 scale with translation (40,20) maps to
        // (40,20)–(540,420).
        m.mapRect(rect);
        return rect;
    }

	/**
	 * If the list holds exactly one item, apply its action
	 */
	void createShowActionOrCreateMultiList(List<RefObject> list) {
		// An empty list, or one with several entries, does nothing.
		if (list.size() != 0) {
			if (list.size() == 1) {
				if ("url".equals(list.get(0).getType())
						|| "xurl".equals(list.get(0).getType())
						|| "yurl".equals(list.get(0).getType())
						|| "xurl1".equals(list.get(0).getType())
						|| "xurl2".equals(list.get(0).getType())
						|| "yurl1".equals(list.get(0).getType())
						|| "yurl2".equals(list.get(0).getType())) {
					
					// Relative links are resolved in place on the RefObject, so later taps see the
					// already-prefixed URL. A leading "/" is joined to getKtaRoot, anything else
					// to getNu.
					if (!list.get(0).getUrl().contains("http://")
							&& !list.get(0).getUrl().startsWith("mailto:")
							&& !list.get(0).getUrl().contains("https://"))
						if(list.get(0).getUrl().startsWith("/"))
							list.get(0).setUrl(target.getCatalogInfo().getKtaRoot() + list.get(0).getUrl());
						else
							list.get(0).setUrl(target.getCatalogInfo().getNu()+list.get(0).getUrl());

					if (list.get(0).getUrl().startsWith("mailto:"))
						mailtoAction(list.get(0).getUrl().split("\\:")[1]);
					else
						urlAction(list.get(0).getUrl());
				}
				// The plain "mailto" type opens the email chooser with no recipient filled in.
				if ("mailto".equals(list.get(0).getType()))
					mailtoAction(null);
				// The whole URL field must parse as an int page number, or NumberFormatException
				// is thrown.
				if ("goto".equals(list.get(0).getType())
						|| "goto1".equals(list.get(0).getType()))
					gotoAction(Integer.parseInt(list.get(0).getUrl()));
				// Only the first three characters are the page number, so "012xyz" goes to page
				// 12. A shorter value throws StringIndexOutOfBoundsException.
				if ("gotomap".equals(list.get(0).getType()))
					gotoAction(Integer.parseInt(list.get(0).getUrl()
							.substring(0, 3)));
			}

		}
	}

	/**
	 * Call the goto action
	 */
	void gotoAction(final int gotoposition) {
		// Asks for confirmation; only the "yes" button actually moves pages.
		builderW = new AlertDialog.Builder(target.getContext());
		builderW.setNeutralButton(target.getContext().getResources()
				.getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int id) {
						dialog.cancel();

						QueueHandler mainQue = QueueHandler.addQueue(null, false, null, null, false);
						
						// The goToPage action reads its page number from the shared params under
						// "text"; this overwrites any earlier value.
						paramsObject.put("text", gotoposition+"");
						List<AbstractAction> actions = ActionManager.getInstance().getAction("goToPage", null, (AbstractContainer) currentPage.getChildAt(posForChildPressed), target.getInternalId(), "goToPage", false, paramsObject);
						for (AbstractAction abstractAction : actions) {
							mainQue.addItemToQueue(abstractAction);
						}
						mainQue.startQueue();
					}
				});
		builderW.setNegativeButton(target.getContext().getResources()
				.getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		// The message is the localized prompt plus the page number and "?", e.g. "… 12?".
		builderW.setMessage(
				target.getContext().getResources()
						.getString(R.string.map_goto_message)
						+ " " + gotoposition + "?").create().show();
	}

	/**
	 * Call the url action
	 */
	void urlAction(String url) {
		// Builds a titleless dialog holding a full-size WebView with a centred "loading" label
		// over it.
		alertDialog = new Dialog(target.getContext());
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		RelativeLayout rl = new RelativeLayout(target.getContext());
		rl.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mWebView = new WebView(target.getContext());
		mWebView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		rl.addView(mWebView);

		loading = new TextView(target.getContext());
		RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		loading.setLayoutParams(loadingParams);
		loading.setText(target.getContext().getResources()
				.getString(R.string.loading));
		loading.setTextColor(target.getContext().getResources()
				.getColor(R.color.semitransparent_gray2));
		loading.setTextSize(20);
		loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		rl.addView(loading, loadingParams);

		alertDialog.setContentView(rl);

		alertDialog.setCancelable(true);
		alertDialog.setCanceledOnTouchOutside(true);
		UiUtils.checkSize(target.getContext());

		// checkSize must run first so screenSize is current. Large screens lose 70dp of width, and
		// with right gravity this leaves a strip on the left.
		if (UiUtils.screenSize.equals("large")
				|| UiUtils.screenSize.equals("xlarge"))
			alertDialog.getWindow().setLayout(
					display_width
							- (int) (70 * target.getContext().getResources()
									.getDisplayMetrics().density),
					display_height); // set width and height
		else
			alertDialog.getWindow().setLayout(display_width, display_height); // set
																				// width
																				// and
																				// height

		alertDialog.getWindow().setGravity(Gravity.RIGHT);

		int build_sdk = target.getApiLevel();
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Plugin state is only set above API 8.
		if (build_sdk > Build.VERSION_CODES.FROYO)
			mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		// Screens at most 600 pixels wide start at 75% scale so more of the page fits.
		if (display_width <= 600) {
			mWebView.setInitialScale(75);
		}

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Follow-up links load in the same WebView instead of leaving the dialog.
				view.loadUrl(url);
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The label is hidden on the first finished load and never shown again for later
				// navigations.
				loading.setVisibility(View.GONE);
			}
		});
		mWebView.loadUrl(url);
		alertDialog.show();
	}
	
	
	
	
	// Opens the system chooser for sending, with subject and body from resources. A recipient is
	// set only when sendTo is non-null.
	void mailtoAction(String sendTo) {
		String email_subject = target.getContext().getResources().getString(R.string.catalog_email_subject);
		String email_content = target.getContext().getResources().getString(R.string.catalog_email_content);
		String email_chooser = target.getContext().getResources().getString(R.string.catalog_email_chooser);
		
		// SEND_MULTIPLE with an html type narrows the chooser to apps accepting that intent; no
		// attachments are added.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("text/html");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, email_subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, email_content);
		if ( sendTo != null ) {
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {sendTo});
		}
		target.getContext().startActivity(Intent.createChooser(emailIntent, email_chooser));
	}

	// Nothing to release; the dialogs and queued actions outlive this call.
	@Override
	protected void endAction() {

	}

}

/*
 * Shows one configured web page in a WebView with JavaScript on. onCreateView inflates the layout,
 * wires a client that shows the progress bar while each load runs, then loads the page. loadPage
 * can be called again later to reload it.
 */
package fr.alnelin.home;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import fr.alnelin.R;
import fr.alnelin.utils.UiUtils;

/**
 * The "facebook" task's page; the progress bar shows while a page loads.
 */
public class FacebookFragment extends Fragment {

	View view;
	WebView webView;
	public ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// le menu refresh suit ce fragment
		setHasOptionsMenu(true);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.facebook_fragment, container, false);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		webView = (WebView) view.findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// Setting a WebViewClient keeps link navigation inside this WebView, and its start and
		// finish callbacks show and hide the progress bar.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
			}
		});
		loadPage();
		return view;
	}

	/**
	 * Must run only after onCreateView has set webView; the url is read again from the config on
	 * each call.
	 */
	public void loadPage() {
		webView.loadUrl(UiUtils.getTaskFromConfig(getActivity(), "facebook").getUrl());
	}
}

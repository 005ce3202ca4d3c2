package fr.alnelin.home;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.alnelin.R;

/**
 * Web page of the "url" argument. The WebView is kept while the fragment waits in the back stack,
 * so going back shows the page where the user left it; reopening from the drawer resets it.
 */
public class HomeFragment extends Fragment {

	View view;
	WebView webView;
	String url;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			view = inflater.inflate(R.layout.home_fragment, container, false);
			url = getArguments().getString("url");
			webView = (WebView) view.findViewById(R.id.webView);
			webView.getSettings().setJavaScriptEnabled(true);
			// les liens s'ouvrent dans la page
			webView.setWebViewClient(new WebViewClient());
			webView.loadUrl(url);
		} else if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		return view;
	}

	/** Back to the fragment's own url. */
	public void resetWebView() {
		if (webView != null) {
			webView.clearHistory();
			webView.loadUrl(url);
		}
	}
}

/*
 * Shows one web page inside a tab fragment, with a progress bar that is hidden once the page has
 * finished loading. onAttach runs first and takes the address from the Tab that the application
 * returns for the hosting MainTabActivity's current child. onCreateView then finds the WebView and
 * the bar. onActivityCreated needs both, so it runs last: it swaps in any address
 * onSaveInstanceState kept, installs the callbacks and settings, and starts the load.
 */
package net.ixroto.qualitystore.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import net.ixroto.qualitystore.R;
import net.ixroto.qualitystore.data.GVars;
import net.ixroto.qualitystore.data.Tab;

/**
 * Web tab: shows the page at the tab's url, with a progress bar until it has finished.
 */
public class Frag_info extends Fragment {
	private WebView info_view;
	private ProgressBar info_pbar;
	/**
	 * Set in onAttach and replaced by the saved value on recreation; it has to hold an address
	 * before onActivityCreated passes it to loadUrl.
	 */
	private String url;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_info, container, false);
		info_view = (WebView) view.findViewById(R.id.info_view);
		info_pbar = (ProgressBar) view.findViewById(R.id.info_pbar);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		//Get the url of the current child tab
		Tab tab = ((GVars) getActivity().getApplication()).getTabSpec(((MainTabActivity) getActivity()).getChild());
		url = tab.getParam();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("url", url);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A saved state overrides the address onAttach has just read, so a recreated fragment
		// reloads the page it already had.
		if(savedInstanceState != null)
			url = savedInstanceState.getString("url");

		info_view.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(getActivity(), getString(R.string.error_loading_page), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				info_pbar.setVisibility(View.GONE);
			}
		});

		info_view.getSettings().setBuiltInZoomControls(true);
		info_view.getSettings().setSupportZoom(true);
		info_view.getSettings().setJavaScriptEnabled(true);
		info_view.loadUrl(url);
	}
}

/*
 * Shows a bundled HTML asset in a WebView inside a fragment. onAttach asks the application's GVars
 * for the Tab of the hosting MainTabActivity's current child and keeps its parameter as the asset
 * file name. onSaveInstanceState stores that name, and onActivityCreated restores it before
 * loading the page.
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
import android.widget.Toast;

import net.ixroto.qualitystore.R;
import net.ixroto.qualitystore.data.GVars;
import net.ixroto.qualitystore.data.Tab;

public class Frag_html extends Fragment {
	private WebView html_view;
	private String htmlFile;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.frag_html, container, false);
		html_view = (WebView) view.findViewById(R.id.html_view);
		
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		//Get the html file of the current child tab
		Tab tab=((GVars) getActivity().getApplication()).getTabSpec(((MainTabActivity)getActivity()).getChild());
		htmlFile=tab.getParam();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putString("htmlFile", htmlFile);
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A saved name overrides the one just read in onAttach.
		if(savedInstanceState!=null)
			htmlFile=savedInstanceState.getString("htmlFile");
		
		// Load errors only raise a short toast.
		html_view.setWebViewClient(new WebViewClient() {
			 @Override
             public void onReceivedError(WebView view, int errorCode, 
                         String description, String failingUrl) {

                      Toast.makeText(getActivity(),
                                 "Error loading Page", Toast.LENGTH_SHORT)
                                 .show();

             } 
		});
		
		html_view.getSettings().setBuiltInZoomControls(true);
		html_view.getSettings().setSupportZoom(true);
		html_view.getSettings().setJavaScriptEnabled(true);
		// Passing true also drops cached disk files, so the asset is read afresh.
		html_view.clearCache(true);
		html_view.loadUrl("file:///android_asset/html/" + htmlFile);
		
	}

	
}

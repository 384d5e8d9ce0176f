/*
 * Builds the main screen as a row of tabs whose content comes from configuration, not from the
 * layout. onCreate styles the action bar, then loads the JSON config and the strings asset into
 * the shared GVars application object; only after both loads can it ask GVars for the tab list.
 * Each tab is tagged with its list index and mapped to a fragment class by its type string.
 * onTabChanged turns the selected tag back into that index, which getChild returns, and the
 * options menu offers a wishlist entry labelled and shown according to GVars settings.
 */
package net.ixroto.qualitystore.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import net.ixroto.qualitystore.R;
import net.ixroto.qualitystore.data.GVars;
import net.ixroto.qualitystore.data.Tab;

/*
 * TAB (FRAGMENT) CONTROLLER
 */
public class MainTabActivity extends FragmentActivity implements TabHost.OnTabChangeListener{
	/**
	 * Holds one tab for each Tab entry whose type matches a known fragment; setup must run before
	 * any addTab call.
	 */
	private FragmentTabHost mTabHost;
	private ArrayList<Tab> tabs;
	/**
	 * Index in the tabs list of the current tab, parsed from its tag, not its position among the
	 * tabs actually added.
	 */
	private int childSelected;

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);
		if(!getResources().getBoolean(R.bool.isTablet))
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // force portrait mode (if phone)
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar ab = getActionBar(); // style the ActionBar: black title, logo and background
			// The platform's own action bar title view is looked up by resource name; it may not
			// exist, hence the null check.
			TextView titleView = (TextView)findViewById(Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));
			if(titleView!=null)
				titleView.setTextColor(Color.BLACK);
			ab.setTitle("KatLog");
			// From Ice Cream Sandwich on, the logo replaces the text title, so the title is
			// cleared.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				ab.setIcon(R.drawable.abar_logo);
				ab.setTitle("");
			}
			Drawable backgr = getResources().getDrawable(R.drawable.abar);
			ab.setBackgroundDrawable(backgr);
		}
		// Both assets must be loaded before getTabs, which reads the config just stored in GVars;
		// if a read fails, only a stack trace is printed and nothing is handed to GVars.
		createConfig(); // read configuration file: app config (tabs) and app strings
		createStrings();
		tabs = ((GVars)getApplication()).getTabs(); // get tabs (from configuration) 
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost); // initialize
		// Set before any tab is added, so the listener is already in place when the first added
		// tab becomes current.
		mTabHost.setOnTabChangedListener(this);
		// Binds tab fragments to the realtabcontent container; addTab needs this first.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		
		// Tags are list indexes, not a running count: for types category, unknown, search the tags
		// are "0" and "2". An unmatched type adds no tab but keeps tags aligned with the tabs
		// list, and since a type equals at most one string, each entry adds at most one tab.
		for(int i=0; i<tabs.size(); i++) {
			if(tabs.get(i).getType().equals("category")) // category? Frag_items
				mTabHost.addTab(mTabHost.newTabSpec(Integer.toString(i)).setIndicator(makeTabIndicator(tabs.get(i).getName())),  Frag_items.class, null);
			if(tabs.get(i).getType().equals("newslist")) // newslist category? Frag_news
				mTabHost.addTab(mTabHost.newTabSpec(Integer.toString(i)).setIndicator(makeTabIndicator(tabs.get(i).getName())),  Frag_news.class, null);
			if(tabs.get(i).getType().equals("product")) // product category? Frag_product
				mTabHost.addTab(mTabHost.newTabSpec(Integer.toString(i)).setIndicator(makeTabIndicator(tabs.get(i).getName())),  Frag_product.class, null);
			if(tabs.get(i).getType().equals("html")) // html page category? Frag_html
				mTabHost.addTab(mTabHost.newTabSpec(Integer.toString(i)).setIndicator(makeTabIndicator(tabs.get(i).getName())),  Frag_html.class, null);
			if(tabs.get(i).getType().equals("web")) // web page category? Frag_info
				mTabHost.addTab(mTabHost.newTabSpec(Integer.toString(i)).setIndicator(makeTabIndicator(tabs.get(i).getName())),  Frag_info.class, null);
			if(tabs.get(i).getType().equals("search")) // search fragment?
				mTabHost.addTab(mTabHost.newTabSpec(Integer.toString(i)).setIndicator(makeTabIndicator(tabs.get(i).getName())),  Frag_search.class, null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main_tab, menu);
		// The label comes from the WISHLIST_LABEL key of the strings loaded by createStrings.
		menu.findItem(R.id.menu_wishlist).setTitle(((GVars)getApplication()).getString("WISHLIST_LABEL"));
		// The entry stays visible if either WL or CRT is enabled and is hidden only when both are
		// off.
		if(!((GVars)getApplication()).isWL_enabled() && !((GVars)getApplication()).isCRT_enabled())
			menu.findItem(R.id.menu_wishlist).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_wishlist:
			Intent it = new Intent(this,Wishlist_activity.class);
			this.startActivity(it);
			break;
		}
		// After the wishlist is launched, the return value still comes from the superclass rather
		// than a fixed true.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds the view used as a tab label. Weight 1 on every label lets them divide the tab row,
	 * tablets get their own height, text size and 10px side padding, and phones get no padding.
	 */
	private TextView makeTabIndicator(String title){ // define TextView behaviour
		TextView tabView = new TextView(this);
		if(getResources().getBoolean(R.bool.isTablet)) { 
			LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.tab_height_tablet), 1);
			lp3.setMargins(LinearLayout.LayoutParams.MATCH_PARENT, 0, LinearLayout.LayoutParams.MATCH_PARENT, 0);
			tabView.setLayoutParams(lp3);
			tabView.setText(title);
			tabView.setTextSize(getResources().getDimension(R.dimen.tab_text_tablet));
			tabView.setPadding(10, 0, 10, 0);
		} else { 
			LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.tab_height_phone), 1);
			lp3.setMargins(LinearLayout.LayoutParams.MATCH_PARENT, 0, LinearLayout.LayoutParams.MATCH_PARENT, 0);
			tabView.setLayoutParams(lp3);
			tabView.setText(title);
			tabView.setTextSize(getResources().getDimension(R.dimen.tab_text_phone));
			tabView.setPadding(0,0,0,0);
		}
		// Text colour and the custom_tabs selector background are the same on both device kinds.
		tabView.setTextColor(getResources().getColor(R.color.tab_text_color));
		tabView.setGravity(Gravity.CENTER);
		tabView.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tabs)); // tab selector
		return tabView;
	}
	/*
	 * CONFIGURATION READER -- json
	 */
	public void createConfig() {
		try
		{
			// Reads the whole asset line by line, adding back the newline that readLine strips,
			// then gives the text and this activity to GVars.setConfig.
			InputStream is = getAssets().open("config.json"); 
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder out = new StringBuilder();
			String line;
			while((line = reader.readLine()) != null )
			{
				out.append(line);
				out.append('\n');
			}
			reader.close();
			((GVars)getApplication()).setConfig(out.toString(),this);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public void createStrings() {
		try
		{
			// Uses the same reading loop as createConfig, but sends the text to GVars.setStrings
			// without the activity.
			InputStream is = getAssets().open("language/strings_it"); 
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder out = new StringBuilder();
			String line;
			while((line = reader.readLine()) != null )
			{
				out.append(line);
				out.append('\n');
			}
			reader.close();
			((GVars)getApplication()).setStrings(out.toString());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		// Every tag set in onCreate is a decimal index, so this parse succeeds for those tabs.
		childSelected = Integer.parseInt(tabId);
	}
	
	public int getChild() {
		return childSelected;
	}
}

/*
 * Holds app-wide state: store configuration parsed from a JSON text, UI strings parsed from a
 * key="value" text, the tab list, and the wishlist loaded through a database helper. setConfig
 * must run before getApi_url, getTabs, getTabSpec or refreshWishlist, since it creates the helper
 * and fills those fields. setStrings must run before getString. Thread_setCart builds its endpoint
 * URL from getApi_url on this object. A JSON error partway through setConfig leaves the fields
 * read before it set and the later ones unchanged.
 */
package net.ixroto.qualitystore.data;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

import net.ixroto.qualitystore.controllers.Db_helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GVars extends Application {

	private Db_helper helper;
	
	private int C_expiration;
	private int nTabs;

	/**
	 * Incremented by every getTabSpec call.
	 */
	private int countTabs = 0;

	/**
	 * setConfig only ever switches WL_enabled and CRT_enabled on, so a later config saying false
	 * keeps an earlier true until the setters are used.
	 */
	private boolean WL_enabled = false;
	private boolean CRT_enabled = false;
	private boolean C_enabled = true;

	private String api_url;
	private String url;
	private String file_config;
	private String file_strings;
	private String email;
	private HashMap<String, String> string_pars;

	private ArrayList<Tab> tabs;
	private ArrayList<Wish> wishlist;

	public ArrayList<Wish> getWishlist() {
		return wishlist;
	}

	public void setWishlist(ArrayList<Wish> wishlist) {
		this.wishlist = wishlist;
	}

	public void setConfig(String txt, Context context) {
		// The helper is created before parsing, so refreshWishlist can work even when the JSON
		// fails to parse.
		helper = new Db_helper(context);

		// The stored copy is trimmed, but parsing uses txt as passed; JSONObject skips surrounding
		// whitespace, so both read the same.
		this.file_config = txt.trim();

		try {

			JSONObject jsonFile = new JSONObject(txt);

			JSONObject api = jsonFile.getJSONObject("api");
			api_url = api.getString("url");

			JSONObject store = jsonFile.getJSONObject("store");

			/*
			 * here we will define the url page of the store
			 */
			url = store.getString("url");

			/*
			 * define the email of the store
			 */

			email = store.getString("email");

			/*
			 * start app configuration
			 */

			JSONObject app = jsonFile.getJSONObject("app");

			JSONObject cart = app.getJSONObject("cart");

			boolean allowPurchase = cart.getBoolean("allowPurchase");
			if (allowPurchase)
				CRT_enabled = true;

			boolean allowWishlist = cart.getBoolean("allowWishlist");
			if (allowWishlist)
				WL_enabled = true;

			JSONArray t_array = app.getJSONArray("tabs");

			tabs = new ArrayList<Tab>();
			// nTabs comes from the JSON array length before the loop, so it counts the tabs listed
			// in the JSON, not those added to tabs.
			nTabs = t_array.length();

			for (int i = 0; i < nTabs; i++) {
				JSONObject n_tab = t_array.getJSONObject(i);

				// Every tab entry needs name, type, icon and param1; a missing key throws and
				// stops the loop at that entry.
				tabs.add(new Tab(n_tab.getString("name"), n_tab.getString("type"), n_tab
						.getString("icon"), n_tab.getString("param1")));

			}

			/*
			 * Retrieve the wishlist saved in the database
			 */

			wishlist = helper.retrieveWishes();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void refreshWishlist() {
		wishlist = helper.retrieveWishes();
	}

	public ArrayList<Tab> getTabs() {
		return tabs;
	}

	public void setTabs(ArrayList<Tab> tabs) {
		this.tabs = tabs;
	}

	public void setStrings(String txt) {

		this.file_strings = txt.trim();

		// Each call starts a fresh map, so strings from an earlier call are dropped; a key
		// repeated within the text keeps its last value.
		string_pars = new HashMap<String, String>();

		Scanner scn = new Scanner(file_strings);

		while (scn.hasNextLine()) {
			String line = scn.nextLine();

			// Each line is expected as key="value" followed by two trailing characters.
			int ind = line.indexOf("=\"");
			// a blank line, or one without a key-value marker, holds no string
			if (ind == -1)
				continue;

			String key = line.substring(0, ind);
			// Drops the last two characters, e.g. "title"="Shop"; has the marker at 7 and length
			// 15, so the value is chars 9 to 12, Shop; a line ending right after the marker throws
			// StringIndexOutOfBoundsException.
			String valor = line.substring(ind + 2, line.length() - 2);

			// Quotes are stripped from both sides, so the key above becomes title.
			string_pars.put(key.replaceAll("\"", ""), valor.replaceAll("\"", ""));
		}

	}

	/*
	 * No bounds check is made on id
	 */
	public Tab getTabSpec(int id) {

		Tab ret = tabs.get(id);

		// Counts only lookups that succeed, since an out-of-range id throws before this line.
		this.addTabSpecTaken();

		return ret;
	}

	public String getFile_Config() {
		return file_config;
	}

	public void setFile_Config(String file_config) {
		this.file_config = file_config;
	}

	/**
	 * @return the api_url
	 */
	public String getApi_url() {
		return api_url;
	}

	/**
	 * @param api_url
	 *            the api_url to set
	 */
	public void setApi_url(String api_url) {
		this.api_url = api_url;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getString(String key) {
		// Returns null for an unknown key; throws NullPointerException if setStrings has not run.
		return string_pars.get(key);
	}

	public String getFile_config() {
		return file_config;
	}

	public void setFile_config(String file_config) {
		this.file_config = file_config;
	}

	public String getFile_strings() {
		return file_strings;
	}

	public void setFile_strings(String file_strings) {
		this.file_strings = file_strings;
	}

	public int getnTabs() {
		return nTabs;
	}

	public void setnTabs(int nTabs) {
		this.nTabs = nTabs;
	}

	public boolean isWL_enabled() {
		return WL_enabled;
	}

	public void setWL_enabled(boolean wL_enabled) {
		WL_enabled = wL_enabled;
	}

	public boolean isCRT_enabled() {
		return CRT_enabled;
	}

	public void setCRT_enabled(boolean cRT_enabled) {
		CRT_enabled = cRT_enabled;
	}

	public boolean isC_enabled() {
		return C_enabled;
	}

	public void setC_enabled(boolean c_enabled) {
		C_enabled = c_enabled;
	}

	public int getC_expiration() {
		return C_expiration;
	}

	public void setC_expiration(int c_expiration) {
		C_expiration = c_expiration;
	}

	public HashMap<String, String> getString_pars() {
		return string_pars;
	}

	public void setString_pars(HashMap<String, String> string_pars) {
		this.string_pars = string_pars;
	}

	public void addTabSpecTaken() {
		countTabs++;
	}

}

package net.ixroto.qualitystore.controllers;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixroto.qualitystore.activities.Frag_items;
import net.ixroto.qualitystore.data.GVars;
import net.ixroto.qualitystore.data.Item;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
 * This class retrives the items and products of the selected category,
 * if already all the info are setted, if the fragment must be just
 * drawed or if it must add some elements in the ListView.
 */
public class Thread_items extends AsyncTask<Void, Void, Void>{

	// Signature for the API call.
	private String signature;
	// Result map for the API call.
	private Map<String, Object> map;
	// Category ID for the API call.
	private int categoryId;
	// Offset value for the items pagination.
	private int offset;
	// Limit value for the items pagination.
	private int limit;
	// Boolean that checks if the fragment must be just drawed or have
	// to add some elements to a list (pagination)
	private boolean add = false;
	// Boolean that checks if products got in the API need to be preceeded by
	// a special separator
	private boolean hasSeparator = false;
	// Father fragment.
	private Frag_items father;
	// Detect if the view is gonna be a grid.
	private boolean isGrid;

	/*
	 * Constructor for the class that sets some local variables used in the performance.
	 */
	public Thread_items(Frag_items father, int categoryId, int offset, int limit, boolean isGrid) {
		// Leaves add and hasSeparator false, so the result replaces the list and a separator may
		// be inserted.
		this.father = father;
		this.categoryId = categoryId;
		this.offset = offset;
		this.limit = limit;
		this.isGrid = isGrid;
	}

	public Thread_items(Frag_items father, int categoryId, int offset,
			int limit, boolean add, boolean hasSeparator, boolean isGrid) {
		this.father = father;
		this.categoryId = categoryId;
		this.offset = offset;
		this.limit = limit;
		this.hasSeparator = hasSeparator;
		this.add = add;
		this.isGrid = isGrid;
	}

	/*
	 * This function performs the call to the server and generates the signature.
	 * After that, checks if there is a cache associated with the query, and if
	 * it is still valid.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		// The signature covers only the category id. The cache key also includes the API URL,
		// offset and limit, so each page is cached on its own. For id 12, offset 20 and limit 10
		// the key hashes "<api_url>getCategoryChildren122010".
		String parameters = Integer.toString(categoryId);
		// MD5 hash of the parameters.
		String md5Params = md5(parameters);
		// Identify the cache with the md5 of the server call.
		// The information included in the md5 are: API
		// request URL, operation name, query parameter and
		// offset/limit for the pagination.
		String controlmd5 = md5(new StringBuilder()
				.append(((GVars) father.getActivity().getApplication()).getApi_url())
				.append("getCategoryChildren")
				.append(parameters)
				.append(Integer.toString(offset))
				.append(Integer.toString(limit)).toString());
		// Creates the new signature for the server call.
		signature = md5("getCategoryChildren" + md5Params + "SIGNATURE_SALT");
		// Checks for the cache.
		switch(Custom_functions.controlCache(father.getActivity().getApplicationContext(), controlmd5)){
		// If no cache detected.
		case 0:
			// If so, performs the connection with the server.
			map = postData();
			// A null map, or one without a "result" (a failed or half-parsed reply), becomes an
			// ERROR map so onPostExecute always finds a "result". saveCache keeps only OK replies.
			if (map != null) {
				if (map.get("result") != null) {
					// Saves the result in the cache if is ok.
					Custom_functions.saveCache(father.getActivity().getApplicationContext(), controlmd5, map);
				}
				else {
					map = new HashMap<String, Object>();
					map.put("result", "ERROR");
				}
			}
			else {
				map = new HashMap<String, Object>();
				map.put("result", "ERROR");
			}
			break;
			// If a good cache is detected.
		case 1:
			try {
				// A cache hit never touches the network. The stored "items" array is parsed the
				// same way as a fresh reply and reported as OK, or as ERROR if it does not parse.
				map = new HashMap<String, Object>();
				// Gets the JSON Array.
				JSONArray array = (JSONArray) Custom_functions.getCache("items", father.getActivity().getApplicationContext(), controlmd5);
				ArrayList<Item> items = parseResult(array);
				// Sets in the results the current items.
				map.put("result", "OK");
				map.put("items", items);
			} catch (JSONException e) {
				e.printStackTrace();
				map.put("result", "ERROR");
			}
			break;
			// If the cache need to be reloaded.
		case 2:
			// If so, performs the connection with the server.
			map = postData();
			// Handled as in case 0, except that the existing cache entry is updated rather than
			// created.
			if (map != null) {
				if (map.get("result") != null) {
					// Saves the result in the cache if is ok.
					Custom_functions.updateCache(father.getActivity().getApplicationContext(), controlmd5, map);
				}
				else {
					map = new HashMap<String, Object>();
					map.put("result", "ERROR");
				}
			}
			else {
				map = new HashMap<String, Object>();
				map.put("result", "ERROR");
			}
			break;
		}
		return null;
	}

	/*
	 * After the data retriving, this function calls the fragment Frag_items to
	 * set the elements in the ListView with the appropriate functions.
	 */
	@Override
	protected void onPostExecute(Void result) {
		// Checks if the server call returned OK or ERROR.
		boolean ok = false;
		// add selects paging: addElements appends to the list, while updateListFromTask replaces
		// it and also gets the category id. "items" is present only when the result is OK.
		if (((String) map.get("result")).equals("OK"))
			ok = true;
		// Calls the fragment function to update the list (and call the NotifyDataChanged).
		if (add)
			father.addElements(ok, (ArrayList<Item>) map.get("items"));
		else
			father.updateListFromTask(ok, (ArrayList<Item>) map.get("items"), categoryId);
	}

	/*
	 * Function that actually performs the connection
	 * to the API of the server.
	 */
	private Map<String, Object> postData() {
		// An exception leaves this map without "result" ("result" is put last), and doInBackground
		// then turns it into an ERROR result.
		Map<String, Object> map = new HashMap<String, Object>();
		// Creates the query with the specific API.
		HttpPost httppost = new HttpPost(new StringBuilder()
				.append(((GVars) father.getActivity().getApplication()).getApi_url())
				.append("getCategoryChildren").toString());
		// A socket timeout calls father.timeout() on this background thread, not the UI thread.
		// Other I/O and protocol errors are dropped without a log.
		try {
			try {
				// Creates an object to know if the timeout of the server call is finished.
				HttpParams httpParameters = new BasicHttpParams();

				// 20000 ms is 20 s to connect. With the next line, reading also fails after 20 s
				// without data.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);

				HttpConnectionParams.setSoTimeout(httpParameters, 20000);
				// Creates a normal client for the server call.
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				// Adds the parameters to the call.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("categoryId", Integer.toString(categoryId)));
				nameValuePairs.add(new BasicNameValuePair("offset", Integer.toString(offset)));
				nameValuePairs.add(new BasicNameValuePair("limit", Integer.toString(limit)));
				// signature must already be set; doInBackground computes it before calling
				// postData.
				nameValuePairs.add(new BasicNameValuePair("signature", signature));
				// Prints on the Android Debug (it is not the log file) the parameters of the query.
				Log.d("REQ: CID", Integer.toString(categoryId));
				Log.d("REQ: OFFS", Integer.toString(offset));
				Log.d("REQ: LIMT", Integer.toString(limit));
				// Effective call.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// Executes an HTTP client call for the server with the POST
				// data submitted with the nameValuePairs list.
				HttpResponse response = httpclient.execute(httppost);
				// Parses the JSON result of the server.
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				StringBuilder builder = new StringBuilder();
				for (String line = null; (line = reader.readLine()) != null;) {
					builder.append(line).append("\n");
				}
				// Gets the JSON object from the string buffer.
				JSONTokener tokener = new JSONTokener(builder.toString());
				JSONObject finalResult = new JSONObject(tokener);
				// A reply without "result" throws here, before anything is put into the map.
				String result = finalResult.getString("result");
				// Adds the JSON result inside the algorithm to
				// simplify the retrive of the info.
				map.put("JSONresult", finalResult);
				// Check if the result is ok or not.
				if(!result.equals("OK")){
					// Non-OK replies must carry errorCode and errorDescription.
					int errorCode = finalResult.getInt("errorCode");
					String errorDescription = finalResult.getString("errorDescription");
					map.put("errorCode", errorCode);
					map.put("errorDescription", errorDescription);
				}else{
					JSONArray array = finalResult.getJSONArray("items");
					map.put("items", parseResult(array));
				}
				// Adds the main result to the result map.
				map.put("result", result);
			}
			catch (ClientProtocolException e) {
			}
		} catch (SocketTimeoutException e) {
			// If the server gives a timeout, it signals this in the father fragment.
			this.father.timeout();
		} catch (IOException e) {
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}

	/*
	 * Parses the JSON Array and returns the correct list.
	 * The list provides all the items downloaded
	 * and all the products created by the api, correctly divided.
	 * If no elements are downloaded, it simply creates an
	 * empty array and returns it without problem.
	 */
	public ArrayList<Item> parseResult(JSONArray array) throws JSONException{
		// Categories come first, then a blank Item() separator, then products, each group in
		// server order: [p1, c1, p2] becomes [c1, sep, p1, p2]. The separator is added only when
		// there are products, hasSeparator is false and isGrid is false.
		ArrayList<Item> items = new ArrayList<Item>();
		ArrayList<Item> products = new ArrayList<Item>();
		if(array.toString().equals("[]")){
			Log.d("items", array.toString());
		}
		if(array!=null){
			// For every single item in the array category it checks if it is a category or a product.
			for (int i=0;i<array.length();i++){
				JSONObject item = array.getJSONObject(i);
				// If it is a product, it adds it in the products.
				if(item.has("productId"))
					products.add(new Item(	item.getString("type"),
							item.getInt("productId"),
							item.getString("name"),
							item.getString("thumb"),
							item.getString("descriptionShort"),
							item.getDouble("price"),
							item.getInt("availability"),
							item.getString("productUrl")));
				else
					// If not, is a category.
					items.add(new Item(	item.getString("type"),
							item.getInt("categoryId"),
							item.getString("name"),
							item.getString("thumb"),
							item.getString("descriptionShort")));
			}
			// If the API has returned also some product
			// info, they have to be added after the categories.
			// Before the products, there must be also a special item,
			// that is the separator.
			if(products.size()!=0){
				// Only if the view is not a grid and the separator has to be drawn.
				if(hasSeparator == false && isGrid == false)
					items.add(new Item());
				for(int i=0; i<products.size();i++)
					items.add(products.get(i));
			}
		}
		return items;
	}

	/*
	 * This class calculates the MD5 for the connection phase or for the cache referes.
	 */
	public static String md5(String s) {
		MessageDigest digest;
		byte[] hash = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			hash = digest.digest(s.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 are required on every Java platform, so these wrappers only turn
			// checked exceptions into unchecked ones.
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}

		// Masking with 0xFF stops sign extension, and the leading zero keeps two digits per byte.
		// The result is always 32 lowercase hex characters: 0x0A gives "0a" and -1 gives "ff".
		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			if ((b & 0xFF) < 0x10)
				hex.append("0");
			hex.append(Integer.toHexString(b & 0xFF));
		}
		return hex.toString();
	}

}

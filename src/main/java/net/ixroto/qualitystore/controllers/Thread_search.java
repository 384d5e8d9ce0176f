/*
 * Runs a product search in the background for one page of results, from the cache or by a signed
 * POST to the searchProducts endpoint, and reports to the Frag_search that started it.
 * doInBackground derives a cache key from the API address, query, offset and limit, asks
 * Custom_functions.controlCache which path to take and fills the shared map field. onPostExecute
 * then calls back with an ok flag and the item list whether or not the search worked. postData
 * performs the request and parseResult turns the JSON items array into Item objects, for products
 * and other entries alike.
 */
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

import net.ixroto.qualitystore.activities.Frag_search;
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

public class Thread_search extends AsyncTask<Void, Void, Void> {

	private Frag_search father;
	private Map<String,Object> map;
	private String queryText;

	private String signature;
	private int offset = 0;
	private int limit = 0;
	/**
	 * Makes onPostExecute call addElements instead of updateListFromTask; only the five-argument
	 * constructor sets it.
	 */
	private boolean add = false;

	public Thread_search(Frag_search father, String queryText, int offset, int limit){
		this.father = father;
		this.queryText=queryText;
		this.offset = offset;
		this.limit = limit;
	}

	public Thread_search(Frag_search father, String queryText, int offset, int limit, boolean add){
		// Delegates to the four-argument constructor so both share the same field setup.
		this(father, queryText, offset, limit);
		this.add = add;
	}

	@Override
	protected Void doInBackground(Void... params) {

		String parameters = this.queryText;

		String md5Params = md5(parameters);
		// The key covers query, offset and limit, so each page of a query is cached on its own;
		// e.g. query "lamp" with offset 20 and limit 10 hashes the API address followed by
		// searchProductslamp2010.
		String controlmd5 = md5(((GVars)father.getActivity().getApplication()).getApi_url()+"searchProducts"+parameters+Integer.toString(offset)+Integer.toString(limit));
		// The signature covers only the hashed query text; offset and limit are sent beside it but
		// are not part of it.
		signature = md5("searchProducts"+md5Params+"YOUR_API_SECRET");
		int controlResult = Custom_functions.controlCache(father.getActivity().getApplicationContext(),controlmd5);

		switch(controlResult)
		{
		case 0://no existe cache valido o no esta en cache, crearlo

			map = postData();
			// A map without result means postData stopped on an exception; it becomes a map
			// holding only result ERROR and is not cached.
			if(map.get("result") != null){
				//metemos el resultado en cache
				Custom_functions.saveCache(father.getActivity().getApplicationContext(), controlmd5, map);
			}else{
				map = new HashMap<String,Object>();
				map.put("result", "ERROR");
			}
			break;

		case 1://valida cache
			map = new HashMap<String, Object>();
			//obtenemos los resultados de la cache directamente
			JSONArray array;
			try {
				// If parseResult throws on a cached entry, the map stays empty, so onPostExecute
				// sees ok false and null items.
				array = (JSONArray) Custom_functions.getCache("items", father.getActivity().getApplicationContext(), controlmd5);
				ArrayList<Item> items = parseResult(array);
				map.put("result", "OK");
				map.put("items", items);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		case 2://existe fichero pero hay que actualizarlo, hacer peticion y refrescar resultado

			//primero la peticion
			map = postData();
			if(map.get("result") != null){
				Custom_functions.updateCache(father.getActivity().getApplicationContext(), controlmd5, map);
			}else{
				map = new HashMap<String,Object>();
				map.put("result", "ERROR");
			}
			break;

		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		boolean ok = false;
		// ok is true only for result OK; on ERROR or a server error the fragment is still called,
		// with ok false and, since those maps have no items entry, a null list.
		if("OK".equals(map.get("result")))
			ok = true;
		if(add)
			this.father.addElements(ok,(ArrayList<Item>) this.map.get("items"));
		else
			this.father.updateListFromTask(ok, (ArrayList<Item>) this.map.get("items"));
	}

	/**
	 * Posts queryText, offset, limit and signature and parses the reply; result is put last, so an
	 * exception anywhere before it leaves result unset, which doInBackground turns into ERROR.
	 */
	private Map<String, Object> postData() {
		Map<String,Object> map = new HashMap<String, Object>();

		//peticion computada de la API
		HttpPost httppost = new HttpPost(((GVars)father.getActivity().getApplication()).getApi_url()+"searchProducts");

		try {
			HttpParams httpParameters = new BasicHttpParams();
			// Connect and read timeouts are both 20000 ms, i.e. 20 seconds.
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("queryText",queryText));
			nameValuePairs.add(new BasicNameValuePair("offset", Integer.toString(offset)));
			nameValuePairs.add(new BasicNameValuePair("limit", Integer.toString(limit)));
			nameValuePairs.add(new BasicNameValuePair("signature", signature));

			Log.d("REQ: QTXT",queryText);
			Log.d("REQ: OFFS", Integer.toString(offset));
			Log.d("REQ: LIMT", Integer.toString(limit));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			//PETICION
			HttpResponse response = httpclient.execute(httppost);

			//INTERPRETAR RESULTADOS
			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line = null;
			while ((line = in.readLine()) != null) {
				builder.append(line).append("\n");
			}
			JSONTokener tokener = new JSONTokener(builder.toString());
			JSONObject finalResult = new JSONObject(tokener);
			String result = finalResult.getString("result");
			map.put("JSONresult", finalResult);
			if(!result.equals("OK"))
			{
				int errorCode = finalResult.getInt("errorCode");
				String errorDescription = finalResult.getString("errorDescription");

				map.put("errorCode", errorCode);
				map.put("errorDescription", errorDescription);
			}else
			{
				// parseResult throws on the first malformed entry, which skips the put of result
				// and so marks the whole reply as failed.
				JSONArray array = finalResult.getJSONArray("items");
				map.put("items", parseResult(array));
			}

			map.put("result", result);


		} catch (ClientProtocolException e) {

		} catch (SocketTimeoutException e){
			// postData runs inside doInBackground, so timeout is called on the background thread,
			// before the ERROR map reaches onPostExecute.
			this.father.timeout();

		}catch (IOException e) {

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return map;
	}

	/**
	 * Entries with productId become Item objects of type Product with price, availability and
	 * productUrl; other entries take their type and categoryId from the JSON. A null array gives
	 * an empty list, and any missing field throws out of the whole method.
	 */
	public ArrayList<Item> parseResult(JSONArray array) throws JSONException{
		ArrayList<Item> items = new ArrayList<Item>();

		// Logs the array only when it is empty, that is when its text is [].
		if(array != null && array.toString().equals("[]"))
			Log.d("items", array.toString());

		if(array!= null){
			for(int i=0; i < array.length(); i++){
				JSONObject item = array.getJSONObject(i);
				if(item.has("productId")){
					items.add(new Item("Product",item.getInt("productId"),item.getString("name"),item.getString("thumb"),item.getString("descriptionShort"),item.getDouble("price"),item.getInt("availability"),item.getString("productUrl")));

				}else{
					items.add(new Item(item.getString("type"),item.getInt("categoryId"),item.getString("name"),item.getString("thumb"),item.getString("descriptionShort")));
				}
			}
		}

		return items;
	}

	/**
	 * Hashes the UTF-8 bytes of s with MD5 and returns 32 lowercase hex digits, two per digest
	 * byte.
	 */
	public static String md5(final String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
			digest.update(s.getBytes("UTF-8"));
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
			for (byte b : messageDigest) {
				// Masking keeps negative bytes in range: -128 becomes 128, which prints as 80.
				int i = b & 0xFF;
				// Single-digit values get a leading 0, so 9 prints as 09 and each byte stays two
				// characters.
				if (i < 0x10) {
					hexString.append('0');
				}
				hexString.append(Integer.toHexString(i));
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}
	}
}

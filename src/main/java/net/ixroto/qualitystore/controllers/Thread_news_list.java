/*
 * Loads one page of news items in the background, either from the cache or by a signed POST to the
 * getNewsList endpoint, then hands the parsed list to the Frag_news that started it.
 * doInBackground builds a cache key and a request signature from offset and limit, asks
 * Custom_functions.controlCache which path to take, and fills the shared map field. onPostExecute
 * reads that map on the UI thread after doInBackground has returned. postData does the network
 * call, and parseResult turns the JSON news array into News_item objects; the cache path reuses
 * parseResult on the stored array.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixroto.qualitystore.R;
import net.ixroto.qualitystore.activities.Frag_news;
import net.ixroto.qualitystore.data.News_item;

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

public class Thread_news_list extends AsyncTask<Void, Void, Void>{

	private Frag_news father;
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask runs onPostExecute only after
	 * doInBackground returns, so the map is filled by then.
	 */
	private Map<String,Object> map;
	private String signature;

	private int offset = 0;
	private int limit = 0;
	/**
	 * When true, onPostExecute passes the list to addElements, otherwise to updateListFromTask;
	 * only the four-argument constructor sets it.
	 */
	private boolean add = false;

	public Thread_news_list(Frag_news father, int offset, int limit)
	{
		this.father = father;
		this.offset = offset;
		this.limit = limit;
	}

	public Thread_news_list(Frag_news father, int offset, int limit, boolean add)
	{
		this.father = father;
		this.offset = offset;
		this.limit = limit;
		this.add = add;
	}

	@Override
	protected Void doInBackground(Void... params) {

		// Offset and limit are joined as decimal digits with no separator, e.g. offset 0 and limit
		// 10 give "010"; this string feeds both the cache key and the signature.
		String parameters = Integer.toString(offset)+Integer.toString(limit);

		String md5Params = md5(parameters);
		// The cache key hashes the endpoint address, built from two string resources and the
		// method name, together with the parameters, so the same page from another server address
		// gets another key.
		String controlmd5 = md5(father.getString(R.string.url)+father.getString(R.string.ecatalog_url)+"getNewsList"+parameters);
		// Hash of the method name, the hashed parameters and a fixed key string; postData sends it
		// beside offset and limit, so it has to be set before postData runs.
		signature = md5("getNewsList"+md5Params+"YOUR_API_SECRET");
		int controlResult = Custom_functions.controlCache(father.getActivity().getApplicationContext(),controlmd5);

		switch(controlResult)
		{
			case 0://no existe cache valido o no esta en cache, crearlo

				// postData always returns a map with a result entry, ERROR if the request failed,
				// and that map goes to the cache as it is.
				map = postData();
				//metemos el resultado en cache
				Custom_functions.saveCache(father.getActivity().getApplicationContext(), controlmd5, map);
				break;

			case 1://valida cache
				map = new HashMap<String, Object>();
				//obtenemos los resultados de la cache directamente
				JSONArray array = (JSONArray) Custom_functions.getCache("news_list", father.getActivity().getApplicationContext(), controlmd5);

				ArrayList<News_item> items = parseResult(array);
				map.put("news", items);
				map.put("result", "OK");

				break;

			case 2://existe fichero pero hay que actualizarlo, hacer peticion y refrescar resultado

				//primero la peticion
				map = postData();
				Custom_functions.updateCache(father.getActivity().getApplicationContext(), controlmd5, map);

				break;
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		// Only an OK result reaches the fragment; on ERROR or a server error code nothing is
		// passed on.
		if("OK".equals(map.get("result")))
		{
			if(add)
			{
				father.addElements((ArrayList<News_item>) map.get("news"));
			}else
			{
				father.updateListFromTask((ArrayList<News_item>) map.get("news"));
			}
		}
	}

	/**
	 * Sends offset, limit and signature as a form-encoded POST and reads the JSON reply. On OK the
	 * map gets JSONresult and the parsed news list, otherwise errorCode and errorDescription.
	 */
	private Map<String, Object> postData() {
		Map<String,Object> map = new HashMap<String, Object>();
		// ERROR until a whole reply has been read, so a failed request is never taken for a reply
		map.put("result", "ERROR");

		//peticion computada de la API
		HttpPost httppost = new HttpPost(father.getString(R.string.url)+
				father.getString(R.string.ecatalog_url)+"getNewsList");

		// SocketTimeoutException is a subclass of IOException, so Java requires it to be caught
		// ahead of IOException; only the JSONException is printed, the rest pass silently with
		// result still ERROR.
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
			nameValuePairs.add(new BasicNameValuePair("offset", Integer.toString(offset)));
			nameValuePairs.add(new BasicNameValuePair("limit", Integer.toString(limit)));
			nameValuePairs.add(new BasicNameValuePair("signature", signature));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			//PETICION
			HttpResponse response = httpclient.execute(httppost);

			//INTERPRETAR RESULTADOS
			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line = null;
			// readLine strips line ends, so each line is rejoined with a newline before the whole
			// body is parsed.
			while ((line = in.readLine()) != null) {
				builder.append(line).append("\n");
			}
			JSONTokener tokener = new JSONTokener(builder.toString());
			JSONObject finalResult = new JSONObject(tokener);
			String result = finalResult.getString("result");

			// If an error reply lacks errorCode or errorDescription, the getter throws and result
			// stays ERROR instead of the server's value.
			if(!result.equals("OK"))
			{
				int errorCode = finalResult.getInt("errorCode");
				String errorDescription = finalResult.getString("errorDescription");

				map.put("errorCode", errorCode);
				map.put("errorDescription", errorDescription);
			}else
			{
				map.put("JSONresult", finalResult);
				map.put("news", parseResult(finalResult.getJSONArray("news")));
			}

			map.put("result", result);

		} catch (ClientProtocolException e) {

		} catch (SocketTimeoutException e){

		}catch (IOException e) {

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return map;
	}

	/**
	 * Builds a News_item from each entry's newsId, title and newsDate, the date read with the
	 * timestamp_api_pattern resource. A null array gives an empty list; an entry that fails JSON
	 * or date parsing is printed and skipped, so the list can be shorter than the array.
	 */
	private ArrayList<News_item> parseResult(JSONArray jarr)
	{
		ArrayList<News_item> array = new ArrayList<News_item>();
		SimpleDateFormat outputFormat = new SimpleDateFormat(this.father.getActivity().getString(R.string.timestamp_api_pattern));
		if (jarr != null) {
			Log.d("news_list", jarr.toString());
			for (int i=0;i<jarr.length();i++){
				try {
					JSONObject obj = jarr.getJSONObject(i);

					News_item item = new News_item(obj.getInt("newsId"), obj.getString("title"), outputFormat.parse(obj.getString("newsDate")));

					array.add(item);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

		return array;
	}

	/**
	 * Hashes the UTF-8 bytes of s with MD5 and returns 32 lowercase hex digits, two per digest
	 * byte.
	 */
	public static String md5(final String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance(MD5);
			digest.update(s.getBytes("UTF-8"));
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
			for (byte b : messageDigest) {
				// Masking with 0xFF maps the signed byte to 0..255, e.g. byte -1 becomes 255 and
				// prints as ff.
				int i = b & 0xFF;
				// toHexString drops leading zeros, so values below 16 get a 0 first: 10 gives 0a,
				// keeping two digits per byte.
				if (i < 0x10)
				{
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

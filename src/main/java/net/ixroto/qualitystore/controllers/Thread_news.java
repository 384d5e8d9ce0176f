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
import net.ixroto.qualitystore.activities.News_activity;
import net.ixroto.qualitystore.data.News;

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
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Loads a single news item by id through the getNews call. It uses the same cache scheme as the
 * category lists, without pagination.
 */
public class Thread_news extends AsyncTask<Void, Void, Void>{

	// Signature for the API call.
	private String signature;
	// ID of the selected news.
	private int newsId;
	// Result map for the API call.
	private Map<String, Object> map;
	// Activity News_activity.
	private News_activity father;

	/*
	 * Constructor for the class that sets some local variables used in the
	 * performance.
	 */
	public Thread_news(News_activity father, int newsId) {
		this.father = father;
		this.newsId = newsId;
	}

	/*
	 * This function performs the call to the server and generates the
	 * signature. After that, checks if there is a cache associated with the
	 * query, and if it is still valid.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		// The cache key hashes the base URL, the catalog path, "getNews" and the id. The signature
		// hashes only the operation name, the hashed id and the salt string.
		String parameters = Integer.toString(newsId);
		// MD5 hash of the parameters.
		String md5Params = md5(parameters);
		// Identify the cache with the md5 of the server call.
		// info included in the md5 are: API request URL, operation name and
		// query paramter.
		String controlmd5 = md5(new StringBuilder()
				.append(father.getString(R.string.url))
				.append(father.getString(R.string.ecatalog_url))
				.append("getNews").append(parameters).toString());
		// Creates the new signature for the server call.
		signature = md5("getNews" + md5Params
				+ "SIGNATURE_SALT");
		// Checks for the cache.
		switch (Custom_functions.controlCache(
				father.getApplicationContext(), controlmd5)) {
		// If no cache detected.
		case 0:
			// If it doesn't exists, performs the connection with the server.
			map = postData();
			// Saves the result in the cache.
			Custom_functions.saveCache(father.getApplicationContext(),
					controlmd5, map);
			break;
			// If a good cache is detected.
		case 1:
			// The cached "news" object is rebuilt by parseResult and reported as OK. A parse
			// failure leaves "news" null.
			map = new HashMap<String, Object>();
			// Gets the JSON Object.
			JSONObject obj = (JSONObject) Custom_functions.getCache("news",
					father.getApplicationContext(), controlmd5);
			News news = parseResult(obj);
			// Sets in the results the current news.
			map.put("news", news);
			map.put("result", "OK");
			break;
			// If the cache need to be reloaded.
		case 2:
			// If so, performs the connection with the server.
			map = postData();
			// Saves the result in the cache.
			Custom_functions.updateCache(father.getApplicationContext(),
					controlmd5, map);
			break;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Anything but OK leaves the activity unchanged; no timeout or error is passed to it.
		if (map.get("result").equals("OK")) {
			father.show(map);
		}
	}

	/*
	 * Function that actually performs the connection to the API of the server.
	 */
	private Map<String, Object> postData() {
		// Any exception, including a timeout, returns this map with whatever was put before it,
		// and "result" ERROR, which only a reply read whole replaces.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("result", "ERROR");
		// Creates the query.
		HttpPost httppost = new HttpPost(new StringBuilder()
				.append(father.getString(R.string.url))
				.append(father.getString(R.string.ecatalog_url))
				.append("getNews").toString());

		try {
			try {
				// Creates an object to know if the timeout of the server call
				// is finished.
				HttpParams httpParameters = new BasicHttpParams();

				// Allows 20 s to connect, and reading fails after 20 s without data.
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						20000);

				HttpConnectionParams.setSoTimeout(httpParameters, 20000);
				// Creates a normal client for the server call.
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				// Adds the parameters to the call.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				nameValuePairs.add(new BasicNameValuePair(
						"newsId", Integer.toString(newsId)));
				nameValuePairs.add(new BasicNameValuePair("signature", signature));
				// Effective call.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// Executes an HTTP client call for the server with the POST
				// data submitted with the nameValuePairs list.
				HttpResponse response = httpclient.execute(httppost);
				// Parses the JSON result of the server.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(),
								"UTF-8"));
				StringBuilder builder = new StringBuilder();
				for (String line = null; (line = reader.readLine()) != null;) {
					builder.append(line).append("\n");
				}
				// Gets the JSON object from the string buffer.
				JSONTokener tokener = new JSONTokener(builder.toString());
				JSONObject finalResult = new JSONObject(tokener);
				String result = finalResult.getString("result");
				// Adds the JSON result inside the algorithm to simplify the
				// retrive of the info.
				if (!result.equals("OK")) {
					// Non-OK replies must carry errorCode and errorDescription.
					int errorCode = finalResult.getInt("errorCode");
					String errorDescription = finalResult
							.getString("errorDescription");
					map.put("errorCode", errorCode);
					map.put("errorDescription", errorDescription);
				} else {
					// "JSONresult" is stored only for OK replies.
					map.put("JSONresult", finalResult);
					// Parses the news JSON Object.
					JSONObject jobj = finalResult.getJSONObject("news");
					map.put("news", parseResult(jobj));
					// A news that does not parse is no OK result, so it is neither shown nor cached.
					if (map.get("news") == null)
						result = "ERROR";
				}
				// Adds the main result to the result map.
				map.put("result", result);
			}
			catch (ClientProtocolException e) {
			}
		} catch (SocketTimeoutException e) {
		} catch (IOException e) {
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}

	/*
	 * This function parses the JSON Object and returns the correct News object.
	 */
	private News parseResult(JSONObject jobj) {
		News news = null;
		// The date pattern comes from resources and is parsed in the default locale. The News id
		// is the requested one, not read from the JSON.
		SimpleDateFormat outputFormat = new SimpleDateFormat(
				father.getString(R.string.timestamp_api_pattern));
		if (jobj != null) {
			Log.d("news", jobj.toString());
			try {
				// All five fields are required. A missing field or an unparsable date leaves the
				// result null.
				news = new News(newsId, jobj.getString("title"), outputFormat
						.parse(jobj.getString("newsDate")),
						jobj.getString("text"), jobj.getString("thumb"), jobj
								.getString("newsUrl"));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return news;
	}

	/*
	 * This class calculates the MD5 for the connection phase or for the cache
	 * referes.
	 */
	public static String md5(String s) {
		MessageDigest digest;
		byte[] hash = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			hash = digest.digest(s.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}

		// Two lowercase hex digits per byte, 32 characters in all, the same encoding as
		// Thread_items.md5.
		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			if ((b & 0xFF) < 0x10)
				hex.append("0");
			hex.append(Integer.toHexString(b & 0xFF));
		}
		return hex.toString();
	}

}

/*
 * Sends a wishlist's product list to the store API's setCart endpoint on a background thread and
 * hands the parsed reply back to the wishlist screen. doInBackground first builds a signature: the
 * MD5 hex of the text "setCart", then the MD5 of the products JSON text, then a fixed salt string.
 * postData then posts the products and the signature as a form and collects the outcome in a map.
 * onPostExecute passes that map to the activity's getResultFromSetCart on the UI thread. The
 * signature and map fields carry state from the background step to the UI step, so they are set
 * only once doInBackground has run.
 */
package net.ixroto.qualitystore.controllers;

import android.os.AsyncTask;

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

import net.ixroto.qualitystore.activities.Wishlist_activity;
import net.ixroto.qualitystore.data.GVars;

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

public class Thread_setCart extends AsyncTask<Void, Void, Void> {

	private JSONArray products;
	/**
	 * Receives the result map; when null, onPostExecute makes no callback.
	 */
	private Wishlist_activity father;

	private String signature;
	private Map<String, Object> map;

	public Thread_setCart(Wishlist_activity father, JSONArray products) {
		super();
		this.father = father;
		this.products = products;
	}

	@Override
	protected Void doInBackground(Void... params) {

		// The signature covers this exact text, and postData serializes the same array again when
		// sending, so both serializations must match for the server to check the signature.
		String parameters = products.toString();
		String md5Params = md5(parameters);

		// The three parts are joined with no separators before hashing, so the result is one
		// 32-character lowercase hex string.
		signature = md5("setCart" + md5Params + "SIGNING_SALT_PLACEHOLDER");

		map = postData();

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (father != null)
			father.getResultFromSetCart(map);
	}

	/*
	 * Posts the products and their signature to the setCart endpoint and returns
	 * the parsed result (result, cartId or errorCode/errorDescription)
	 */
	private Map<String, Object> postData() {

		Map<String, Object> map = new HashMap<String, Object>();
		// ERROR until a whole reply has been read, so a failed request is never taken for a reply
		map.put("result", "ERROR");

		HttpClient httpclient = null;
		HttpPost httppost = null;
		HttpParams httpParameters;
		HttpResponse response;
		BufferedReader reader;
		StringBuilder sb;

		if (father != null)
			httppost = new HttpPost(
					((GVars) father.getApplication()).getApi_url() + "setCart");

		try {
			// Create a new HttpClient with Post header
			httpParameters = new BasicHttpParams();
			// Connecting and reading each give up after 20000 ms; a read timeout lands in the
			// SocketTimeoutException branch, which adds errorDescription "Timeout".
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000); // 20 seconds
			HttpConnectionParams.setSoTimeout(httpParameters, 20000); // 20 seconds
			httpclient = new DefaultHttpClient(httpParameters);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("products", products.toString()));
			nameValuePairs.add(new BasicNameValuePair("signature", signature));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			response = httpclient.execute(httppost);

			/*
			 * In respond we will find de result
			 */

			reader = new BufferedReader(new InputStreamReader(response.getEntity()
					.getContent(), "UTF-8"));
			sb = new StringBuilder();
			String line = null;

			// readLine drops line endings, so a "\n" is appended after each line; JSON parsing
			// ignores this whitespace.
			while ((line = reader.readLine()) != null)
				sb.append(line + "\n");

			JSONTokener tokener = new JSONTokener(sb.toString());
			JSONObject finalResult = new JSONObject(tokener);

			// A reply without a "result" key throws JSONException here, so the map keeps only
			// result ERROR.
			String result = finalResult.getString("result");
			map.put("JSONresult", finalResult);

			// Any result other than "OK" must carry errorCode and errorDescription; if either is
			// missing, the map holds JSONresult but result stays ERROR.
			if (!result.equals("OK")) {
				int errorCode = finalResult.getInt("errorCode");
				String errorDescription = finalResult.getString("errorDescription");

				map.put("errorCode", errorCode);
				map.put("errorDescription", errorDescription);
			} else {
				int cartId = finalResult.getInt("cartId");
				map.put("cartId", cartId);
			}
			// Written only after the branch fields have parsed, so a reply lacking cartId or the
			// error fields never reports its own result.
			map.put("result", result);

		} catch (ClientProtocolException e) {
		} catch (SocketTimeoutException e) {

			// Only this branch sets errorDescription on failure; the protocol and IO branches
			// leave just result ERROR, so callers can tell a timeout apart only by this key.
			map.put("result", "ERROR");
			map.put("errorDescription", "Timeout");

		} catch (IOException e) {
		} catch (JSONException e) {
			// A malformed reply is only printed; the map returned still says ERROR.
			e.printStackTrace();
		}

		return map;
	}

	/**
	 * Returns the lowercase hex MD5 of the UTF-8 bytes of s, always 32 characters long because
	 * every byte is written as two digits.
	 */
	public static String md5(final String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
			digest.update(s.getBytes("UTF-8"));
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder(2 * messageDigest.length);
			for (byte aMessageDigest : messageDigest) {
				// Masking makes the byte unsigned, e.g. -1 becomes 255 and prints as "ff" rather
				// than a negative value.
				int h = aMessageDigest & 0xFF;
				// Pads small values, e.g. 10 gives "a" from toHexString, so a '0' is added first
				// to make "0a".
				if (h < 0x10)
					hexString.append('0');
				hexString.append(Integer.toHexString(h));
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			// Checked exceptions are rethrown unchecked, so callers such as doInBackground need no
			// throws clause.
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}
	}

}

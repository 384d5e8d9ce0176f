/*
 * Fetches one product's details in the background, from the cache or by a signed POST to the
 * getProduct endpoint, and hands the result map to whichever screen started it. The two
 * constructors set either father, a Product_activity, or fragFather, a Frag_product, and every
 * step needing a context, the API address or the target of show branches on whether father is
 * null. doInBackground picks a path through Custom_functions.controlCache and fills the shared map
 * field; onPostExecute then passes that map to show on the UI thread. postData does the request
 * and parseProduct turns a JSON product into a Product.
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

import net.ixroto.qualitystore.activities.Frag_product;
import net.ixroto.qualitystore.activities.Product_activity;
import net.ixroto.qualitystore.data.GVars;
import net.ixroto.qualitystore.data.Product;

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

public class Thread_product extends AsyncTask<Void, Void, Void> {

	/**
	 * Each constructor sets only one of father and fragFather; the code below treats father !=
	 * null as the activity case and otherwise uses fragFather.
	 */
	private Product_activity father;
	private Frag_product fragFather;
	private int productId;
	
	private Map<String,Object> map;
	private String signature;
	
	public Thread_product(Product_activity father, int productId)
	{
		this.father = father;
		this.productId = productId;
	}
	
	public Thread_product(Frag_product father, int productId){
		this.fragFather = father;
		this.productId=productId;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		// The product id in decimal, e.g. 42 gives "42"; it is hashed into both the cache key and
		// the signature.
		String parameters = Integer.toString(productId);
		
		String md5Params = md5(parameters);
		String controlmd5;
		// The application object is cast to GVars for the API address; hashing it with the method
		// name and the id gives each product id its own cache entry.
		if(this.father != null)
			controlmd5 = md5(((GVars)father.getApplication()).getApi_url()+"getProduct"+parameters);
		else
			controlmd5 = md5(((GVars)fragFather.getActivity().getApplication()).getApi_url()+"getProduct"+parameters);
		// Hash of the method name, the hashed id and a fixed key string; it must be set here
		// before postData sends it.
		signature = md5("getProduct"+md5Params+"YOUR_API_SECRET");
		int controlResult;
		if(this.father != null)
			controlResult = Custom_functions.controlCache(father.getApplicationContext(),controlmd5);
		else
			controlResult = Custom_functions.controlCache(fragFather.getActivity().getApplicationContext(),controlmd5);
		
		switch(controlResult)
		{
		case 0://no existe cache valido o no esta en cache, crearlo
			
			// postData leaves result unset when an exception stops it early; such a map is swapped
			// for one holding only result ERROR and is not saved, while any map with a result, a
			// server error included, is saved.
			map = postData();
			if(this.father != null)
			{
				if(map.get("result") != null){
					//metemos el resultado en cache
					Custom_functions.saveCache(father.getApplicationContext(), controlmd5, map);
				}else{
					map = new HashMap<String,Object>();
					map.put("result", "ERROR");
				}
			}else{
				if(map.get("result") != null){
					//metemos el resultado en cache
					Custom_functions.saveCache(fragFather.getActivity().getApplicationContext(), controlmd5, map);
				}else{
					map = new HashMap<String,Object>();
					map.put("result", "ERROR");
				}
			}
			
			break;

		case 1://valida cache
			map = new HashMap<String, Object>();
			//obtenemos los resutados de la cache directamente
			JSONObject obj;
			if(this.father != null)
				obj = (JSONObject) Custom_functions.getCache("product", father.getApplicationContext(), controlmd5);
			else
				obj = (JSONObject) Custom_functions.getCache("product", fragFather.getActivity().getApplicationContext(), controlmd5);
			
			// The cached object goes through parseProduct like a fresh reply, and the map gets the
			// product and result keys that show reads.
			Product product = parseProduct(obj);
			map.put("product", product);
			map.put("result", "OK");
			
			break;

		case 2://existe fichero pero hay que actualizarlo, hacer peticion y refrescar resultado

			//primero la peticion
			map = postData();
			if(this.father != null)
			{
				if(map.get("result") != null){
					Custom_functions.updateCache(father.getApplicationContext(), controlmd5, map);
				}else{
					map = new HashMap<String,Object>();
					map.put("result", "ERROR");
				}
				
			}else{
				if(map.get("result") != null){
					Custom_functions.updateCache(fragFather.getActivity().getApplicationContext(), controlmd5, map);
				}else{
					map = new HashMap<String,Object>();
					map.put("result", "ERROR");
				}
			}
			
			break;

		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		// show receives the whole map, so the screen itself reads result, product and, for server
		// errors, errorCode and errorDescription.
		if(this.father!=null)
			father.show(this.map);
		else
			fragFather.show(this.map);
	}

	/**
	 * Posts productId and signature and parses the reply. JSONresult is stored before result is
	 * checked, so it is there for OK and error replies alike; result is put last, so an exception
	 * on the way leaves the map without it.
	 */
	private Map<String, Object> postData() {
		Map<String,Object> map = new HashMap<String, Object>();
		//peticion computada de la API
		HttpPost httppost;
		if(this.father != null)
			httppost = new HttpPost(((GVars)father.getApplication()).getApi_url()+"getProduct");
		else
			httppost = new HttpPost(((GVars)fragFather.getActivity().getApplication()).getApi_url()+"getProduct");

		// SocketTimeoutException is caught ahead of IOException, its superclass, as Java requires;
		// of all the caught exceptions only JSONException is printed.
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

			nameValuePairs.add(new BasicNameValuePair("productId", Integer.toString(productId)));
			nameValuePairs.add(new BasicNameValuePair("signature", signature));
			
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			//PETICION
			HttpResponse response = httpclient.execute(httppost);

			//INTERPRETAR RESULTADOS
			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line = null;
			// readLine strips line ends, so lines are rejoined with newlines before parsing.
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
				// An OK reply must hold a product object; if it is missing, getJSONObject throws
				// and result is never put.
				JSONObject array = finalResult.getJSONObject("product");
				map.put("product", parseProduct(array));
				//a product that does not parse is no OK result, so it is not cached
				if(map.get("product") == null)
					result = "ERROR";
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
	 * Reads name, descriptionShort, descriptionLong, price, availability, the images array and
	 * productUrl; if any is missing or of the wrong type, the JSONException is printed and null is
	 * returned.
	 */
	private Product parseProduct(JSONObject obj)
	{
		Product prod = null;
		Log.d("product", obj.toString());
		try {
			prod = new Product(obj.getString("name"), obj.getString("descriptionShort"), obj.getString("descriptionLong"), obj.getDouble("price"), obj.getInt("availability"), obj.getJSONArray("images"), obj.getString("productUrl"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return prod;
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
	            // b & 0xFF maps the signed byte to 0..255, e.g. -16 becomes 240 and prints as f0.
	            int i = b & 0xFF;
	            // Values below 16 would print as one hex digit, so a 0 goes first: 5 becomes 05.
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

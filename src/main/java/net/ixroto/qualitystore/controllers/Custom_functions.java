/*
 * Wraps a SQLite-backed response cache and a few screen and network helpers. A caller asks
 * controlCache whether a response is stored for a parameter key and still fresh, and reads it with
 * getCache. A successful response is written with saveCache for a new key or updateCache for a
 * stored one. blockOrientation fixes the screen to its current orientation until unlockOrientation
 * frees it.
 */
package net.ixroto.qualitystore.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.ixroto.qualitystore.R;
import net.ixroto.qualitystore.data.Request;

import org.json.JSONException;
import org.json.JSONObject;

/** Collection of all custom functions of the application. */
public class Custom_functions {

	/**
	 * Returns 0 when no row matches the key, 1 when the stored timestamp is at most 3600 seconds
	 * old and 2 when older; a row saved 3601 seconds ago gives 2, one saved exactly 3600 seconds
	 * ago gives 1. A timestamp that fails to parse leaves 0.
	 */
	public static int controlCache(Context ctx, String md5Params){
		//0: mancanza di cache
		//1: cache trovata
		//2: cache scaduta
		
		int ret = 0;

		/* controlla la cache */
		Db_helper db = new Db_helper(ctx);
		Request control = db.retrieveRequest(md5Params);
		
		if(control!=null){
			SimpleDateFormat outputFormat = new SimpleDateFormat(ctx.getString(R.string.timestamp_pattern));
			try {
				Date cacheDate = outputFormat.parse(control.getTimestamp());
				Date nowDate = new Date();
				
				long diffInMs = (nowDate.getTime() - cacheDate.getTime());
				long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
				
				if(diffInSec>3600)
					ret = 2;
				else
					ret = 1;
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	/**
	 * Stores only when result is "OK", and JSONresult must then hold a JSONObject. md5 is the
	 * table's primary key, so the insert fails for a key already stored; existing entries go
	 * through updateCache.
	 */
	public static void saveCache (Context ctx, String md5Params, Map<String, Object> responseMap){

		/* se il servizio va a buon fine salva la risposta e il timestamp */
		if(responseMap.get("result").equals("OK")){
			Request request = new Request(ctx, md5Params, ((JSONObject) responseMap.get("JSONresult")).toString());
			Db_helper db = new Db_helper(ctx);
			db.addRequest(request);
		}
	}

	/**
	 * "items" and "news_list" give a JSONArray, while "product" and "news" give a JSONObject. Any
	 * other call, a missing row, or a missing or malformed field returns null.
	 */
	public static Object getCache (String call, Context ctx, String md5Params){
		Object result = null;
		Db_helper db = new Db_helper(ctx);
		Request control = db.retrieveRequest(md5Params);
		
		if(control!=null){
			try {
				JSONObject JSONresult = new JSONObject(control.getResponse());
				if (call.equals("items"))
					result = JSONresult.getJSONArray("items");
				else if (call.equals("news_list"))
					result = JSONresult.getJSONArray("news");
				else if (call.equals("product"))
					result = JSONresult.getJSONObject("product");
				else if (call.equals("news"))
					result = JSONresult.getJSONObject("news");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}

	/**
	 * Rewrites the timestamp and response of the row with this key; if no row has the key, nothing
	 * is stored.
	 */
	public static void updateCache (Context ctx, String md5Params, Map<String, Object> responseMap){
		/* se il servizio va a buon fine salva la risposta e il timestamp */
		if(responseMap.get("result").equals("OK")){
			Db_helper db = new Db_helper(ctx);
			Request request = new Request(ctx, md5Params, ((JSONObject) responseMap.get("JSONresult")).toString());
			db.updateRequest(request);
		}

	}

	/** Chiamare per bloccare l'orientamento */
	public static void blockOrientation(Activity act) {
		// From API level 9 the sensor variants still allow the 180-degree flip within the locked
		// orientation.
		if (act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			else
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			else
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/** Chiamare per sbloccare l'orientamento */
	public static void unlockOrientation(Activity act) {
		// Phones return to portrait only from API level 9 and keep their last requested
		// orientation below it. Tablets follow the sensor, with all four rotations from API level
		// 9.
		if (!act.getResources().getBoolean(R.bool.isTablet)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			} else {
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			}
		}
	}

	/** Controlla la presenza della rete */
	public static boolean isNetworkAvailable(Activity act) {
		// Returns true whenever the system reports any active network info, without checking
		// whether it is connected.
		ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null) {
			return true;
		} else {
			return false;
		}
	}

}

/*
 * Records one API request as a timestamp string, the MD5 of its parameters and the response text.
 * One constructor stamps the current time using the pattern in the timestamp_pattern string
 * resource. The other takes the timestamp text as given.
 */
package net.ixroto.qualitystore.data;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.ixroto.qualitystore.R;

public class Request {

	private String timestamp;
	private String md5Params;
	private String response;

	public Request(Context context, String md5Params, String response) {
		// SimpleDateFormat built this way formats with the device's default locale.
		SimpleDateFormat s = new SimpleDateFormat(context.getString(R.string.timestamp_pattern));

		this.timestamp = s.format(new Date());
		this.md5Params = md5Params;
		this.response = response;
	}

	public Request(Context context, String md5Params, String timestamp, String response) {
		// The timestamp text is kept exactly as passed and is not formatted.
		this.timestamp = timestamp;
		this.md5Params = md5Params;
		this.response = response;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getMd5Params() {
		return md5Params;
	}

	public void setMd5Params(String md5Params) {
		this.md5Params = md5Params;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

}

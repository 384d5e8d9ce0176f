/*
 * Value holder filled once by its constructor; it has no setters, so an instance never changes
 * after it is built, and each getter returns its field exactly as it was passed in.
 */
package net.ixroto.qualitystore.data;

import java.util.Date;

/**
 * One news item returned by getNews.
 */
public class News {

	private int id;
	private String title;
	private Date date;
	// HTML
	private String txt;
	// base64 image, or "" for none
	private String thumb;
	private String url;

	public News(int id, String title, Date date, String txt, String thumb, String url) {
		this.id = id;
		this.title = title;
		this.date = date;
		this.txt = txt;
		this.thumb = thumb;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public Date getDate() {
		return date;
	}

	public String getTxt() {
		return txt;
	}

	public String getThumb() {
		return thumb;
	}

	public String getUrl() {
		return url;
	}
}

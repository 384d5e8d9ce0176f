package net.ixroto.qualitystore.data;

import java.util.Date;

/**
 * One row of the news list returned by getNewsList.
 */
public class News_item {

	private int id;
	private String title;
	private Date date;

	public News_item(int id, String title, Date date) {
		this.id = id;
		this.title = title;
		this.date = date;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public Date getDate() {
		return date;
	}
}

/*
 * Value holder set once by its constructor and read through getters; no setter exists, so an
 * instance keeps the values of the reply it was built from.
 */
package net.ixroto.qualitystore.data;

import org.json.JSONArray;

/**
 * Product details returned by getProduct.
 */
public class Product {

	private String name;
	private String descriptionShort;
	// HTML
	private String descriptionLong;
	private double price;
	// -1 means no count is kept.
	private int availability;
	// base64 images, the first one is the cover
	private JSONArray images;
	private String url;

	public Product(String name, String descriptionShort, String descriptionLong, double price,
			int availability, JSONArray images, String url) {
		this.name = name;
		this.descriptionShort = descriptionShort;
		this.descriptionLong = descriptionLong;
		this.price = price;
		this.availability = availability;
		this.images = images;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public String getDescriptionShort() {
		return descriptionShort;
	}

	public String getDescriptionLong() {
		return descriptionLong;
	}

	public double getPrice() {
		return price;
	}

	/**
	 * Returns the raw count with -1 included, so every caller must handle that case itself.
	 */
	public int getAvaiability() {
		return availability;
	}

	/**
	 * Hands out the held array itself, so a change made through it is also seen here.
	 */
	public JSONArray getImages() {
		return images;
	}

	public String getUrl() {
		return url;
	}
}

/*
 * One Serializable class models three kinds of list entries, told apart by the type string:
 * separator, category and product. The no-argument constructor makes a separator. The
 * five-argument constructor fills category_id, while the eight-argument one fills product_id,
 * price, availability and productUrl. getId returns one of the two ids depending on isCategory, so
 * the constructor chosen must match the type passed in.
 */
package net.ixroto.qualitystore.data;

import java.io.Serializable;

public class Item implements Serializable {

	/**
	 * True only from the no-argument constructor or setSeparator; the other constructors leave it
	 * false even when type is "separator".
	 */
	private boolean isSeparator;
	/**
	 * Each constructor sets only one of the two ids; the other stays 0.
	 */
	private int product_id, category_id,availability;

	/*
	 * type values: - separator - category - product
	 */
	private double price;
	private String type;
	private String name;
	private String thumb;
	private String descriptionShort;
	private String productUrl;

	public Item() {
		this.isSeparator = true;
		this.type = "separator";
	}

	/**
	 * Creates a new category item
	 * 
	 * @param type
	 * @param id
	 * @param name
	 * @param thumb
	 * @param descriptionShort
	 */
	public Item(String type, int id, String name, String thumb, String descriptionShort) {
		// type is not checked, so an item built here with type "product" and id 7 returns 0 from
		// getId, because product_id was never set.
		this.type = type;
		this.category_id = id;
		this.name = name;
		this.thumb = thumb;
		this.descriptionShort = descriptionShort;
	}

	/**
	 * Creates a new product item
	 * 
	 * @param type
	 * @param id
	 * @param name
	 * @param thumb
	 * @param descriptionShort
	 * @param price
	 * @param avaiability
	 * @param productUrl
	 */
	public Item(String type, int id, String name, String thumb, String descriptionShort,
			double price, int avaiability, String productUrl) {

		this.type = type;
		this.product_id = id;
		this.name = name;
		this.thumb = thumb;
		this.descriptionShort = descriptionShort;
		this.price = price;
		this.availability = avaiability;
		this.productUrl = productUrl;
	}

	public boolean isSeparator() {
		return isSeparator;
	}

	public void setSeparator(boolean isSeparator) {
		this.isSeparator = isSeparator;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getDescriptionShort() {
		return descriptionShort;
	}

	public void setDescriptionShort(String descriptionShort) {
		this.descriptionShort = descriptionShort;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	/**
	 * Reads and writes the same field as getAvailability and setAvailability.
	 */
	public int getAvaiability() {
		return availability;
	}

	public void setAvaiability(int avaiability) {
		this.availability = avaiability;
	}

	public int getCategory_id() {
		return category_id;
	}

	public void setCategory_id(int category_id) {
		this.category_id = category_id;
	}

	public int getProduct_id() {
		return product_id;
	}

	public void setProduct_id(int product_id) {
		this.product_id = product_id;
	}

	public int getAvailability() {
		return availability;
	}

	public void setAvailability(int availability) {
		this.availability = availability;
	}

	public int getId() {
		// For example, a product item with id 12 returns 12, and a category item with id 3 returns
		// 3.
		return this.isCategory() ? category_id : product_id;
	}

	public boolean isCategory() {
		// Throws NullPointerException if type was set to null.
		return this.type.equals("category");
	}

	public String getProductUrl() {
		return productUrl;
	}

	public void setProductUrl(String productUrl) {
		this.productUrl = productUrl;
	}
}

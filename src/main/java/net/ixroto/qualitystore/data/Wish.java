package net.ixroto.qualitystore.data;

/**
 * A product saved in the wishlist (or cart), as stored in the WISHLIST table.
 */
public class Wish {

	private int id, quantity;
	private String name;
	private String category;
	private String b64Thumb;
	private String url;
	// May be null when only the id is known.
	private Double price;

	public Wish(int id, String name, String category, String b64Thumb, String url, Double price,
			int quantity) {
		this.id = id;
		this.name = name;
		this.category = category;
		this.b64Thumb = b64Thumb;
		this.url = url;
		this.price = price;
		this.quantity = quantity;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCategory() {
		return category;
	}

	public String getB64Thumb() {
		return b64Thumb;
	}

	public String getUrl() {
		return url;
	}

	public Double getPrice() {
		return price;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}

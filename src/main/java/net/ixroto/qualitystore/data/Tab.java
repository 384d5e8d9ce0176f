package net.ixroto.qualitystore.data;

/**
 * One tab of the app, as config.json describes it.
 */
public class Tab {

	/*
	 * type values: - category - newslist - product - html - web - search
	 */
	private String name;
	private String type;
	private String icon;
	// Root category id, product id, html file or url, depending on type.
	private String param;

	public Tab(String name, String type, String icon, String param) {
		this.name = name;
		this.type = type;
		this.icon = icon;
		this.param = param;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getParam() {
		return param;
	}
}

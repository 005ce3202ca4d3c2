/*
 * Holds one task entry as plain strings, one field for each non-_id column of the tasks table.
 * Accessors only store and return values, with no checks or conversion.
 */
package fr.alnelin.config;

public class ConfigTask {
	private String type;
	private String url;
	private String icon;
	private String title;
	private String subtitle;
	private String tagid;
	private String menu;
	private String url1;
	private String iconMore;
	private String position;
	private String expiration;

	/**
	 * Starts from empty strings, with menu and position at "0", matching the tasks table default
	 * of 0 for menu.
	 */
	public ConfigTask() {
		setType("");
		setUrl("");
		setUrl1("");
		setTagid("");
		setIcon("");
		setIconMore("");
		setTitle("");
		setSubtitle("");
		setMenu("0");
		setExpiration("");
		setPosition("0");
	}

	/**
	 * Sets only type; every other field stays null until its setter is called.
	 */
	public ConfigTask (String type) {
		setType(type);
	}

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getSubtitle() {
		return subtitle;
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	public String getTagid() {
		return tagid;
	}
	public void setTagid(String tagid) {
		this.tagid = tagid;
	}
	public String getMenu() {
		return menu;
	}
	public void setMenu(String menu) {
		this.menu = menu;
	}
	public String getUrl1() {
		return url1;
	}
	public void setUrl1(String url1) {
		this.url1 = url1;
	}
	public String getIconMore() {
		return iconMore;
	}
	public void setIconMore(String icon_more) {
		this.iconMore = icon_more;
	}
	public String getPosition() {
		return position;
	}
	public void setPosition(String position) {
		this.position = position;
	}
	public String getExpiration() {
		return expiration;
	}
	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}
}

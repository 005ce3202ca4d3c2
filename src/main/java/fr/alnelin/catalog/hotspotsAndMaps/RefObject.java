package fr.alnelin.catalog.hotspotsAndMaps;

/** A link of a page area: its type (url, mailto, goto...) and its url (or page). */
public class RefObject {

	private String type;
	private String url;

	public RefObject(String type, String url) {
		this.type = type;
		this.url = url;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
